// Stand-in for the Zendesk Support SDK 1.x knowledge-base screen (not served; a support-desk
// service): it carries the article categories and the options it was given and shows them.
package com.zendesk.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

public class SupportActivity extends ContactZendeskActivity {

    public static class Builder {
        private final Intent intent = new Intent();

        public Builder withArticlesForCategoryIds(long... categoryIds) {
            intent.putExtra("category_ids", categoryIds);
            return this;
        }

        public Builder showConversationsMenuButton(boolean show) {
            intent.putExtra("show_conversations_menu_button", show);
            return this;
        }

        public Builder showContactUsButton(boolean show) {
            intent.putExtra("show_contact_us_button", show);
            return this;
        }

        public void show(Context context) {
            context.startActivity(intent.setClass(context, SupportActivity.class));
        }
    }
}
