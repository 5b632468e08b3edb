/*
 * Exercises SoundsAndroid, the application's sound manager, under Robolectric. It covers queued
 * sound effects on its MediaPlayer, text-to-speech set up from the voice-data check, the music
 * library read through FakeMediaStore, music control through RedrockPlayService intents, and the
 * audio permission request. setUp makes ShadowMediaPlayer name each asset by its offset in the
 * package and gives every source 100 ms. As a result, asset(name) can be compared with the
 * player's source, and playback ends can be triggered by advancing the main looper's clock. Tests
 * that need an activity build WLMainActivity through startGame. Game callbacks are read from
 * GameCalls as newline-separated text.
 */
package com.ralvenix.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RedrockPlayService;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;

import org.cocos2dx.lib.GameCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SoundsAndroidTest {
    private Application app;
    private SoundsAndroid sounds;

    @Before
    public void setUp() {
        GameCalls.take();
        app = RunningApp.getApplication();
        sounds = RunningApp.getApplication().getSoundManager();
        // Sounds from the assets are told apart by their offset in the package; every source lasts
        // 100 ms.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The first argument is the duration in ms; the second is a preparation delay of 0, so
        // prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static running startGame() {
        // Reset so that a flag left by an earlier test does not carry into this activity's setup.
        RunningApp.isRunningNow = false;
        return Robolectric.buildActivity(WLMainActivity.class).setup().get();
    }

    /**
     * Builds the same key that the transform in setUp gives the named file under Sounds/, so it
     * equals the player's source for that asset. The descriptor is opened only to read its start
     * offset and is closed at once.
     */
    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Sounds/" + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /**
     * Collects one column from the rows, keeping their order, so arrays can be compared directly.
     */
    private static String[] names(HashMap<String, String>[] rows, String key) {
        String[] names = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = rows[i].get(key);
        }
        return names;
    }

    @Test
    public void playSoundPlaysQueuedSoundsInTurnAndTellsTheGameEachEnd() throws Exception {
        // The first sound starts at once and the second waits in the queue. Only this call passes
        // true, and a 200 ms vibration is expected afterwards.
        sounds.playSound("beep.wav", 90, true);
        sounds.playSound("click.wav", 90, false);
        shadowOf(getMainLooper()).idle();

        ShadowMediaPlayer player = shadowOf(sounds.mp);
        assertEquals(asset("beep.wav"), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // No end is reported while the first sound is still playing; trim drops the trailing
        // newline.
        assertEquals("", GameCalls.take().trim());

        // Advancing 100 ms, the length given to every source, ends beep.wav. The same player then
        // moves to click.wav, and one audioStopped() is reported.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(asset("click.wav"), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals("audioStopped()", GameCalls.take().trim());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once the last queued sound ends, the player stops and a second audioStopped() follows.
        assertFalse(player.isReallyPlaying());
        assertEquals("audioStopped()", GameCalls.take().trim());
    }

    @Test
    public void missingSoundsAreSkippedAndStopClearsTheQueue() throws Exception {
        // A name with no file under Sounds/ is skipped, so click.wav is the first to play. With
        // volume 0, the expected left volume is 0.
        sounds.playSound("nothing-here.wav", 0, false);
        sounds.playSound("click.wav", 0, false);
        sounds.playSound("beep.wav", 0, false);
        shadowOf(getMainLooper()).idle();
        ShadowMediaPlayer player = shadowOf(sounds.mp);
        assertEquals(asset("click.wav"), player.getDataSource());
        assertEquals(0f, player.getLeftVolume(), 0f);

        // stopCurrentPlayer drops beep.wav and returns the player to IDLE. Even after 500 ms, well
        // past any 100 ms end, no audioStopped() is reported.
        sounds.stopCurrentPlayer();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.isReallyPlaying());
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        assertEquals("", GameCalls.take().trim());
    }

    @Test
    public void soundDurationIsGivenInSeconds() {
        // The retriever gives the duration in ms, so 2500 becomes 2.5 seconds.
        ShadowMediaMetadataRetriever.addMetadata("/music/alpha.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        assertEquals(2.5f, SoundsAndroid.getSoundDuration("/music/alpha.mp3"), 0f);
    }

    @Test
    public void ttsCheckResultMakesAnEngineInTheGamesLocaleThatSpeaks() {
        running activity = startGame();
        // The request launches the platform's check-TTS-data activity for result.
        running.requestTtsIsSupported();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());

        // English is made available before the engine is created, so the game's locale can be
        // used.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // This drains the calls made so far, so the next read shows only what the init step
        // triggers.
        GameCalls.take();
        // A passing check makes SoundsAndroid create a TextToSpeech, which the next line fetches.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is called by hand. During init, SoundsAndroid asks the game for its
        // locale string, and the engine ends up on Locale.US.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("getCurrentLocaleString()", GameCalls.take().trim());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        assertTrue(sounds.canPlayGeneratedString());

        // The second argument delays speech by that many seconds: nothing is spoken at 1900 ms,
        // and the text is spoken at 2000 ms.
        sounds.playGeneratedString("Five minutes", 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Five minutes", shadowOf(tts).getLastSpokenText());

        // Without a delay, the text is spoken at once in QUEUE_FLUSH mode, which drops anything
        // the engine still has queued.
        sounds.playGeneratedString("Halfway");
        assertEquals(Arrays.asList("Five minutes", "Halfway"), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
    }

    @Test
    public void noSpeechWithoutVoiceDataOrTheGamesLanguage() {
        running activity = startGame();
        // This request code is handled, so true is returned; a failed check creates no usable
        // engine.
        assertTrue(sounds.onActivityResult(3213, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, activity));
        assertFalse(sounds.canPlayGeneratedString());

        // The check passes, but English was not made available in this test, so speech stays off
        // and nothing is spoken.
        sounds.onActivityResult(3213, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, activity);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(sounds.canPlayGeneratedString());
        sounds.playGeneratedString("Halfway");
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void musicLibraryListsAndQueuesFromMediaStore() {
        // No album-art path is given here.
        FakeMediaStore.install(null);
        assertArrayEquals(new String[] {"Abba", "Queen"}, names(sounds.getArtists(), "name"));
        assertArrayEquals(new String[] {"abba", "queen"}, names(sounds.getArtists(), "id"));
        assertArrayEquals(new String[] {"Arrival", "Gold"}, names(sounds.getAlbumsForArtist("abba"), "name"));
        assertArrayEquals(new String[] {"arrival", "gold"}, names(sounds.getAlbumsForArtist("abba"), "id"));
        assertArrayEquals(new String[] {"Cool down", "Run"}, names(sounds.getPlaylists(), "name"));
        // Playlists come back in name order, so their ids follow the names and not numeric order.
        assertArrayEquals(new String[] {"8", "7"}, names(sounds.getPlaylists(), "id"));

        // Each selection replaces playingQueue with the matching paths and sends STOP_ACTION to
        // the play service.
        sounds.setArtist("abba", false);
        assertEquals(Arrays.asList("/music/alpha.mp3", "/music/beta.mp3", "/music/gamma.mp3"), sounds.playingQueue);
        assertEquals(RedrockPlayService.STOP_ACTION, shadowOf(app).getNextStartedService().getAction());
        sounds.setAlbum("arrival", false);
        assertEquals(Arrays.asList("/music/alpha.mp3", "/music/beta.mp3"), sounds.playingQueue);
        assertEquals(RedrockPlayService.STOP_ACTION, shadowOf(app).getNextStartedService().getAction());
        // The playlist's own track order is kept: delta comes before beta, not in path order.
        sounds.setPlaylist("7", false);
        assertEquals(Arrays.asList("/music/delta.mp3", "/music/beta.mp3"), sounds.playingQueue);
        // The shuffle order is random, so only the queue's size and contents are checked.
        sounds.setShuffleAll();
        assertEquals(4, sounds.playingQueue.size());
        assertTrue(sounds.playingQueue.containsAll(Arrays.asList("/music/alpha.mp3", "/music/beta.mp3", "/music/gamma.mp3", "/music/delta.mp3")));
        sounds.setArtist("queen", true);
        assertEquals(Arrays.asList("/music/delta.mp3"), sounds.playingQueue);
    }

    @Test
    public void unknownArtistsAndPlaylistsGiveNothing() {
        // Before FakeMediaStore is installed, there are no artist rows and the result is null.
        assertNull(sounds.getArtists());
        FakeMediaStore.install(null);
        assertNull(sounds.getAlbumsForArtist("nobody"));
        sounds.setPlaylist("7", false);
        sounds.setPlaylist("Run", false);
        assertTrue(sounds.playingQueue.isEmpty());
    }

    @Test
    public void musicControlsDriveThePlayServiceWhichTellsTheGame() throws Exception {
        // A one-pixel PNG is written to the cache, and its path is given to FakeMediaStore as the
        // album art.
        File art = new File(app.getCacheDir(), "arrival.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(new int[] {Color.MAGENTA}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FakeMediaStore.install(art.getPath());
        // A 60 s length keeps the song from ending during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        sounds.setAlbum("arrival", false);
        // This clears the STOP intent sent by setAlbum, so the next started service is the PLAY
        // intent.
        shadowOf(app).clearStartedServices();

        // With no music active, startPauseMusic sends PLAY with the queue's first path as item.
        sounds.startPauseMusic();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RedrockPlayService.PLAY_ACTION, play.getAction());
        assertEquals("/music/alpha.mp3", play.getStringExtra("item"));
        // Robolectric only records started services, so each intent is delivered by hand, with a
        // rising startId each time.
        ServiceController<RedrockPlayService> service = Robolectric.buildService(RedrockPlayService.class, play).create().startCommand(0, 1);
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mPlayer");
        assertEquals(DataSource.toDataSource("/music/alpha.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        shadowOf(getMainLooper()).idle();
        // contains is used because other game calls may arrive in the same batch.
        assertTrue(GameCalls.take().contains("musicChanged()"));

        assertEquals("Alpha", sounds.getCurrentSong(false));
        assertEquals("Abba", sounds.getCurrentArtist(false));
        // The expected bytes are the one-pixel cover drawn at the requested 2 by 2 size.
        assertArrayEquals(new byte[] {-1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1}, sounds.getCurrentAlbumImage(false, 2, 2));
        // Once the file no longer holds an image, the cover cannot be decoded and null is
        // returned.
        java.nio.file.Files.write(art.toPath(), "no image".getBytes());
        assertNull(sounds.getCurrentAlbumImage(false, 2, 2));

        // The tempo is passed through unchanged as the int extra value.
        sounds.changeTempo(150);
        Intent speed = shadowOf(app).getNextStartedService();
        assertEquals(RedrockPlayService.SPEED_ACTION, speed.getAction());
        assertEquals(150, speed.getIntExtra("value", 0));

        // Moving to the next song sends one intent, which is delivered to the same service so its
        // player switches to beta.
        sounds.proceedToNextSong(true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(DataSource.toDataSource("/music/beta.mp3"), shadowOf(player).getDataSource());
        assertEquals("Beta", sounds.getCurrentSong(false));
        sounds.proceedToPreviousSong(true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(DataSource.toDataSource("/music/alpha.mp3"), shadowOf(player).getDataSource());

        // With music reported active, startPauseMusic sends a pause instead of a play, so the
        // player stops.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        sounds.startPauseMusic();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertFalse(player.isPlaying());

        // Stopping ends the service's foreground state, and the game hears musicChanged() again.
        sounds.stopMusic();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        shadowOf(getMainLooper()).idle();
        assertTrue(GameCalls.take().contains("musicChanged()"));
    }

    @Test
    public void audioPermissionIsAskedWithInterstitialsHeldAndAnsweredThroughTheGame() {
        running activity = startGame();
        // The permission is requested under code 2911, and interstitials are held while the
        // request is open.
        running.requestAudioPermissions();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2911, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertTrue((Boolean) ReflectionHelpers.getField(RunningApp.getApplication().getRAdvert(), "inhibitInters"));

        // Each answer sets the static flag: a grant makes it true and a later denial makes it
        // false again.
        activity.onRequestPermissionsResult(2911, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue((Boolean) ReflectionHelpers.getStaticField(SoundsAndroid.class, "hasAudioPermitions"));
        activity.onRequestPermissionsResult(2911, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse((Boolean) ReflectionHelpers.getStaticField(SoundsAndroid.class, "hasAudioPermitions"));

        // Once the permission is already granted, asking again sets the flag to true.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        running.requestAudioPermissions();
        shadowOf(getMainLooper()).idle();
        assertTrue((Boolean) ReflectionHelpers.getStaticField(SoundsAndroid.class, "hasAudioPermitions"));
    }

    @Test
    public void interstitialsArePlacedAgainOnceTheAudioPermissionIsAnswered() {
        running activity = startGame();
        running.requestAudioPermissions();
        shadowOf(getMainLooper()).idle();
        // A denial also releases the hold on interstitials.
        activity.onRequestPermissionsResult(2911, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse((Boolean) ReflectionHelpers.getField(RunningApp.getApplication().getRAdvert(), "inhibitInters"));
    }
}
