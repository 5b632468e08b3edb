/*
 * Robolectric tests that drive the game's Facebook entry points on running (login, logout and two
 * kinds of post) through a real WLMainActivity, answer the SDK's activity-for-result intents by
 * hand, and check which calls reach the game through GameCalls. setUp sends HTTPS through a dead
 * proxy so every account-server request fails, builds the activity, clears the current access
 * token and drains GameCalls, so each test sees only its own calls. Each answer is delivered with
 * receiveResult, then the main looper is idled so the callbacks it posts run before GameCalls.take
 * is read.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.data.AppConfiguration;

import org.cocos2dx.lib.GameCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    /**
     * Request code the SDK's callback manager gives login; the first test checks that the login
     * screen is started with it.
     */
    private static final int LOGIN = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    private WLMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The account server is reached through a closed loopback port: its requests fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            // Port 0 makes the OS pick a free port, and the try block closes the socket, so
            // nothing listens there by the time a request is made.
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Android grants the manifest's INTERNET permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A static field keeps its value across tests in the same JVM, so it is reset before each
        // new activity is built.
        RunningApp.isRunningNow = false;
        activity = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        // Runs the work the activity posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        // No session is open at the start of a test, and the take discards the calls made while
        // the game started.
        AccessToken.setCurrentAccessToken(null);
        GameCalls.take();
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM are not routed to the dead port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the looper and appending each batch
     * of drained calls until expected appears; it returns everything collected, so callers can
     * check other calls too, and on timeout it returns what it has so the following assertion
     * fails with the calls in its message.
     */
    private String waitForGame(String expected) throws InterruptedException {
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < 100 && !calls.toString().contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            calls.append(GameCalls.take());
            Thread.sleep(50);
        }
        return calls.toString();
    }

    /**
     * Idles first so a posted startActivityForResult has run; returns null when nothing was
     * started, which is what the test checks after a login with a session already open.
     */
    private ShadowActivity.IntentForResult startedForResult() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The intent the SDK's login screen answers with: a result built for the login's request. */
    private static Intent loginAnswer(Intent login, String factory, Object... values) throws Exception {
        // The LoginClient request the SDK packed into the login intent; the result must be built
        // for this same request.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Parameter types come from the runtime classes of the values, so the factory must be
        // declared with exactly those classes; e.g. createErrorResult gets {request class, String,
        // String}, and createTokenResult gets {request class, AccessToken}.
        Class<?>[] types = new Class<?>[values.length + 1];
        Object[] arguments = new Object[values.length + 1];
        types[0] = request.getClass();
        arguments[0] = request;
        for (int i = 0; i < values.length; i++) {
            types[i + 1] = values[i].getClass();
            arguments[i + 1] = values[i];
        }
        // Looked up by reflection, made accessible, and invoked with a null receiver as a static
        // factory.
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(factory, types);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, arguments));
    }

    /**
     * A canceled result with no data must produce exactly one call, fbLoginCanceled().
     */
    @Test
    public void makeFBLoginStartsTheSdkLoginAndItsCancelReachesTheGame() {
        running.makeFBLogin();

        ShadowActivity.IntentForResult login = startedForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LOGIN, login.requestCode);

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fbLoginCanceled()\n", GameCalls.take());
    }

    /**
     * Covers an error result, a token result whose account binding fails, a refused second login,
     * and logout.
     */
    @Test
    public void loginResultsReachTheGameAndLogoutUnbindsTheUser() throws Exception {
        running.makeFBLogin();
        Intent login = startedForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                loginAnswer(login, "createErrorResult", "access_denied", "Permissions error"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fbLoginFailed()\n", GameCalls.take());
        assertFalse(FacebookHelper.isSessionOpened());

        // The token expires an hour after now (3600_000 ms), so it is still valid when the session
        // is checked; it carries the helper's own app id.
        AccessToken token = new AccessToken("fb-token", FacebookHelper.getFbAppId(), "10001",
                Collections.singleton("email"), null, null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        running.makeFBLogin();
        login = startedForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, loginAnswer(login, "createTokenResult", token));
        // The binding of the user to the account fails to connect; the game hears of both.
        String calls = waitForGame("serverConnectionFail()");
        assertTrue(calls, calls.contains("fbLoggedIn()"));
        assertTrue(calls, calls.contains("serverConnectionFail()"));
        assertTrue(FacebookHelper.isSessionOpened());
        assertEquals("fb-token", FacebookHelper.getFbToken());

        // With a session open no second login starts.
        running.makeFBLogin();
        assertNull(startedForResult());

        running.makeFBLogout();
        // The whole string is compared, so logout must produce serverConnectionFail() and nothing
        // else.
        assertEquals("serverConnectionFail()\n", waitForGame("serverConnectionFail()"));
        assertFalse(FacebookHelper.isSessionOpened());
    }

    @Test
    public void achievementIsPostedWithTheGameValuesAndThePostEndReachesTheGame() {
        // Set before posting so the post carries this link.
        AppConfiguration.setAppLinkUrlFB("https://share.test/run");

        running.postAchievmentToFb("ach_5km.png", "5 km", "First 5 km without a stop");

        ShadowActivity.IntentForResult post = startedForResult();
        assertEquals(FacebookActivity.class.getName(), post.intent.getComponent().getClassName());
        // The share content travels in the "params" bundle of the protocol method arguments.
        Bundle params = NativeProtocol.getMethodArgumentsFromIntent(post.intent).getBundle("params");
        assertEquals("First 5 km without a stop", params.getString("quote"));
        assertEquals("https://share.test/run", params.getString("link"));

        Bundle posted = new Bundle();
        posted.putString("post_id", "1_2");
        // A protocol result holding a post_id is a completed post, which the game hears as
        // fbPostCompleted(true).
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(post.intent, posted, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fbPostCompleted(true)\n", GameCalls.take());
    }

    @Test
    public void workoutIsPostedWithTheAppLinkAndACanceledPostReachesTheGame() {
        running.postTrainingLogToFB("log-17", "I ran 6.2 km in 35 minutes");

        ShadowActivity.IntentForResult post = startedForResult();
        Bundle params = NativeProtocol.getMethodArgumentsFromIntent(post.intent).getBundle("params");
        assertEquals("I ran 6.2 km in 35 minutes", params.getString("quote"));
        // With no link set by the test, the workout post uses the app's own sharing URL.
        assertEquals(RunningApp.getApplication().getUrlForAppSharingInFacebook(), params.getString("link"));

        // Canceled with FacebookOperationCanceledException, the post reaches the game as
        // fbPostCompleted(false).
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(post.intent, null, new FacebookOperationCanceledException()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fbPostCompleted(false)\n", GameCalls.take());
    }
}
