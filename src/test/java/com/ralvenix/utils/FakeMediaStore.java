/*
 * Serves a fixed audio library from an in-memory SQLite database as a content provider under the
 * authority media, for tests of code that reads the device's MediaStore. install registers the
 * provider, whose onCreate builds the schema, and only then fills the rows. query maps each URI to
 * a table or view by its last path segment, and filters playlist members by the id in the path.
 * Writes are accepted and ignored.
 */
package com.ralvenix.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's MediaStore for tests: the audio tables SoundsAndroid reads, in SQLite, answering
 * content://media/external/audio/{media,artists,albums,playlists,playlists/<id>/members}.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created with a null path, so the database lives in memory and is gone with the provider.
     */
    private SQLiteDatabase db;

    /** Registers the provider with a small library: two artists, three albums, two playlists. */
    public static FakeMediaStore install(String albumArt) {
        // Registering the provider calls onCreate, which creates db and its tables before the
        // inserts below.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        store.db.execSQL("INSERT INTO media VALUES (1, '/music/beta.mp3', 'Beta', 'Abba', 'abba', 'arrival')");
        store.db.execSQL("INSERT INTO media VALUES (2, '/music/alpha.mp3', 'Alpha', 'Abba', 'abba', 'arrival')");
        store.db.execSQL("INSERT INTO media VALUES (3, '/music/gamma.mp3', 'Gamma', 'Abba', 'abba', 'gold')");
        store.db.execSQL("INSERT INTO media VALUES (4, '/music/delta.mp3', 'Delta', 'Queen', 'queen', 'jazz')");
        // Album art is bound as an argument, so the caller's path (or null) is stored as given.
        store.db.execSQL("INSERT INTO albums VALUES ('arrival', 'Arrival', 'Abba', ?)", new Object[] {albumArt});
        store.db.execSQL("INSERT INTO albums VALUES ('gold', 'Gold', 'Abba', NULL)");
        store.db.execSQL("INSERT INTO albums VALUES ('jazz', 'Jazz', 'Queen', NULL)");
        store.db.execSQL("INSERT INTO playlists VALUES (7, 'Run'), (8, 'Cool down')");
        // Playlist 7 plays delta first (play_order 1) then beta; playlist 8 has no members.
        store.db.execSQL("INSERT INTO members VALUES (7, '/music/delta.mp3', 1), (7, '/music/beta.mp3', 2)");
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER, _data TEXT, title TEXT, artist TEXT, artist_key TEXT, album_key TEXT)");
        // A view over media, so the artists are exactly the distinct artist_key values: abba and
        // queen.
        db.execSQL("CREATE VIEW artists AS SELECT DISTINCT artist_key, artist FROM media");
        db.execSQL("CREATE TABLE albums (album_key TEXT, album TEXT, artist TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, _data TEXT, play_order INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("members".equals(uri.getLastPathSegment())) {
            return db.query("members", projection, "playlist_id=?", new String[] {path.get(3)}, null, null, sortOrder);
        }
        // The last segment names the table or view: media, artists, albums or playlists. Any other
        // name makes SQLite throw for an unknown table.
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
