/*
 * Shows a support screen where the user can browse help articles, list their requests or open a
 * new one through the Zendesk SDK, after a contact email is checked. Each path first rebuilds an
 * anonymous Zendesk identity from stored contact data. That rebuild also refreshes the shared
 * static initialEmail, which pre-fills the email field and is returned to outside callers.
 * Requests carry a premium or free tag and a sorted key=value block of device and app details.
 */
package com.ralvenix.common.running;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.CouchbaseDAO;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;
import com.ralvenix.utils.RCustomerService;
import com.ralvenix.utils.TrackingSystems;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.AppVersion;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Support extends Activity {
    private EditText editText;
    /**
     * Shared by every instance and by the static entry points. It starts empty and is only
     * overwritten by getIdentity when one of its email sources holds a valid address.
     */
    private static String initialEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_layout);

        // Must run before the field is filled, because getIdentity is what sets initialEmail.
        configureZendesk();

        editText = findViewById(R.id.contact_email);
        editText.setText(initialEmail);

        TextView title = findViewById(R.id.title);
        title.setText(PlatformUtils.tr("MENU_SUPPORT"));

        Button knowledgeBaseButton = findViewById(R.id.support_knowledge_base);
        // Contact and conversation buttons are hidden here, so a request can only be reached
        // through the buttons below, which check the email first.
        knowledgeBaseButton.setOnClickListener(v -> new SupportActivity.Builder()
                .withArticlesForCategoryIds(200519231L)
                .showConversationsMenuButton(false)
                .showContactUsButton(false)
                .show(Support.this));

        Button myTicketsButton = findViewById(R.id.support_my_tickets);
        myTicketsButton.setText(PlatformUtils.tr("MY_TICKETS"));
        myTicketsButton.setOnClickListener(v -> {
            // On success, verifyEmail has already saved the typed address and reset the identity,
            // so the requests shown belong to that address.
            if (!verifyEmail()) {
                return;
            }
            RequestActivity.startActivity(this, getZendeskFeedbackConfiguration());
        });

        Button contactUsButton = findViewById(R.id.support_contact_us);
        contactUsButton.setText(PlatformUtils.tr("CONTACT_US"));
        contactUsButton.setOnClickListener(v -> {
            if (!verifyEmail()) {
                return;
            }
            // Reads initialEmail, which verifyEmail has just refreshed through
            // updateIdentityWithEmail, rather than the field text.
            if (PlatformUtils.isValidEmail(initialEmail)) {
                ContactZendeskActivity.startActivity(this, getZendeskFeedbackConfiguration());
            }
        });

        Button closeButton = findViewById(R.id.support_close_button);
        closeButton.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Builds a new configuration on each call. The tag comes from the has_premium flag and falls
     * back to free_user when the flag is absent.
     */
    private static ZendeskFeedbackConfiguration getZendeskFeedbackConfiguration() {
        ZendeskFeedbackConfiguration configuration = new ZendeskFeedbackConfiguration() {
            @Override
            public List<String> getTags() {
                return Collections.singletonList(
                        Cocos2dxHelper.getBoolForKey("has_premium", false) ? "premium_user" : "free_user");
            }

            @Override
            public String getAdditionalInfo() {
                final AppVersion appVersion = new AppVersion(RunningApp.getApplication());

                Map<String, String> metaData = new DeviceInfo(RunningApp.getApplication()).getDeviceInfoAsMapForMetaData();
                metaData.put("device_id", AppConfiguration.getCurrentDeviceID());
                metaData.put("app_id", AppConfiguration.getBundleId());
                metaData.put("version_name", appVersion.getAppVersionName());
                metaData.put("version_code", String.valueOf(appVersion.getAppVersionCode()));

                // Copying into a TreeMap puts the lines in alphabetical key order, so app_id comes
                // before device_id, and each pair sits on its own line.
                return Joiner.on("\n").withKeyValueSeparator("=").join(new TreeMap<>(metaData));
            }

            @Override
            public String getRequestSubject() {
                return "";
            }
        };
        return configuration;
    }

    /**
     * On invalid text it shows a toast and returns false, leaving the stored email and identity as
     * they were.
     */
    public boolean verifyEmail() {
        String currentEmail = editText.getText().toString();
        if (!PlatformUtils.isValidEmail(currentEmail)) {
            Toast.makeText(Support.this, PlatformUtils.tr("EMAIL_TICKET"), Toast.LENGTH_LONG).show();
            return false;
        } else {
            updateIdentityWithEmail(currentEmail);
        }
        return true;
    }

    private static void updateIdentityWithEmail(String email) {
        // The save must come first, because getIdentity reads the saved support email before any
        // other source.
        CouchbaseDAO.saveSupportEmail(email);
        Identity identity = getIdentity();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }

    private static Identity getIdentity() {
        AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();

        final String fbFullName = CouchbaseDAO.getFacebookFullName();
        // Sets the Facebook name and email when a name exists; an email picked in the branches
        // below is applied after this one.
        if (!fbFullName.isEmpty()) {
            identityBuilder.withNameIdentifier(fbFullName);
            identityBuilder.withEmailIdentifier(CouchbaseDAO.getFacebookEmail());
        }

        String contactEmail = CouchbaseDAO.getSupportEmail();
        // Email priority is: saved support email, then the signed-in account's registered email,
        // then the Facebook email, each used only if valid.
        if (PlatformUtils.isValidEmail(contactEmail)) {
            identityBuilder.withEmailIdentifier(contactEmail);
            initialEmail = contactEmail;
        } else {
            // The Facebook email is only consulted when no user is signed in, even if the
            // registered email turns out to be invalid.
            if (RCustomerService.getInstance().userIsAuthorized()) {
                final String userEmail = RCustomerService.getInstance().getRegisteredUserEmail();
                if (PlatformUtils.isValidEmail(userEmail)) {
                    identityBuilder.withEmailIdentifier(userEmail);
                    initialEmail = userEmail;
                }
            } else {
                contactEmail = CouchbaseDAO.getFacebookEmail();
                if (PlatformUtils.isValidEmail(contactEmail)) {
                    identityBuilder.withEmailIdentifier(contactEmail);
                    initialEmail = contactEmail;
                }
            }
        }
        return identityBuilder.build();
    }

    private static void configureZendesk() {
        Identity identity = getIdentity();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }

    /**
     * Static entry for the Cocos2d-x side. An empty email and an invalid email get different
     * dialogs; only a valid one is tracked, saved and opens the contact screen.
     */
    public static void createRequest(String email) {
        if (TextUtils.isEmpty(email)) {
            Cocos2dxHelper.showDialog("", PlatformUtils.tr("EMAIL_TICKET"));
            return;
        } else if (PlatformUtils.isValidEmail(email)) {
            TrackingSystems.trackEvent("SUPPORT_SCREEN", new String[]{"BUTTON", "CREATE_REQUEST"});
            updateIdentityWithEmail(email);
            ContactZendeskActivity.startActivity(Cocos2dxActivity.getContext(), getZendeskFeedbackConfiguration());
        } else {
            Cocos2dxHelper.showDialog(PlatformUtils.tr("INCORECT_EMAIL"), PlatformUtils.tr("PLEASE_CHECK_YOUR_EMAIL"));
        }
    }

    /**
     * May return an empty string when no source has yet supplied a valid address.
     */
    public static String getSupportEmail() {
        // Building the identity refreshes initialEmail from the stored sources
        getIdentity();
        return initialEmail;
    }
}
