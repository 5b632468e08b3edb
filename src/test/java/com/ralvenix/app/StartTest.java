/*
 * Robolectric tests that drive WLMainActivity and related components through launch, deep links,
 * lifecycle changes and a retention notification. They check the results through the calls
 * recorded by GameCalls, the messages logged under the FirebaseAnalytics tag, notification
 * channels and started services. setUp resets the static running flag and drains both GameCalls
 * and ShadowLog before each test, so each test's assertions see only what that test produced. The
 * launch helper runs the activity's full setup and then idles the main looper, so posted work has
 * run before anything is asserted.
 */
package com.ralvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ralvenix.GRWebView;
import com.ralvenix.OnClearFromRecentService;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.Support;
import com.ralvenix.common.running.running;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.RetentionNotification;

import org.cocos2dx.lib.GameCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        RunningApp.isRunningNow = false;
        GameCalls.take();
        ShadowLog.clear();
    }

    /**
     * With a null intent Robolectric supplies a default intent for the class, which gives a plain
     * launch without a link or extras.
     */
    private ActivityController<WLMainActivity> launch(Intent intent) {
        ActivityController<WLMainActivity> controller =
                Robolectric.buildActivity(WLMainActivity.class, intent).setup();
        // setup runs create, start, postCreate, resume and visible; idling afterwards runs
        // whatever those steps posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startBuildsTheApplicationAndTheGameActivity() {
        WLMainActivity activity = launch(null).get();

        RunningApp app = RunningApp.getApplication();
        assertTrue(app instanceof WLApplication);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(RunningApp.NOTIFY_CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(RunningApp.NOISY_NOTIFY_CHANNEL_ID));
        assertNotNull(activity.findViewById(R.id.ads_layer));
        GRWebView webView = activity.getSharedWebView();
        // The shared web view must already be attached to a parent but start out hidden.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNotNull(webView.getParent());
        // getNextStartedService pops the earliest recorded start, so this passes only if
        // OnClearFromRecentService was the first service started during launch.
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(GameCalls.take().contains("onApplicationWillEnterForeground()"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("APP_LAUNCH_INSTALL")));
    }

    @Test
    public void deepLinksReachTheGame() {
        // The host picks the action and the name parameter supplies its argument, so
        // sendEvent?name=open_plan arrives at the game as postNotification(open_plan).
        ActivityController<WLMainActivity> controller = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rrweightloss://sendEvent?name=open_plan")));
        assertTrue(GameCalls.take().contains("postNotification(open_plan)"));

        WLMainActivity activity = controller.get();
        // Delivered to the existing activity through onNewIntent; the paywallon host both makes
        // the game save its tutorial config and stores to_server as the server ad parameter.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rrweightloss://paywallon?to_server=cfg7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCalls.take().contains("saveTutorialConfigNative(true)"));
        assertEquals("cfg7", AppConfiguration.getServerAdParam());

        // A sendEvent link without a name and a link with an unknown host must both produce
        // nothing, which the empty record after both checks together.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rrweightloss://sendEvent")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rrweightloss://unknown?name=x")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", GameCalls.take());

        // An intent that carries only the event extra and no data URI ends as fireNativeEvent; the
        // 100 ms clock advance lets work posted with a short delay run as well.
        controller.newIntent(new Intent().putExtra(running.INTENT_EVENT, "open_water"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(GameCalls.take().contains("fireNativeEvent(open_water)"));
        // onNewIntent must reuse the running activity rather than replace it.
        assertEquals(activity, controller.get());
    }

    @Test
    public void backgroundAndForegroundReachTheGameAndTheLifecycleWatcher() {
        ActivityController<WLMainActivity> controller = launch(null);
        // Discards what the launch produced, so the checks below see only the effects of going to
        // the background and returning.
        GameCalls.take();
        ShadowLog.clear();

        // The one-second advance after stop lets delayed background handling reach both the game
        // and the analytics log.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(GameCalls.take().contains("onApplicationDidEnterBackground()"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("APP_BACKGROUND_STATE")));

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameCalls.take().contains("onApplicationWillEnterForeground()"));
    }

    @Test
    public void aScreenRecreatedForAConfigurationChangeIsNoLaunchOrQuit() {
        ActivityController<Support> support = Robolectric.buildActivity(Support.class).setup();
        ShadowLog.clear();
        // Makes isChangingConfigurations report true, as on a rotation; neither the destruction
        // nor the second instance's creation may then log a lifecycle event, and the earlier clear
        // removes the first creation's log.
        ReflectionHelpers.setField(support.get(), "mChangingConfigurations", true);
        support.pause().stop().destroy();
        Robolectric.buildActivity(Support.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .noneMatch(log -> log.msg.contains("APP_LIFE_CYCLE")));
    }

    @Test
    public void retentionNotificationBringsItsEventToTheGame() {
        Context app = RunningApp.getApplication();
        // Calls the receiver directly with title, text and event extras, so no broadcast needs to
        // be delivered.
        new RetentionNotification().onReceive(app, new Intent()
                .putExtra("title", "Time to run")
                .putExtra("text", "Your plan waits")
                .putExtra(running.INTENT_EVENT, "open_plan"));

        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id the receiver posts under; any other id returns null and the next
        // line fails.
        android.app.Notification notification = shadowOf(notifications).getNotification(214425);
        assertEquals("Time to run", shadowOf(notification).getContentTitle().toString());
        // The content PendingIntent's saved intent is what a tap would send, so launching with it
        // checks that the event extra survives the round trip.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WLMainActivity.class.getName(), opened.getComponent().getClassName());

        launch(opened);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(GameCalls.take().contains("fireNativeEvent(open_plan)"));
    }
}
