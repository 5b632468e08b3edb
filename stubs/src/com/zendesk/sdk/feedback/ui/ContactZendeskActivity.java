// Stand-in for the Zendesk Support SDK 1.x contact screen (not served; a support-desk service): it
// carries the identity and the ticket configuration it was given and shows them.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.TreeSet;

public class ContactZendeskActivity extends Activity {

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        context.startActivity(feedbackIntent(context, ContactZendeskActivity.class, configuration));
    }

    public static Intent feedbackIntent(Context context, Class<?> screen, ZendeskFeedbackConfiguration configuration) {
        AnonymousIdentity identity = (AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity();
        return new Intent(context, screen)
                .putExtra("name", identity == null ? null : identity.getName())
                .putExtra("email", identity == null ? null : identity.getEmail())
                .putStringArrayListExtra("tags", new ArrayList<>(configuration.getTags()))
                .putExtra("additional_info", configuration.getAdditionalInfo())
                .putExtra("subject", configuration.getRequestSubject());
    }

    /**
     * Shows every value the screen was started with, one "key: value" a line.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
