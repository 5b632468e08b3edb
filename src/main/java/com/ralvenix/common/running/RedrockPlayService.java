/*
 * Background music player driven by intents: commands arrive through onStartCommand, act on a
 * single MediaPlayer, and each command is followed by a PlayerInfo state broadcast. A handler loop
 * repeats that broadcast every second. The same loop keeps the service in the foreground with a
 * custom notification while an item is loaded, and drops the foreground state when none is.
 * Notification buttons, media session callbacks, headset and noisy-audio receivers, and audio
 * focus changes all call the same play, pause and stop methods. onCreate builds the player,
 * receivers and session that the other methods rely on, and onDestroy tears them down.
 */
package com.ralvenix.common.running;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlayerInfo;
import com.ralvenix.utils.RemoteLog;

import java.io.IOException;

public class RedrockPlayService extends Service {
    /**
     * Action of the state broadcast that is sent after each command, each tick and each finished
     * item; the state travels in the player_info extra.
     */
    public static final String BROADCAST_PLAYER_INFO = "redrockPlayService.BROADCAST_PLAYER_INFO";

    /**
     * Command actions read by handleIntent. PLAY, PREV and NEXT are handled identically, and SKIP
     * seeks to zero instead of calling skip().
     */
    public static final String PLAY_ACTION = "redrockPlayService.play";
    public static final String STOP_ACTION = "redrockPlayService.stop";
    public static final String PAUSE_ACTION = "redrockPlayService.pause";
    public static final String SKIP_ACTION = "redrockPlayService.skip";
    public static final String SPEED_ACTION = "redrockPlayService.speed";
    public static final String NEXT_ACTION = "redrockPlayService.next";
    public static final String PREV_ACTION = "redrockPlayService.prev";
    private static final String TAG = "RRPlayService";

    /**
     * One player is reused for every item; preparePlayer resets it before each new source.
     */
    private MediaPlayer mPlayer;
    /**
     * Path or URL of the loaded item, or null when nothing is loaded. It decides between state 3
     * and states 1/2 in updatePlayerInfo, and whether stop touches the player.
     */
    protected String currentlyPlayedItem = null;

    private AudioManager mAudioManager;
    private MediaSessionCompat mMediaSession;
    /**
     * Id passed to startForeground. Each tick re-posts under this same id, so the notification is
     * replaced rather than duplicated.
     */
    public static int NOTIFICATION_ID = 47194;

    private RemoteControlReceiver mRemoteControlReceiver;
    private NotificationCompat.Builder mNotificationBuilder;
    private Handler updatePlayerHandler;

    /**
     * Reposts itself every 1000 ms from onCreate until onDestroy, so state and foreground status
     * refresh each second even when no command arrives.
     */
    private Runnable updatePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerInfo();
            updatePlayerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Three cases: a new item is loaded synchronously and started only if preparation succeeds;
     * the same item resumes from its current position without reloading; null stops. Callers that
     * pass currentlyPlayedItem therefore resume, or stop when nothing is loaded.
     */
    public void play(String item) {
        if (item != null) {
            if (!item.equals(currentlyPlayedItem)) {
                currentlyPlayedItem = item;
                if (preparePlayer()) {
                    startPlaying();
                }
            } else {
                startPlaying();
            }
        } else {
            stop();
        }
    }

    private void startPlaying() {
        // Audio focus is requested only when starting from a non-playing state, so repeated play
        // commands do not request it again.
        if (!mPlayer.isPlaying()) {
            mAudioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mPlayer.start();
        }
    }

    /**
     * Returns false instead of throwing on a bad path, a permission error or a wrong player state.
     * prepare blocks the calling thread until the source is ready.
     */
    private boolean preparePlayer() {
        try {
            // reset returns the player to idle from any state, and setDataSource requires that
            // idle state.
            mPlayer.reset();
            mPlayer.setDataSource(currentlyPlayedItem);
            mPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void pause() {
        // MediaPlayer rejects pause in states such as prepared, so the call is made only while
        // playback is running.
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resume() {
        if (isPlaying()) {
            startPlaying();
        }
    }

    public void stop() {
        // With no item nothing was played: stopping the idle player would put it in its error
        // state, which reports a finished song and moves the queue on.
        if (currentlyPlayedItem != null) {
            mPlayer.stop();
        }
        // Focus is released and the item cleared even when nothing was loaded, so the next tick
        // reports state 3 and leaves the foreground.
        mAudioManager.abandonAudioFocus(focusChangeListener);
        currentlyPlayedItem = null;
    }

    /**
     * Rewinds and then starts playback; if the player is already playing, startPlaying does
     * nothing and playback just jumps to the beginning.
     */
    public void restart() {
        seekTo(0);
        startPlaying();
    }

    public void skip() {
    }

    /**
     * Speed is the percentage divided by 100; for example, 150 becomes 1.5f and 75 becomes 0.75f.
     * The request is dropped below API 23 and while not playing, and a value the player rejects is
     * only logged.
     */
    public void changeTempo(int percentage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = new PlaybackParams();
            params.allowDefaults();
            params.setSpeed((float) (percentage * 1.0 / 100));
            if (mPlayer.isPlaying()) {
                try {
                    mPlayer.setPlaybackParams(params);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }
    /**
     * Volume chosen by the user, kept so that regaining audio focus can restore it after ducking
     * to 0.2.
     */
    private float userVolumeValue = 1;

    public void changeVolume(float vol) {
        userVolumeValue = vol;
        mPlayer.setVolume(vol, vol);
    }

    /**
     * Broadcast failures go to RemoteLog instead of propagating, so the once-a-second loop that
     * calls this keeps running.
     */
    private void broadcastPlayerInfo(PlayerInfo playerInfo) {
        Intent intent = new Intent(BROADCAST_PLAYER_INFO);
        intent.putExtra("player_info", playerInfo);
        try {
            sendBroadcast(intent);
        } catch (Throwable e) {
            RemoteLog.logException(e);
        }
    }

    private boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    /**
     * Derives the state from the item and the player: 1 while playing, 2 when an item is loaded
     * but not playing, 3 when nothing is loaded. Each call with an item rebuilds the notification
     * and calls startForeground again, so the play/pause icon catches up with the player within a
     * second.
     */
    private void updatePlayerInfo() {
        PlayerInfo playerInfo = new PlayerInfo();
        int playerState;
        if (currentlyPlayedItem != null) {
            playerState = isPlaying() ? 1 : 2;
            startForeground(NOTIFICATION_ID, buildJBNotification());
        } else {
            playerState = 3;
            stopForeground(true);
        }
        playerInfo.setPlayerState(playerState);
        broadcastPlayerInfo(playerInfo);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null intent or null action is ignored completely, with no broadcast. Any non-null action,
     * including an unknown one, ends with an immediate updatePlayerInfo.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case PLAY_ACTION:
                    case PREV_ACTION:
                    case NEXT_ACTION:
                        String itemParameter = intent.getStringExtra("item");
                        if (itemParameter != null) {
                            play(itemParameter);
                        } else if (currentlyPlayedItem != null) {
                            play(currentlyPlayedItem);
                        }
                        break;
                    case SKIP_ACTION:
                        seekTo(0);
                        break;
                    case STOP_ACTION:
                        stop();
                        break;
                    case PAUSE_ACTION:
                        pause();
                        break;
                    case SPEED_ACTION:
                        // A missing value (default -1) or a non-positive one is ignored, so a
                        // speed of zero is never passed to changeTempo.
                        int speedPercentage = intent.getIntExtra("value", -1);
                        if (speedPercentage > 0) {
                            changeTempo(speedPercentage);
                        }
                        break;
                }
                updatePlayerInfo();
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // State 4 marks a finished item. currentlyPlayedItem stays set, so the next tick reports
        // state 2 again.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                    PlayerInfo playerInfo = new PlayerInfo();
                    playerInfo.setPlayerState(4);
                    broadcastPlayerInfo(playerInfo);
            }
        });
        // This Handler is created on the thread that runs onCreate. The first tick runs as soon as
        // that thread's message loop is free.
        updatePlayerHandler = new Handler();
        updatePlayerHandler.post(updatePlayerRunnable);

        // The media session is optional: any exception during creation leaves mMediaSession null,
        // and the service runs without a session.
        try {
            // Before Lollipop the session needs a media-button receiver component; that receiver
            // is registered here and unregistered in onDestroy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                mRemoteControlReceiver = new RemoteControlReceiver();
                registerReceiver(mRemoteControlReceiver, filter);
                ComponentName receiverComponent = new ComponentName(this, RemoteControlReceiver.class);
                mMediaSession = new MediaSessionCompat(this, "mediasessioncompat", receiverComponent, null);
            } else {
                mMediaSession = new MediaSessionCompat(this, "mediasessioncompat");
            }
        } catch (Exception ex) {
            mMediaSession = null;
        }
        if (mMediaSession != null) {
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // onPlay passes the current item, so with nothing loaded it goes through play(null)
            // and stops.
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    super.onPause();
                    pause();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    play(currentlyPlayedItem);
                }
            });
            // The session starts as stopped with an unknown position; this is the only playback
            // state the class ever sets on it.
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                            0f, SystemClock.elapsedRealtime())
                    .build();
            mMediaSession.setPlaybackState(playbackState);
            mMediaSession.setActive(true);
        }

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // Both receivers are unregistered in onDestroy. The noisy broadcast fires when audio is
        // about to switch to the speaker, for example when a headset is pulled.
        registerReceiver(mHeadsetPlugEvent, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            pause();
            Log.d("utils", "onReceive: NOISY ");
        }
    };
    private HeadsetPlugEvent mHeadsetPlugEvent = new HeadsetPlugEvent();

    private class HeadsetPlugEvent extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                // The plug broadcast carries 0 for unplugged and 1 for plugged; a missing extra
                // reads as -1 and is ignored. Because this broadcast is sticky, registering it in
                // onCreate delivers the current headset state at once.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("headset", "onReceive: unplugged");
                        onHeadsetUnplugged();
                        break;
                    case 1:
                        Log.d("headset", "onReceive: plugged");
                        onHeadsetPluggedIn();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Resumes the current item; with nothing loaded, play(null) stops instead.
     */
    public void onHeadsetPluggedIn() {
        play(currentlyPlayedItem);
    }

    public void onHeadsetUnplugged() {
        pause();
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                    // GAIN restores the user volume after ducking. Permanent LOSS stops playback
                    // and clears the item. A transient loss leaves playback unchanged. A duckable
                    // loss lowers the volume to 0.2 until focus returns.
                    switch (focusChange) {

                        case AudioManager.AUDIOFOCUS_GAIN:
                            mPlayer.setVolume(userVolumeValue, userVolumeValue);
                            resume();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            stop();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            mPlayer.setVolume(0.2f, 0.2f);
                            // Lower the volume
                            break;

                    }
                }
            };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release stops playback in any state, also in a player that never played. Focus is given
        // up too, so no focus change reaches the released player.
        mPlayer.release();
        mAudioManager.abandonAudioFocus(focusChangeListener);

        // The session exists only if its creation in onCreate succeeded.
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
        }

        if (updatePlayerHandler != null) {
            updatePlayerHandler.removeCallbacks(updatePlayerRunnable);
        }

        // mRemoteControlReceiver is non-null only before Lollipop, matching its registration in
        // onCreate.
        unregisterReceiver(mNoisyReceiver);
        if (mRemoteControlReceiver != null) {
            unregisterReceiver(mRemoteControlReceiver);
        }
        unregisterReceiver(mHeadsetPlugEvent);
    }

    /**
     * The builder is created once and then reused, so the settings in this block keep their first
     * values, including auto-cancel taken from the player state at that moment. Content, intents
     * and icons are refreshed on every call.
     */
    private Notification buildJBNotification() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this, RunningApp.NOTIFY_CHANNEL_ID);
            mNotificationBuilder.setOngoing(true);
            mNotificationBuilder.setAutoCancel(!isPlaying());
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification);
            mNotificationBuilder.setColorized(true);
            mNotificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.rwlaMainColor));
        }

        // Tapping the notification opens the app's launch activity; SINGLE_TOP reuses that
        // activity when it is already on top.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(pendingIntent);

        RemoteViews notificationContent = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);

        PendingIntent playPIntent = makePendingIntent(PLAY_ACTION);
        PendingIntent pausePIntent = makePendingIntent(PAUSE_ACTION);
        PendingIntent stopPIntent = makePendingIntent(STOP_ACTION);

        // The button shows pause while playing and play otherwise, and the click intent set below
        // sends the matching action.
        if (isPlaying()){
            notificationContent.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause);
        } else {
            notificationContent.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play);
        }

        // Song and artist come from the app's sound manager. A failure there is logged, and the
        // notification is still posted without that text.
        try {
            notificationContent.setTextViewText(R.id.notification_base_line_one, RunningApp.getApplication().getSoundManager().getCurrentSong(false));
            notificationContent.setTextViewText(R.id.notification_base_line_two, RunningApp.getApplication().getSoundManager().getCurrentArtist(false));
        } catch (Exception ex) {
            RemoteLog.logException(ex);
        }

        notificationContent.setOnClickPendingIntent(R.id.notification_base_play, isPlaying() ? pausePIntent : playPIntent);
        notificationContent.setViewVisibility(R.id.notification_base_next, View.GONE);
        // Dismissing the notification sends STOP_ACTION to this service.
        mNotificationBuilder.setDeleteIntent(stopPIntent);

        mNotificationBuilder.setContent(notificationContent);

        Notification result = mNotificationBuilder.build();
        // Replacing the builder's flags keeps the notification from being cleared by the user and
        // marks it as an ongoing foreground notification.
        result.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

        return result;
    }

    /**
     * All actions share request code 0, but they remain distinct PendingIntents because intent
     * matching compares actions.
     */
    private PendingIntent makePendingIntent(String action) {
        Intent intent = new Intent(this, RedrockPlayService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Registered only before Lollipop. It reads the key event from EXTRA_KEY_EVENT and checks for
     * key-down presses.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null) {
                return;
            }

            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                Log.d("utils", "onReceive: remote control is working.");
                KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // media key presses are only logged, not acted upon
                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == e.getKeyCode() ||
                            KeyEvent.KEYCODE_MEDIA_PLAY == e.getKeyCode()) {
                    } else if (KeyEvent.KEYCODE_MEDIA_NEXT == e.getKeyCode()) {
                    } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == e.getKeyCode()) {
                    }
                }
            }
        }
    }
}
