/*
 * Exercises the support screen and the static Support.createRequest entry point under Robolectric.
 * setUp gives the device an ANDROID_ID and builds the main game activity, where createRequest's
 * dialogs and started activities are then observed. The screen tests read the email field and the
 * button texts, then follow each click to the next started activity (ticket form, ticket list or
 * knowledge base) and check the extras it carries. An invalid email must show a message and start
 * nothing. The last test clears the RCustomerService singleton by reflection so that a stored
 * sign-in is read again.
 */
package com.ralvenix.common.running;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.data.CouchbaseDAO;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.RCustomerService;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The game activity from setUp; intents started by createRequest are read from its shadow.
     */
    private WLMainActivity game;

    @Before
    public void setUp() {
        // A device has an ANDROID_ID, the device id tickets carry.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        RunningApp.isRunningNow = false;
        game = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        // Idling runs whatever the activity posted while being set up, so no test sees that work
        // run late.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog posted by the caller is already shown, then reads the message view
     * of the newest dialog; with no dialog this throws a NullPointerException.
     */
    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void supportScreenShowsTheKnownEmailAndOpensTheTicketScreensWithTheTypedOne() {
        // The saved support email must prefill the field when the screen is created.
        CouchbaseDAO.saveSupportEmail("runner@mail.test");
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        EditText email = support.findViewById(R.id.contact_email);
        assertEquals("runner@mail.test", email.getText().toString());
        // In this build the title and button show their text keys, such as MENU_SUPPORT.
        assertEquals("MENU_SUPPORT", ((TextView) support.findViewById(R.id.title)).getText().toString());
        assertEquals("CONTACT_US", ((Button) support.findViewById(R.id.support_contact_us)).getText().toString());

        // A new address is typed before the click so the test proves the field is used, not the
        // saved value, and that the click saves the typed address back.
        email.setText("new@mail.test");
        support.findViewById(R.id.support_contact_us).performClick();
        Intent contact = shadowOf(support).getNextStartedActivity();
        assertEquals(ContactZendeskActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("new@mail.test", contact.getStringExtra("email"));
        // Without premium the ticket is tagged free_user; the createRequest test sets has_premium
        // and expects premium_user.
        assertEquals(Collections.singletonList("free_user"), contact.getStringArrayListExtra("tags"));
        assertTrue(contact.getStringExtra("additional_info").contains("app_id=com.ralvenix.weightlossgoogleplay\n"));
        assertTrue(contact.getStringExtra("additional_info").contains("version_name=6.8.13"));
        assertEquals("new@mail.test", CouchbaseDAO.getSupportEmail());

        support.findViewById(R.id.support_my_tickets).performClick();
        Intent tickets = shadowOf(support).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), tickets.getComponent().getClassName());
        assertEquals("new@mail.test", tickets.getStringExtra("email"));

        support.findViewById(R.id.support_knowledge_base).performClick();
        Intent articles = shadowOf(support).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), articles.getComponent().getClassName());
        // The knowledge base opens on a single category and hides its own contact button.
        assertArrayEquals(new long[]{200519231L}, articles.getLongArrayExtra("category_ids"));
        assertFalse(articles.getBooleanExtra("show_contact_us_button", true));

        support.findViewById(R.id.support_close_button).performClick();
        assertTrue(support.isFinishing());
    }

    @Test
    public void anEmptyOrInvalidEmailShowsTheMessageAndOpensNothing() {
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        EditText email = support.findViewById(R.id.contact_email);
        // An empty value, a missing domain and a missing at-sign must each fail on both buttons
        // with the EMAIL_TICKET toast; resetting the toasts first makes sure the toast checked
        // comes from this round.
        for (String typed : new String[]{"", "runner@", "not an email"}) {
            email.setText(typed);
            ShadowToast.reset();
            support.findViewById(R.id.support_contact_us).performClick();
            support.findViewById(R.id.support_my_tickets).performClick();
            assertEquals("EMAIL_TICKET", ShadowToast.getTextOfLatestToast());
            // Null means that neither click started an activity.
            assertNull(shadowOf(support).getNextStartedActivity());
        }
    }

    @Test
    public void createRequestFromTheGameChecksTheEmailAndOpensTheContactScreen() {
        // From the game, an empty email gives the EMAIL_TICKET dialog and a malformed one gives
        // PLEASE_CHECK_YOUR_EMAIL, whereas the screen shows one toast for both.
        Support.createRequest("");
        assertEquals("EMAIL_TICKET", dialogMessage());
        Support.createRequest("runner.mail.test");
        assertEquals("PLEASE_CHECK_YOUR_EMAIL", dialogMessage());
        assertNull(shadowOf(game).getNextStartedActivity());

        // has_premium in the Cocos2dx preferences switches the ticket tag to premium_user.
        game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("has_premium", true).commit();
        Support.createRequest("member@mail.test");
        Intent contact = shadowOf(game).getNextStartedActivity();
        assertEquals(ContactZendeskActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("member@mail.test", contact.getStringExtra("email"));
        assertEquals(Collections.singletonList("premium_user"), contact.getStringArrayListExtra("tags"));
        assertEquals("member@mail.test", Support.getSupportEmail());
    }

    @Test
    public void theSignedInAccountEmailFeedsSupport() throws Exception {
        // A sign-in kept from an earlier run, read when the account service is first used.
        game.getSharedPreferences(RCustomerService.class.toString(), Context.MODE_PRIVATE).edit()
                .putString("email", "account@mail.test").commit();
        // Clearing the singleton makes getInstance build a new one that reads the stored email;
        // the finally block clears it again so later tests do not inherit this sign-in.
        Field instance = RCustomerService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the saved support email empty, Support falls back to the signed-in account's email,
        // both in getSupportEmail and in the screen's field.
        CouchbaseDAO.saveSupportEmail("");
        try {
            assertTrue(RCustomerService.getInstance().userIsAuthorized());
            assertEquals("account@mail.test", Support.getSupportEmail());
            Support support = Robolectric.buildActivity(Support.class).setup().get();
            assertEquals("account@mail.test", ((EditText) support.findViewById(R.id.contact_email)).getText().toString());
        } finally {
            instance.set(null, null);
        }
    }
}
