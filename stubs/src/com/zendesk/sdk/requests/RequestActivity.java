// Stand-in for the Zendesk Support SDK 1.x "my tickets" screen (not served; a support-desk
// service): it carries the identity and the ticket configuration it was given and shows them.
package com.zendesk.sdk.requests;

import android.content.Context;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class RequestActivity extends ContactZendeskActivity {

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        context.startActivity(feedbackIntent(context, RequestActivity.class, configuration));
    }
}
