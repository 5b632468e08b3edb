// Stand-in for the Zendesk Support SDK 1.x (not served; a support-desk service): what a new ticket
// carries besides its text.
package com.zendesk.sdk.feedback;

import java.util.List;

public interface ZendeskFeedbackConfiguration {
    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
