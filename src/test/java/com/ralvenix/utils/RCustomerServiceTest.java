/*
 * Checks that RCustomerService tells the game when its account and sync servers cannot be reached,
 * under Robolectric. setUp sends HTTPS through a proxy port on loopback that nothing listens on,
 * so these requests fail to connect. It also empties GameCalls and the log, so each test reads
 * only its own output. One test expects one serverConnectionFail() for each account request. The
 * other polls the HttpUtil log until the ping and auth requests appear, then checks that no later
 * request or game call follows.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.GameCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RCustomerServiceTest {

    @Before
    public void setUp() throws Exception {
        // The account server is reached through a closed loopback port: its requests fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Whatever earlier tests queued for the game is drained and thrown away.
        GameCalls.take();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The proxy settings are JVM-wide, so they are removed to keep them from reaching later
        // tests.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("HttpUtil").stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
    }

    @Test
    public void accountRequestsToTheUnreachableServerTellTheGame() {
        RCustomerService service = RCustomerService.getInstance();
        service.signinUserWithPassword("runner@mail.test", "secret", false);
        service.registerUserWithPassword("runner@mail.test", "secret", false);
        service.bindFacebookUser("app-id", "fb-token", false);
        service.unbindFacebookUser(false);
        // The failure callbacks are posted to the main looper, so it must be idled before
        // GameCalls is read: four calls give four lines.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("serverConnectionFail()\nserverConnectionFail()\nserverConnectionFail()\nserverConnectionFail()\n",
                GameCalls.take());
    }

    @Test
    public void pingAndSyncWithTheUnreachableServerStopAtTheirFirstRequest() throws Exception {
        RCustomerService.getInstance().pingServer();
        RCustomerService.getInstance().restartSyncing();
        // The requests run off the main thread, so this loop polls up to 100 times, 50 ms apart
        // (about 5 s in all), idling the looper each turn until both URLs are logged.
        for (int i = 0; i < 100 && !(logged("ping2.php") && logged("auth.php")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logged("apps-server.example/applications/ping2.php"));
        assertTrue(logged("auth-server.example/auth/auth.php"));
        // Without a session no database is asked for and no sync starts; the game hears nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("getDbToUse.php"));
        assertEquals("", GameCalls.take());
    }
}
