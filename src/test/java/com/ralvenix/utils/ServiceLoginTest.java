/*
 * Runs the game activity's service login flows under Robolectric and checks which calls reach the
 * game through GameCalls. setUp builds WLMainActivity and sends HTTPS through a loopback port that
 * nothing listens on, so the services' real hosts fail to connect. Each login helper starts a
 * screen for result under its own request code. The tests build that screen from the captured
 * intent, let it finish, and pass its result code back with receiveResult. WLMainActivity then
 * turns the request code and result into a game call. For MMR, LoopbackMMRLoginActivity points the
 * OAuth 1.0a endpoints at a MockWebServer, so the full request-token, authorize and access-token
 * exchange runs.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import org.cocos2dx.lib.GameCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
    /**
     * The controller is kept so later intents can be delivered to the same activity with
     * newIntent.
     */
    private ActivityController<WLMainActivity> controller;
    private WLMainActivity game;

    /** MapMyRun's login screen with its OAuth endpoints on a loopback server. */
    public static class LoopbackMMRLoginActivity extends MMRLoginActivity {
        /**
         * This is the MockWebServer base URL, ending in a slash, and it must be set before the
         * screen is built. The screen is given its API as a class, not an instance, so a static
         * field is the only way to configure Api.
         */
        static String server;

        public static class Api extends DefaultApi10a {
            @Override
            public String getRequestTokenEndpoint() {
                return server + "request_token";
            }

            @Override
            public String getAccessTokenEndpoint() {
                return server + "access_token";
            }

            @Override
            public String getAuthorizationUrl(Token requestToken) {
                return server + "authorize?oauth_token=" + requestToken.getToken();
            }
        }

        @Override
        protected Class<? extends DefaultApi10a> getClassId() {
            return Api.class;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The services' own hosts are reached through a closed loopback port: they fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Reset so that a value left by an earlier test does not carry into this activity's setup.
        RunningApp.isRunningNow = false;
        controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        game = controller.get();
        idle();
        // Game calls made during startup are discarded, so each test sees only its own.
        GameCalls.take();
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twitterLoginScreenOpensForItsRequestCodeAndItsCloseReachesTheGame() {
        TwitterHelper.login();
        idle();
        // This yields the intent and request code that the helper launched the login screen with.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(running.TWITTER_LOGIN_REQUEST_CODE, started.requestCode);

        // The screen is built from the captured intent, as the system would launch it.
        TwitterLoginActivity screen = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
        assertNotNull(screen.findViewById(R.id.oauth_login_web_view));
        screen.findViewById(R.id.oauth_login_close_button).performClick();
        assertTrue(screen.isFinishing());

        // The close button's result code is handed back with no data. onActivityResult maps it,
        // under the Twitter request code, to twitterFailedLoggedIn().
        shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        idle();
        assertEquals("twitterFailedLoggedIn()\n", GameCalls.take());
    }

    @Test
    public void mmrLoginStoresTheAccessTokenAndReachesTheGame() throws Exception {
        MMRHelper.login();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MMRLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(running.MMR_LOGIN_REQUEST_CODE, started.requestCode);

        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in order: the first answers the request-token call and the
            // second answers the access-token call.
            server.enqueue(new MockResponse().setBody("oauth_token=req&oauth_token_secret=req-secret&oauth_callback_confirmed=true"));
            server.enqueue(new MockResponse().setBody("oauth_token=acc&oauth_token_secret=acc-secret"));
            server.start();
            // Because the base ends in a slash, the endpoints become the base followed by
            // request_token, access_token or authorize.
            LoopbackMMRLoginActivity.server = server.url("/").toString();

            LoopbackMMRLoginActivity screen = Robolectric.buildActivity(LoopbackMMRLoginActivity.class, started.intent).setup().get();
            WebView webView = screen.findViewById(R.id.oauth_login_web_view);
            // The request token is fetched in the background, so this waits up to about 5 s for
            // the WebView to load the authorize page built from token req.
            for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(LoopbackMMRLoginActivity.server + "authorize?oauth_token=req", shadowOf(webView).getLastLoadedUrl());
            // takeRequest returns recorded requests in order. This first one is the request-token
            // call, signed with the consumer key the screen is set up with.
            assertTrue(server.takeRequest().getHeader("Authorization").contains("oauth_consumer_key=\"YOUR_MMR_CONSUMER_KEY\""));

            // The service sends the browser back to the callback with the verifier.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "oauth-mmr://callback?oauth_token=req&oauth_verifier=v42");
            // The access-token exchange also runs in the background, so this waits up to about 5 s
            // for the screen to finish itself.
            for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
                Thread.sleep(50);
            }
            // The second request is the access-token call, which carries the verifier taken from
            // the callback URL.
            assertTrue(server.takeRequest().getHeader("Authorization").contains("oauth_verifier=\"v42\""));
            assertEquals(OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS, shadowOf(screen).getResultCode());
            // The stored token is the acc value from the second response, saved under the key mmr.
            assertEquals("acc", OAUthLoginActivity.getAccessToken(screen, "mmr"));

            shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
            idle();
            assertEquals("mmrLoggedIn()\n", GameCalls.take());
        }
    }

    @Test
    public void loginResultsReachTheGameByRequestCode() {
        // The loop relies on the four request codes being consecutive from Twitter to Runkeeper,
        // in the order the expected string lists them. Each code gets a success and then a cancel.
        for (int requestCode = running.TWITTER_LOGIN_REQUEST_CODE; requestCode <= running.RUNKEEPER_LOGIN_REQUEST_CODE; requestCode++) {
            // Null data is passed: only the request code and result code decide the game call.
            game.onActivityResult(requestCode, OAUthLoginActivity.OAUTH_LOGIN_RESULT_CODE_SUCCESS, null);
            game.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
        idle();
        assertEquals("twitterLoggedIn()\ntwitterFailedLoggedIn()\nmmrLoggedIn()\nmmrFailedLoggedIn()\n"
                + "fitbitLoggedIn()\nfitbitFailedLoggedIn()\nrkLoggedIn()\nrkFailedLoggedIn()\n", GameCalls.take());
    }

    @Test
    public void fitbitAuthOpensTheBrowserAndItsLinkBackReachesTheGame() {
        // The redirect target is a custom-scheme callback, percent-encoded inside the query.
        Uri auth = Uri.parse("https://www.fitbit.com/oauth2/authorize?client_id=ABC&redirect_uri=wlrfitbit%3A%2F%2Fcallback");
        running.requestFitbitAuth(auth);
        idle();
        // The browser is started for result, with the authorize URI unchanged as its data.
        ShadowActivity.IntentForResult browser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals(auth, browser.intent.getData());

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("wlrfitbit://callback?code=c0de#_=_"));
        // The callback scheme must resolve to an activity alias whose target is WLMainActivity, so
        // targetActivity names it.
        ResolveInfo target = game.getPackageManager().resolveActivity(back, 0);
        assertEquals(WLMainActivity.class.getName(), target.activityInfo.targetActivity);
        // newIntent delivers the link to the running activity through onNewIntent.
        controller.newIntent(back);
        idle();
        // The whole callback URI, including its fragment, is passed to the game unchanged.
        assertEquals("fitbitAuthorized(wlrfitbit://callback?code=c0de#_=_)\n", GameCalls.take());

        // A VIEW intent that does not use the callback scheme produces no game call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fitbit.com/")));
        idle();
        assertEquals("", GameCalls.take());
    }
}
