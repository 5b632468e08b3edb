/*
 * Plays queued short sound effects from the app's Sounds folder, reads the device music library
 * through MediaStore, drives RedrockPlayService with intents, and speaks text through
 * TextToSpeech. Sound names enter soundsQueue through playSound on the main looper and are drained
 * one at a time by playNextSound; the MediaPlayer completion listener starts the next one and
 * gives audio focus back once the queue is empty. The set* methods fill playingQueue with file
 * paths, and currentPlaying indexes it as play, next and previous commands go to the service. The
 * constructor registers two broadcast receivers that report player changes to native code, so
 * invalidate must be called to unregister them. Speech needs requestTtsIsSupported, then
 * onActivityResult, then onInit before playGeneratedString can speak.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvenix.common.running.RedrockPlayService;
import com.ralvenix.common.running.RunningApp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements OnInitListener so the TextToSpeech built in onActivityResult calls onInit back on
 * this instance.
 */
public class SoundsAndroid implements TextToSpeech.OnInitListener {

    private static final String TAG = "SoundsAndroid";

    /**
     * Upper end of the 0-to-100 app volume scale that playNextSound maps onto a logarithmic player
     * gain.
     */
    private static final int MAX_VOLUME = 100;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * permission dialog.
     */
    private static final int PERMISSIONS_REQUEST_AUDIO = 2911;
    /**
     * Process-wide flag that stays false until the permission is found already granted or is
     * granted in the dialog.
     */
    private static boolean hasAudioPermitions = false;

    /**
     * Sent with each speak call: volume 0.6 of full, and an utterance id so the engine reports
     * progress to utteranceProgressListener, which gives audio focus back.
     */
    private static final HashMap<String, String> TTS_PARAMS = new HashMap<>();

    static{
        TTS_PARAMS.put("volume", "0.6");
        TTS_PARAMS.put("utteranceId", "<empty>");
    }

    /**
     * The native side supplies the language tag that onInit splits on '-', for example "pt-BR";
     * musicChanged and audioStopped notify it of music changes and finished sound effects.
     */
    public static native String getCurrentLocaleString();
    public static native void musicChanged();
    public static native void audioStopped();

    /**
     * Request code for the voice-data check; onActivityResult returns true only for this code.
     */
    private static final int TTS_SUPPORT_REQUEST_CODE = 3213;
    /**
     * Null until onActivityResult builds the engine, and again after onInit rejects it or
     * clearResources shuts it down; canPlayGeneratedString tests this field.
     */
    private TextToSpeech mTts;
    /**
     * Set by clearResources when it shuts down a live engine and cleared by requestTtsIsSupported,
     * so needToRestoreTTS tells the caller to run the check again.
     */
    private boolean restoreTtsIfStopped = false;
    /**
     * Single player for sound effects; it holds one file at a time and is reset after each
     * completion so a new data source can be set.
     */
    final MediaPlayer mp;
    /**
     * File paths of the music queue built by the set* methods and walked through currentPlaying;
     * the service plays them, not mp.
     */
    final ArrayList<String> playingQueue;
    /**
     * Pending sound names relative to Sounds/, first in first out; reads and writes go through
     * soundsQueueLocker.
     */
    final List<String> soundsQueue = new ArrayList<>();
    final Object soundsQueueLocker = new Object();

    /**
     * App volume from the latest playSoundAndroid call, 0 to 100, applied to whichever queued
     * sound starts next.
     */
    private int volumeLevel;
    private Context mContext;
    final AudioManager audioManager;
    /**
     * Index into playingQueue of the current song; rebuilding the queue does not reset it, and
     * getMusicItemFromQueue wraps it back into range.
     */
    int currentPlaying = 0;
    /**
     * Ignores focus changes; the same instance is passed to every abandonAudioFocus call so the
     * platform matches it to the earlier request.
     */
    final AudioManager.OnAudioFocusChangeListener audioFocusListener;

    public SoundsAndroid (Context pContext)	{
        mContext = pContext;
        mp = new MediaPlayer();
        playingQueue = new ArrayList<>();
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(final int focusChange){
            }
        };


        // When a sound ends, native code is told, the player is reset to idle, and the next queued
        // sound starts; focus is abandoned only once the queue is empty, so a run of sounds holds
        // it throughout.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                BackendForNativeCode.execNativeMethod(new Runnable() {
                    @Override
                    public void run() {
                        audioStopped();
                    }
                });
                mp.reset();
                if(!soundsQueue.isEmpty())
                    playNextSound();
                else
                    audioManager.abandonAudioFocus(audioFocusListener);
            }
        });

        // Broadcasts with these actions from music players refresh the cached artist, album and
        // track in mReceiver.
        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction("com.android.music.metachanged");
        musicFilter.addAction("com.android.music.playstatechanged");
        musicFilter.addAction("com.android.music.playbackcomplete");

        mContext.registerReceiver(mReceiver, musicFilter);
        // Status broadcasts from RedrockPlayService go to musicStateReceiver.
        mContext.registerReceiver(musicStateReceiver, new IntentFilter("redrockPlayService.BROADCAST_PLAYER_INFO"));
    }

    /**
     * Undoes the constructor's two registrations and shuts down speech; a second call would have
     * the platform reject unregistering receivers that are no longer registered.
     */
    public void invalidate(){
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(musicStateReceiver);
        clearResources();
    }

    /**
     * Vibrates for 200 ms; any exception is swallowed, so the sound is still queued.
     */
    public void doVibration() {
        try {
            ((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }catch (Exception e){

        }
    }

    /**
     * The stored volume applies to the whole queue, so a later call with another volume also
     * changes sounds queued but not yet started. Vibration happens when a sound is queued, not
     * when it starts.
     */
    public  void playSoundAndroid(String path, int volumeApp, boolean vibration){
        volumeLevel = volumeApp;
        synchronized (soundsQueueLocker) {
            soundsQueue.add(path);
            if(vibration) {
                doVibration();
            }
        }
        // Returns at once if a sound is already playing; the completion listener then picks this
        // one up.
        playNextSound();
    }

    public void stopCurrentPlayer(){
        synchronized (soundsQueueLocker) {
            soundsQueue.clear();
        }
        mp.reset();
        // The completion listener won't run for a sound stopped here, so focus is given back now.
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Takes the head of soundsQueue and starts it, looking first in the APK assets and then in the
     * mounted expansion file.
     */
    private void playNextSound() {
        try {
            // isPlaying can throw when the player is in its error state; the queue is then left
            // untouched.
            if (mp.isPlaying()) {
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            return;
        }
        String filename;
        synchronized (soundsQueueLocker) {
            if (soundsQueue.isEmpty()) {
                return;
            }

            // The head is read and removed under one lock so a concurrent enqueue can't come
            // between the two steps.
            filename = soundsQueue.get(0);
            soundsQueue.remove(0);
        }

        AssetFileDescriptor afd = null;
        FileInputStream obbStream = null;

        try {
            FileDescriptor fileDescriptor = null;
            long start = 0;
            long length = 0;

            try {
                // An asset's descriptor can be the APK file itself, so start and length locate the
                // sound within it; a sound stored at offset 4096 with 2000 bytes gives start 4096
                // and length 2000.
                afd = mContext.getAssets().openFd("Sounds/" + filename);
                fileDescriptor = afd.getFileDescriptor();
                start = afd.getStartOffset();
                length = afd.getLength();
            } catch (FileNotFoundException e) {}

            // not in the assets: try the mounted expansion file
            if(fileDescriptor == null && ApkExpansionHelper.isObbMounted()){
                try {
                    // The expansion entry is opened as a plain file, so start stays 0 and length
                    // covers the whole file.
                    File obbFile = new File(ApkExpansionHelper.mountPath(), "Sounds/" + filename);
                    obbStream = new FileInputStream(obbFile);
                    fileDescriptor = obbStream.getFD();
                    length = obbFile.length();
                } catch (FileNotFoundException e) {}
            }

            // A name found in neither place is dropped and the next one is tried; each consecutive
            // missing name adds one level of recursion.
            if(fileDescriptor == null){
                playNextSound();
                return;
            }

            // Maps app volume v to 1 - log(100 - v) / log(100): v = 0 gives 0, v = 50 gives about
            // 0.15, v = 90 gives 1 - log 10 / log 100 = 0.5, and v = 99 gives 1.
            float logVolume = (float)(1 - (Math.log(MAX_VOLUME - volumeLevel) / Math.log(MAX_VOLUME)));

            // Focus is requested as transient with ducking; if refused, this sound is dropped and
            // the rest of the queue waits until the next playSoundAndroid call.
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // The stream type is set before prepare, which is the only point at which
                // MediaPlayer applies it.
                mp.setDataSource(fileDescriptor, start, length);
                mp.setVolume(logVolume, logVolume);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.prepare();
                mp.start();
            }
        } catch (IOException | RuntimeException e) {
            Log.wtf(TAG, e);
        } finally {
            // Closing the descriptors here does not stop playback, because the player keeps its
            // own reference once setDataSource has returned.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) { }
            }
            if (obbStream != null) {
                try {
                    obbStream.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * True when any app plays on the music stream, including this class's own sound effects, not
     * only RedrockPlayService.
     */
    public boolean isMusicPlaying(){
        return audioManager.isMusicActive();
    }

    /**
     * Returns one map per artist, sorted by artist, where "id" holds the artist key that
     * getAlbumsForArtist and setArtist take and "name" the display name; null when the query fails
     * or finds nothing.
     */
    public HashMap<String, String>[] getArtists(){
        String[] projection = new String[] {
                MediaStore.Audio.Artists.ARTIST_KEY,
                MediaStore.Audio.Artists.ARTIST
        };
        Cursor c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, "artist");
        if(c == null)
            return null;
        if(c.getCount() < 1){
            c.close();
            return null;
        }
        c.moveToFirst();
        // The array is sized from getCount, and the do-while fills exactly that many slots
        // starting from the first row.
        HashMap<String, String>[] returnedArray = new HashMap[c.getCount()];
        int index = 0;
        do{
            HashMap<String, String> entry = new HashMap<>();
            String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            entry.put("id", c.getString(c.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY)));
            entry.put("name", artistName);
            returnedArray[index++] = entry;
        }while (c.moveToNext());
        c.close();
        return returnedArray;
    }

    private ContentResolver getContentResolver(){
        return mContext.getContentResolver();
    }

    /**
     * Takes an artist key, resolves it to the artist's name, then lists that artist's albums
     * sorted by album as maps of "id" (the album key that setAlbum takes) and "name". Returns null
     * unless the key matches exactly one artist and at least one album.
     */
    public HashMap<String, String>[] getAlbumsForArtist(String artist){
        String[] projection = new String[] {
                MediaStore.Audio.Artists.ARTIST
        };
        Cursor c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Artists.ARTIST_KEY+"=?", new String[] {artist}, null);
        if(c == null)
            return null;
        if(c.getCount() != 1) {
            c.close();
            return null;
        }
        c.moveToFirst();
        String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        projection = new String[] {
                MediaStore.Audio.Albums.ALBUM_KEY,
                MediaStore.Audio.Albums.ALBUM
        };
        // Albums are matched on the resolved artist name; the first cursor stays open until both
        // are closed together below.
        Cursor albumCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,  projection,  MediaStore.Audio.Media.ARTIST+"=?", new String[] {artistName}, "album");
        if(albumCursor == null) {
            c.close();
            return null;
        }
        if(albumCursor.getCount() < 1){
            c.close();
            albumCursor.close();
            return null;
        }
        albumCursor.moveToFirst();
        HashMap<String, String>[] returnedArray = new HashMap[albumCursor.getCount()];
        int index = 0;
        do{
            HashMap<String, String> entry = new HashMap<>();
            String albumName = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));

            entry.put("id", albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY)));
            entry.put("name", albumName);
            returnedArray[index++] = entry;

        }while (albumCursor.moveToNext());
        c.close();
        albumCursor.close();
        return returnedArray;
    }

    /**
     * Returns one id/name map per playlist sorted by name; id is the numeric row id written as a
     * decimal string, which setPlaylist parses back with Long.valueOf.
     */
    public HashMap<String, String>[] getPlaylists(){
        String[] projection = new String[] {
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists._ID
        };
        Cursor c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, "name");
        if(c == null)
            return null;
        if(c.getCount() < 1){
            c.close();
            return null;
        }
        c.moveToFirst();
        HashMap<String, String>[] returnedArray = new HashMap[c.getCount()];
        int index = 0;
        do{
            HashMap<String, String> entry = new HashMap<>();
            String playlistName = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            entry.put("id", String.valueOf(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID))));
            entry.put("name", playlistName);
            returnedArray[index++] = entry;
        }while (c.moveToNext());
        c.close();
        return returnedArray;
    }

    /**
     * Callable from any thread; the work is posted to the main looper so the queue and the player
     * are driven from one thread.
     */
    public void playSound(final String path, final int volumeApp,final boolean vibration) {
        Log.v(TAG, String.format("playSound(%s, %d, %b)", path, volumeApp, vibration));
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                playSoundAndroid(path, volumeApp, vibration);
            }
        });
    }

    /**
     * Pauses the service when any music is active; otherwise asks it to play the entry at
     * currentPlaying, wrapped into range, which is null for an empty queue.
     */
    public void startPauseMusic(){
        boolean musicIsPlaying = isMusicPlaying();
        Intent i = new Intent(mContext, RedrockPlayService.class);
        if(musicIsPlaying){
            i.setAction("redrockPlayService.pause");
        } else {
            i.setAction("redrockPlayService.play");
            i.putExtra("item", getMusicItemFromQueue(0));
        }
        mContext.startService(i);
    }

    public void stopMusic(){
        Intent i = new Intent(mContext, RedrockPlayService.class);
        i.setAction("redrockPlayService.stop");
        mContext.startService(i);
    }

    /**
     * The tempo is passed to the service unchanged as the "value" extra.
     */
    public void changeTempo(int tempo){
        Intent i = new Intent(mContext, RedrockPlayService.class);
        i.setAction("redrockPlayService.speed");
        i.putExtra("value", tempo);
        mContext.startService(i);
    }

    /**
     * The queue is cleared first, so a failed or empty query leaves it empty and sends no stop.
     * Otherwise the tracks of the artist key are queued in title order, optionally shuffled, and
     * the service is told to stop.
     */
    public void setArtist(String artistID, boolean shuffle){
        playingQueue.clear();
        String[] projection = {
                MediaStore.Audio.Media.DATA
        };
        Cursor c;
        c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.ARTIST_KEY+"=?", new String[]{artistID}, MediaStore.Audio.Media.TITLE);
        if (c == null) {
            return;
        }
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        do {
            String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            playingQueue.add(path);
        } while (c.moveToNext());
        long seed = System.nanoTime();
        if(shuffle){
            Collections.shuffle(playingQueue, new Random(seed));
        }
        resetMusicPlayer();
        c.close();
    }

    /**
     * Same flow as setArtist, filtered by the album key from getAlbumsForArtist.
     */
    public void setAlbum(String albumID, boolean shuffle){
        playingQueue.clear();
        String[] projection = {
                MediaStore.Audio.Media.DATA
        };
        Cursor c;
        c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.ALBUM_KEY +"=?", new String[] {albumID}, MediaStore.Audio.Media.TITLE);
        if(c == null) {
            return;
        }
        if(!c.moveToFirst()){
            c.close();
            return;
        }
        do {
            String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            playingQueue.add(path);
        } while (c.moveToNext());
        long seed = System.nanoTime();
        if(shuffle){
            Collections.shuffle(playingQueue, new Random(seed));
        }
        resetMusicPlayer();
        c.close();
    }

    /**
     * Members come in play order unless shuffled. An id that isn't a number makes Long.valueOf
     * throw inside the try, so c stays null and the method returns with the queue empty.
     */
    public void setPlaylist(String playlistID, boolean shuffle){
        playingQueue.clear();
        String[] projection = {
                MediaStore.Audio.Playlists.Members.DATA
        };
        Cursor c = null;
        try{
            c = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistID)), projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        }catch (Exception e){
            Log.w(TAG, e);
        }
        if(c == null)
            return;
        if(!c.moveToFirst()){
            c.close();
            return;
        }
        do {
            String path = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
            playingQueue.add(path);
        } while (c.moveToNext());
        long seed = System.nanoTime();
        if(shuffle){
            Collections.shuffle(playingQueue, new Random(seed));
        }
        resetMusicPlayer();
        c.close();
    }

    /**
     * Queues every track in the device library in random order, with no filter and no sort.
     */
    public void setShuffleAll(){
        playingQueue.clear();
        String[] projection = {
                MediaStore.Audio.Media.DATA
        };
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if(c == null)
            return;

        if(!c.moveToFirst()){
            c.close();
            return;
        }
        do {
            String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            playingQueue.add(path);
        } while (c.moveToNext());
        long seed = System.nanoTime();
        Collections.shuffle(playingQueue, new Random(seed));
        resetMusicPlayer();
        c.close();
    }

    /**
     * Only sends a stop action to the service; playingQueue and currentPlaying are left as they
     * are.
     */
    protected void resetMusicPlayer(){
        Intent i = new Intent(mContext, RedrockPlayService.class);
        i.setAction("redrockPlayService.stop");
        mContext.startService(i);
    }

    /**
     * Looks up the current queue path in MediaStore and returns ARTIST_NAME and SONG_NAME, plus
     * SONG_ART when the album row has an art path; an index past the queue or an unknown path
     * gives an empty map.
     */
    public HashMap<String, String> getPlayingInfo(){
        HashMap<String, String> map = new HashMap<>();

        if(currentPlaying >= playingQueue.size())
            return map;
        String path = playingQueue.get(currentPlaying);

        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_KEY
        };
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DATA+"=?", new String[] {path}, null);
        if(c == null)
            return map;
        if(!c.moveToFirst()){
            c.close();
            return map;
        }
        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        map.put("ARTIST_NAME", c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        map.put("SONG_NAME", title);
        String id = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));

        // The album key links the track to its album row, where the cover path is read.
        if(id != null){
            String[] sProjection = {
                    MediaStore.Audio.Albums.ALBUM_ART
            };
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    sProjection,
                    MediaStore.Audio.Albums.ALBUM_KEY + "=?",
                    new String[] {id},
                    null);
            if(cursor != null){
                if(cursor.moveToNext()){
                    String album_art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    map.put("SONG_ART", album_art);
                }

                cursor.close();
            }
        }

        c.close();
        return map;
    }

    /**
     * Caches artist, album and track only on metachanged; the other two actions just notify native
     * code through musicChanged. Any exception goes to RemoteLog instead of escaping.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String cmd = intent.getStringExtra("command");
                Log.d("mIntentReceiver.onRecei", action + " / " + cmd);

                if (action.equalsIgnoreCase("com.android.music.metachanged"))
                {
                    playerArtist = intent.getStringExtra("artist");
                    playerAlbum = intent.getStringExtra("album");
                    playerSong = intent.getStringExtra("track");
                }

                Log.d("Music",playerArtist+":"+playerAlbum+":"+playerSong);
                BackendForNativeCode.execNativeMethod(new Runnable() {

                    @Override
                    public void run() {
                        musicChanged();
                    }
                });
            }catch (Exception e) {
                RemoteLog.logException(e);
            }
        }
    };

    /**
     * Reads the player_info parcel and ignores a broadcast without one. States 1 to 3 notify
     * native code, and state 4 advances the queue and sends the next song to the service.
     */
    private final BroadcastReceiver musicStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerInfo playerInfo = intent.getParcelableExtra("player_info");
            if(playerInfo == null){
                return;
            }

            final int state = playerInfo.getPlayerState();
            BackendForNativeCode.execNativeMethod(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                            musicChanged();
                            break;
                        case 4:
                            proceedToNextSong(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Last values from a metachanged broadcast; null until one arrives.
     */
    private String playerArtist;
    private String playerSong;
    private String playerAlbum;

    /**
     * With getFromCustomPlayer the broadcast-cached artist is returned; otherwise it comes from
     * MediaStore for the current queue entry, and any failure in that lookup yields null.
     */
    public String getCurrentArtist(boolean getFromCustomPlayer){
        if(getFromCustomPlayer){
            return playerArtist;
        }
        try{
            return getPlayingInfo().get("ARTIST_NAME");}
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Same choice as getCurrentArtist, for the track title.
     */
    public String getCurrentSong(boolean getFromCustomPlayer){
        if(getFromCustomPlayer){
            return playerSong;
        }
        try{
            return getPlayingInfo().get("SONG_NAME");
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Moves currentPlaying forward even when startPlayer is false, in which case the index changes
     * without the service being told.
     */
    public void proceedToNextSong(boolean startPlayer){
        String path = getMusicItemFromQueue(1);
        Intent nextSongIntent = new Intent(mContext, RedrockPlayService.class);
        nextSongIntent.setAction("redrockPlayService.next");
        if(path != null)
            nextSongIntent.putExtra("item", path);
        if(startPlayer)
            mContext.startService(nextSongIntent);
    }

    /**
     * Shifts currentPlaying by forward and wraps it: with 3 entries, 2 + 1 becomes 0 and 0 - 1
     * becomes 2. An empty queue leaves the index at 0 and returns null; forward 0 just returns the
     * current entry.
     */
    private String getMusicItemFromQueue(int forward){
        currentPlaying += forward;
        if(currentPlaying >= playingQueue.size())
            currentPlaying = 0;

        if(currentPlaying < 0){
            if(playingQueue.isEmpty()){
                currentPlaying = 0;
            }else{
                currentPlaying = playingQueue.size() - 1;
            }
        }

        return currentPlaying < playingQueue.size() ? playingQueue.get(currentPlaying) : null;
    }

    /**
     * Mirror of proceedToNextSong with the prev action; from index 0 it wraps to the last entry.
     */
    public void proceedToPreviousSong(boolean startPlayer){
        String path = getMusicItemFromQueue(-1);
        Intent nextSongIntent = new Intent(mContext, RedrockPlayService.class);
        nextSongIntent.setAction("redrockPlayService.prev");
        if(path != null)
            nextSongIntent.putExtra("item", path);
        if(startPlayer)
            mContext.startService(nextSongIntent);
    }

    /**
     * Finds the cover for the album and artist named in the last metachanged broadcast; null when
     * either is unknown or no album row matches.
     */
    public String getCurrentPathFromMusicPlayer(){
        if(playerArtist == null || playerAlbum == null) {
            return null;
        }
        String[] sProjection = {
                MediaStore.Audio.Albums.ALBUM_ART
        };
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                sProjection,
                MediaStore.Audio.Albums.ALBUM + "=? AND " + MediaStore.Audio.Albums.ARTIST + "=?",
                new String[] {playerAlbum, playerArtist},
                null);
        if(cursor == null) {
            return null;
        }

        String pathCover = null;
        if(cursor.moveToNext())
            pathCover = (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));

        cursor.close();

        return pathCover;
    }

    /**
     * Returns the cover scaled to imageWidth by imageHeight as raw pixels, taking the path from
     * the broadcast-cached album or from the queue entry's album art. Null when there is no cover
     * path or the file can't be read.
     */
    public byte[] getCurrentAlbumImage(boolean getFromCustomPlayer, int imageWidth, int imageHeight){
        String pathCover;

        if(getFromCustomPlayer) {
            pathCover = getCurrentPathFromMusicPlayer();
        } else {
            try {
                pathCover = getPlayingInfo().get("SONG_ART");
                if(pathCover == null){
                    Log.d("sounds android", "null return");
                    return null;
                }
            }
            catch(Exception e) {
                Log.d("sounds android", "null return");
                return null;
            }
        }

        if (pathCover != null) {
            FileInputStream fileIS;

            try {
                fileIS = new FileInputStream(pathCover);

                Bitmap bitmap = BitmapFactory.decodeStream(fileIS);
                fileIS.close();
                // A cover that can't be decoded reads as no cover.
                if (bitmap == null) {
                    Log.d("sounds android", "null return");
                    return null;
                }
                Bitmap img = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);

                // Sized at four bytes per pixel, so a 64 by 64 image gives 16384 bytes, copied in
                // the bitmap's own pixel layout with no header.
                ByteBuffer buf = ByteBuffer.allocate(img.getWidth() * img.getHeight() * 4);
                img.copyPixelsToBuffer(buf);

                byte[] pixels = buf.array();

                Log.d("sounds android", "image return");

                return pixels;
            } catch (IOException e) {

            }

        }

        Log.d("sounds android", "null return");
        return null;
    }

    /**
     * Starts the voice-data check, whose answer comes back through onActivityResult with
     * TTS_SUPPORT_REQUEST_CODE. If no activity handles it, the exception is dropped and speech
     * stays unavailable.
     */
    public void requestTtsIsSupported(Activity activity) {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        try {
            activity.startActivityForResult(checkIntent, TTS_SUPPORT_REQUEST_CODE);
        } catch (Exception e){

        }

        restoreTtsIfStopped = false;
    }

    /**
     * Builds a new engine only when the check passed, shutting down any earlier one first; it
     * becomes usable only after onInit accepts the locale. Returns true for the check's request
     * code whatever the result, so the caller knows the result was handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity)
    {
        if (requestCode == TTS_SUPPORT_REQUEST_CODE && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            if (mTts != null)
                mTts.shutdown();

            mTts = new TextToSpeech(activity.getApplicationContext(), this);

            mTts.setOnUtteranceProgressListener(utteranceProgressListener);
        }

        return requestCode == TTS_SUPPORT_REQUEST_CODE;
    }

    public boolean needToRestoreTTS()
    {
        return restoreTtsIfStopped;
    }

    /**
     * Shuts down speech and, only if an engine existed, marks it for restoring through
     * needToRestoreTTS.
     */
    public void clearResources(){
        if(mTts != null){
            mTts.shutdown();
            mTts = null;
            restoreTtsIfStopped = true;
        }
    }

    /**
     * Each end of an utterance, whether done, stopped or failed, gives back the focus taken in
     * playGeneratedString.
     */
    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener()
    {
        @Override
        public void onDone(String utteranceId) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onError(String utteranceId) {
            Log.e(TAG, "TTS engine error: "  + utteranceId);
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Log.e(TAG, "TTS engine error: "  + utteranceId + ". code " + errorCode);
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    };

    /**
     * Builds the locale from the native tag: "pt-BR" gives language pt and country BR, and "en"
     * gives en with country US. A tag with no parts or a failed init shuts the engine down and
     * leaves mTts null.
     */
    @Override
    public void onInit(int status) {
        String[] languageCode = getCurrentLocaleString().split("-");
        final Locale deviceLang;
        if (0 < languageCode.length) {
            String language = languageCode[0];
            String country = "US";
            if (1 < languageCode.length) {
                country = languageCode[1];
            }
            deviceLang = new Locale(language, country);
        } else {
            deviceLang = null;
        }

        if(deviceLang == null || status == TextToSpeech.ERROR) {
            if (mTts != null) {
                mTts.shutdown();
            }
            mTts = null;
        }

        if(mTts == null)
            return;

        int result = mTts.isLanguageAvailable(deviceLang);

        // Only these two results keep the engine; any other result shuts it down, after which
        // canPlayGeneratedString reports false.
        if(result == TextToSpeech.LANG_AVAILABLE ||
                result == TextToSpeech.LANG_COUNTRY_AVAILABLE ) {
            try{
                mTts.setLanguage(deviceLang);
            } catch (Exception e){
                mTts.shutdown();
                mTts = null;
            }

        } else {
            mTts.shutdown();
            mTts = null;
        }
    }

    public boolean canPlayGeneratedString() {
        return mTts != null;
    }

    /**
     * delay is in seconds: 3 posts the speech 3000 ms later on the main looper, while 0 speaks at
     * once on the calling thread.
     */
    public void playGeneratedString(final String text, int delay)
    {
        Runnable runnable = new Runnable() {
            public void run() {
                playGeneratedString(text);
            }
        };
        if(delay != 0)
            new Handler(Looper.getMainLooper()).postDelayed(runnable, delay * 1000);
        else
            runnable.run();
    }

    /**
     * Does nothing without an engine. QUEUE_FLUSH drops any utterance still pending, and focus is
     * requested without checking the result; utteranceProgressListener gives it back when speech
     * ends.
     */
    public void playGeneratedString(final String text)
    {
        if(mTts != null) {
            try {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                mTts.speak(text, TextToSpeech.QUEUE_FLUSH, TTS_PARAMS);
            }catch (Exception e){
                RemoteLog.logException(e);
            }
        }
    }


    /**
     * Asks for READ_EXTERNAL_STORAGE only when it isn't granted yet; when it already is, only the
     * flag is set.
     */
    public static void requestSoundPermitions(Activity thisActivity){
        if(ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Interstitials are held back before the permission dialog is shown, until the answer
            // arrives through onRequestPermissionsResult.
            RunningApp.getApplication().getRAdvert().inhibitAllInterstitial(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ActivityCompat.requestPermissions(thisActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_AUDIO);
        } else {
            hasAudioPermitions = true;
        }
    }

    /**
     * Handles only PERMISSIONS_REQUEST_AUDIO and returns true for it; the flag follows the first
     * result alone, and interstitials are allowed again whether access was granted or not.
     */
    public static  boolean onRequestPermissionsResult(Activity thisActivity, int requestCode, String[] permissions, int[] results){
        switch(requestCode){
            case PERMISSIONS_REQUEST_AUDIO:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED ) {

                    hasAudioPermitions = true;

                } else {

                    hasAudioPermitions = false;
                }
                RunningApp.getApplication().getRAdvert().inhibitAllInterstitial(false);

                return true;
        }
        return false;
    }

    /**
     * The retriever gives the duration in milliseconds as a string, returned here in seconds:
     * "2500" becomes 2.5.
     */
    public static float getSoundDuration(final String uriString){
        Uri.parse(uriString);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(uriString);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return Integer.parseInt(durationStr) / 1000f;
    }

    /**
     * Reads the flag set by requestSoundPermitions and onRequestPermissionsResult.
     */
    private static boolean hasAudioPermitions(){
        return hasAudioPermitions;
    }
}
