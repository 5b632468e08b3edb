// Stand-in for the Zendesk Support SDK 1.x (not served; a support-desk service): who the tickets
// are from.
package com.zendesk.sdk.model.access;

public interface Identity {
}
