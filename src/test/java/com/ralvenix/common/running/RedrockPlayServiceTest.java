/*
 * Robolectric tests for RedrockPlayService, the music service the sound manager starts.
 * ShadowMediaPlayer's media-info provider fixes each source's duration, and the main looper clock
 * is advanced by hand, so the service's reports to the game and its broadcasts can be checked at
 * exact times. The tests cover a song finishing and the next item being queued, the foreground
 * notification's tap target, and an idle service that must go silent once destroyed.
 */
package com.ralvenix.common.running;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.utils.FakeMediaStore;
import com.ralvenix.utils.PlayerInfo;
import com.ralvenix.utils.SoundsAndroid;

import org.cocos2dx.lib.GameCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RedrockPlayServiceTest {

    @Test
    public void playingSongReportsEachSecondAndAFinishedSongMovesTheQueueOn() {
        GameCalls.take();
        Application app = RunningApp.getApplication();
        SoundsAndroid sounds = RunningApp.getApplication().getSoundManager();
        // Every source gets a 1500 ms duration and no preparation delay, so the song ends 500 ms
        // after the first one-second report.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The expected next item, /music/beta.mp3, depends on what this store returns for the
        // album chosen below.
        FakeMediaStore.install(null);
        sounds.setAlbum("arrival", false);
        // Cleared so that the next started service popped below is the one startPauseMusic
        // started.
        shadowOf(app).clearStartedServices();
        sounds.startPauseMusic();
        ServiceController<RedrockPlayService> service =
                Robolectric.buildService(RedrockPlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Drops the calls made during start, so the next check sees only the timed report.
        GameCalls.take();

        // At 1000 ms the song is still playing, so there must be exactly one musicChanged report
        // and no further service start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("musicChanged()", GameCalls.take().trim());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        // Another 500 ms reaches the 1500 ms end; on completion the service is started again with
        // NEXT_ACTION and the following queue item.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(RedrockPlayService.NEXT_ACTION, next.getAction());
        assertEquals("/music/beta.mp3", next.getStringExtra("item"));
    }

    @Test
    public void musicNotificationOpensTheRunningGame() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent play = new Intent(RunningApp.getApplication(), RedrockPlayService.class)
                .setAction(RedrockPlayService.PLAY_ACTION).putExtra("item", "/music/alpha.mp3");
        ServiceController<RedrockPlayService> service = Robolectric.buildService(RedrockPlayService.class, play).create().startCommand(0, 1);

        // Starting with PLAY_ACTION must put the service in the foreground with a notification
        // whose content intent opens WLMainActivity.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WLMainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void idleServiceReportsNoFinishedSongAndNothingOnceDestroyed() {
        RunningApp.getApplication().getSoundManager();
        // Headphones are plugged in, and the player, as on a device, goes into its error state
        // when stopped before it played.
        RunningApp.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // EMULATE makes the shadow player enter its error state on an invalid-state call instead
        // of throwing; the property is set only around create and is cleared in finally even if
        // create throws.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        ServiceController<RedrockPlayService> service;
        try {
            service = Robolectric.buildService(RedrockPlayService.class).create();
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("musicChanged()", GameCalls.take().trim().split("\n")[0]);
        for (Intent sent : shadowOf(RunningApp.getApplication()).getBroadcastIntents()) {
            PlayerInfo info = sent.getParcelableExtra("player_info");
            // A broadcast without player_info counts as state 0 and passes; only a state of 4
            // fails the check.
            assertNotEquals("no song has finished", 4, info == null ? 0 : info.getPlayerState());
        }

        service.destroy();
        // Cleared after destroy, so the check below covers only what the next three seconds of
        // clock time produce.
        shadowOf(RunningApp.getApplication()).clearBroadcastIntents();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The destroyed service's leftover timers must send neither game calls nor broadcasts.
        assertEquals("", GameCalls.take());
        assertTrue(shadowOf(RunningApp.getApplication()).getBroadcastIntents().isEmpty());
    }
}
