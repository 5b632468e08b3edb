/*
 * Exposes a local SQLite database of eight tables through the Android ContentProvider interface.
 * Each CRUD method runs the incoming URI through the static uriMatcher to get one table name,
 * makes the matching SQLiteDatabase call on the shared helper's database, and then calls
 * notifyChange so observing cursors can requery. The nested DatabaseHelper builds the tables from
 * the QuameVio create statements on first open and seeds them by running three raw resource files
 * line by line. On a version change it drops tables and rebuilds them. onCreate must run before
 * any other method, because it creates the helper that every method uses.
 */
package com.quamevio.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.quamevio.access.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class RMRProvider extends ContentProvider {

	/**
	 * File name of the SQLite database that DatabaseHelper opens through SQLiteOpenHelper.
	 */
	public static final String DATABASE_NAME = "quamevio.db";

	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on an existing database, which
	 * drops tables and rebuilds and reseeds them.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Match codes returned by uriMatcher. Each code stands for one table in the switch of every
	 * CRUD method and of getType, so a new table needs a code here, a URI below and a case in each
	 * switch.
	 */
	private static final int USERS = 1;
	private static final int MIXES = 2;
	private static final int DJS = 3;
	private static final int TRACKS = 4;
	private static final int COMMENTS = 5;
	private static final int MIX_LOGS = 6;
	private static final int MIX_TAGS = 7;
	private static final int MIX_DOWNLOADS = 8;

	private static final UriMatcher uriMatcher;
	static{
		// Only the bare table path under this authority matches. A URI with an appended row id,
		// such as the one insert returns, gets NO_MATCH and reaches the default branch that
		// throws.
		uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "users", USERS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "mixes", MIXES );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "djs", DJS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "tracks", TRACKS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "comments", COMMENTS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "mix_logs", MIX_LOGS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "mix_tags", MIX_TAGS );
		uriMatcher.addURI( "com.quamevio.sdk.provider.RMRProvider", "mix_downloads", MIX_DOWNLOADS );
	}

	/**
	 * Column-name maps, one per table; every entry maps a column name to that same name.
	 */
	private static final HashMap<String, String> sUsersProjectionMap;
	private static final HashMap<String, String> sMixesProjectionMap;
	private static final HashMap<String, String> sDjsProjectionMap;
	private static final HashMap<String, String> sTracksProjectionMap;
	private static final HashMap<String, String> sCommentsProjectionMap;
	private static final HashMap<String, String> sMixLogsProjectionMap;
	private static final HashMap<String, String> sMixTagsProjectionMap;
	private static final HashMap<String, String> sMixDownloadProjectionMap;
	static{
		//users
		sUsersProjectionMap = new HashMap<String, String>();
		sUsersProjectionMap.put( "_id", "_id" );
		sUsersProjectionMap.put( "user_id", "user_id" );
		sUsersProjectionMap.put( "username", "username" );
		sUsersProjectionMap.put( "first_name", "first_name" );
		sUsersProjectionMap.put( "last_name", "last_name" );
		sUsersProjectionMap.put( "email", "email" );
		sUsersProjectionMap.put( "register_date", "register_date" );
		sUsersProjectionMap.put( "last_visit_date", "last_visit_date" );
		sUsersProjectionMap.put( "subscription_id", "subscription_id" );
		sUsersProjectionMap.put( "expire_date", "expire_date" );
		sUsersProjectionMap.put( "sub_months", "sub_months" );
		sUsersProjectionMap.put( "start_date", "start_date" );
		sUsersProjectionMap.put( "subscription_downloads", "subscription_downloads" );
		sUsersProjectionMap.put( "is_logged_in", "is_logged_in" );

		//mixes
		sMixesProjectionMap = new HashMap<String, String>();
		sMixesProjectionMap.put( "_id", "_id" );
		sMixesProjectionMap.put( "mix_id", "mix_id" );
		sMixesProjectionMap.put( "mix_title", "mix_title" );
		sMixesProjectionMap.put( "mix_file", "mix_file" );
		sMixesProjectionMap.put( "mix_stream_file", "mix_stream_file" );
		sMixesProjectionMap.put( "mix_art", "mix_art" );
		sMixesProjectionMap.put( "mix_genres", "mix_genres" );
		sMixesProjectionMap.put( "mix_dj_id", "mix_dj_id" );
		sMixesProjectionMap.put( "mix_bpm", "mix_bpm" );
		sMixesProjectionMap.put( "mix_bpm_class", "mix_bpm_class" );
		sMixesProjectionMap.put( "mix_length", "mix_length" );
		sMixesProjectionMap.put( "technical_mix_length", "technical_mix_length" );
		sMixesProjectionMap.put( "mix_description", "mix_description" );
		sMixesProjectionMap.put( "explicitlyrics", "explicitlyrics" );
		sMixesProjectionMap.put( "mix_downloads", "mix_downloads" );
		sMixesProjectionMap.put( "mix_rating", "mix_rating" );
		sMixesProjectionMap.put( "number_votes", "number_votes" );

		//djs
		sDjsProjectionMap = new HashMap<String, String>();
		sDjsProjectionMap.put( "_id", "_id" );
		sDjsProjectionMap.put( "dj_id", "dj_id" );
		sDjsProjectionMap.put( "dj_name", "dj_name" );
		sDjsProjectionMap.put( "dj_bio", "dj_bio" );
		sDjsProjectionMap.put( "dj_image", "dj_image" );
		sDjsProjectionMap.put( "dj_twitter", "dj_twitter" );
		sDjsProjectionMap.put( "dj_facebook", "dj_facebook" );

		//tracks
		sTracksProjectionMap = new HashMap<String, String>();
		sTracksProjectionMap.put( "_id", "_id" );
		sTracksProjectionMap.put( "mix_id", "mix_id" );
		sTracksProjectionMap.put( "track_number", "track_number" );
		sTracksProjectionMap.put( "track_title", "track_title" );
		sTracksProjectionMap.put( "trackartist", "trackartist" );
		sTracksProjectionMap.put( "track_start_time", "track_start_time" );

		//comments
		sCommentsProjectionMap = new HashMap<String, String>();
		sCommentsProjectionMap.put( "_id", "_id" );
		sCommentsProjectionMap.put( "comment_number", "comment_number" );
		sCommentsProjectionMap.put( "username", "username" );
		sCommentsProjectionMap.put( "user_id", "user_id" );
		sCommentsProjectionMap.put( "mix_id", "mix_id" );
		sCommentsProjectionMap.put( "comment_text", "comment_text" );
		sCommentsProjectionMap.put( "comment_date", "comment_date" );
		
		//mix logs
		sMixLogsProjectionMap = new HashMap<String, String>();
		sMixLogsProjectionMap.put( "_id", "_id" );
		sMixLogsProjectionMap.put( "mix_id", "mix_id" );
		sMixLogsProjectionMap.put( "start_position", "start_position" );
		sMixLogsProjectionMap.put( "skip_count", "skip_count" );
		sMixLogsProjectionMap.put( "play_type", "play_type" );
		sMixLogsProjectionMap.put( "play_date", "play_date" );
		sMixLogsProjectionMap.put( "end_position", "end_position" );
		
		//mix tags
		sMixTagsProjectionMap = new HashMap<String, String>();
		sMixTagsProjectionMap.put( "_id", "_id" );
		sMixTagsProjectionMap.put( "mix_id", "mix_id" );
		sMixTagsProjectionMap.put( "tag", "tag" );
		sMixTagsProjectionMap.put( "tag_type", "tag_type" ); 
		sMixTagsProjectionMap.put( "weight", "weight" );
		
		//mix download status
		sMixDownloadProjectionMap = new HashMap<String, String>();
		sMixDownloadProjectionMap.put("_id", "_id");
		sMixDownloadProjectionMap.put("download_id", "download_id");
		sMixDownloadProjectionMap.put("mix_id", "mix_id");
		sMixDownloadProjectionMap.put("progress", "progress");
		sMixDownloadProjectionMap.put("remaining_time", "remaining_time");
		sMixDownloadProjectionMap.put("bytes_downloaded", "bytes_downloaded");
		sMixDownloadProjectionMap.put("bytes_total", "bytes_total");
		
	}
	/**
	 * Created in onCreate and shared by all CRUD methods. SQLiteOpenHelper opens the file only on
	 * the first getReadableDatabase or getWritableDatabase call, and that is when the helper's
	 * onCreate or onUpgrade runs.
	 */
	private DatabaseHelper mRMRHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper and does no disk I/O; returning true reports that the provider
		// loaded.
		mRMRHelper = new DatabaseHelper( getContext() );
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder ) {
		// The builder gets only a table name from the URI; projection, selection and sort order
		// from the caller are passed through unchanged.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch( uriMatcher.match( uri ) ){
		case USERS:
			qb.setTables( "users" );
			break;
		case MIXES:
			qb.setTables( "mixes" );
			break;
		case DJS:
			qb.setTables( "djs" );
			break;
		case TRACKS:
			qb.setTables( "tracks" );
			break;
		case COMMENTS:
			qb.setTables( "comments" );
			break;
		case MIX_LOGS:
			qb.setTables( "mix_logs" );
			break;
		case MIX_TAGS:
			qb.setTables( "mix_tags" );
			break;
		case MIX_DOWNLOADS:
			qb.setTables( "mix_downloads" );
			break;
		default:
			// An unmatched URI fails here, before any database is opened.
			throw new IllegalArgumentException( "Unsupported URI: " + uri );
		}

		// The first call may still create or upgrade the database, which runs the table creation
		// and the seeding below.
		SQLiteDatabase db = mRMRHelper.getReadableDatabase();
		// Group-by and having are always null. A null projection returns every column of the
		// table.
		Cursor c = qb.query( db, projection, selection, selectionArgs, null, null, sortOrder );
		// AbstractCursor registers this observer for descendants as well, so the row URI that
		// insert notifies, and the table URI that update and delete notify, both reach this
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public String getType( Uri uri ) {
		String type;
		switch( uriMatcher.match( uri ) ){
		case USERS:
			type = "vnd.android.cursor.dir/vnd.quamevio.users";
			break;
		case MIXES:
			type = "vnd.android.cursor.dir/vnd.quamevio.mixes";
			break;
		case DJS:
			type = "vnd.android.cursor.dir/vnd.quamevio.djs";
			break;
		case TRACKS:
			type = "vnd.android.cursor.dir/vnd.quamevio.tracks";
			break;
		case COMMENTS:
			type = "vnd.android.cursor.dir/vnd.quamevio.comments";
			break;
		case MIX_LOGS:
			type = "vnd.android.cursor.dir/vnd.quamevio.mix_logs";
			break;
		case MIX_TAGS:
			type = "vnd.android.cursor.dir/vnd.quamevio.mix_tags";
			break;
		case MIX_DOWNLOADS:
			type = "vnd.android.cursor.dir/vnd.quamevio.mix_downloads";
			break;
		default:
			throw new IllegalArgumentException( "Unsupported URI: " + uri );
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mRMRHelper.getWritableDatabase();

		// Validate the requested uri
		long rowId;
		ContentValues v;

		if( values != null ){
			// Copies the caller's values so nothing is changed in their object; null becomes an
			// empty set.
			v = new ContentValues(values);
		} else {
			v = new ContentValues();
		}

		switch( uriMatcher.match( uri ) ){
		case USERS:
			// The second argument is the null-column hack: when v is empty, SQLite cannot insert a
			// row with no columns, so this column is written as NULL instead. For example, insert
			// on the users URI with null values becomes an insert of user_id = NULL.
			rowId = db.insert( "users", "user_id", v );
			break;
		case MIXES:
			rowId = db.insert( "mixes", "mix_id", v );
			break;
		case DJS:
			rowId = db.insert( "djs", "dj_id", v );
			break;
		case TRACKS:
			rowId = db.insert( "tracks", "mix_id", v );
			break;
		case COMMENTS:
			rowId = db.insert( "comments", "mix_id", v );
			break;
		case MIX_LOGS:
			rowId = db.insert( "mix_logs", "mix_id", v );
			break;
		case MIX_TAGS:
			rowId = db.insert( "mix_tags", "mix_id", v );
			break;
		case MIX_DOWNLOADS:
			rowId = db.insert( "mix_downloads", "mix_id", v );
			break;
		default:
			throw new IllegalArgumentException( "Unsupported URI: " + uri );
		}

		// db.insert returns -1 on failure, so only a positive id counts as success. Row 7 in mixes
		// yields the table URI with "/7" appended, and that URI is both notified and returned.
		if( rowId > 0 ){
			Uri retUri = ContentUris.withAppendedId( uri, rowId );
			getContext().getContentResolver().notifyChange( retUri, null );
			return retUri;
		}

		// android.database.SQLException is unchecked, so a failed insert propagates to the caller
		// of the resolver.
		throw new SQLException( "Failed to insert row into " + uri );
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		SQLiteDatabase db = mRMRHelper.getWritableDatabase();
		int count;
		switch( uriMatcher.match( uri ) ){
		case USERS:
			// A null selection deletes every row of the table; the returned count is the number of
			// rows removed.
			count = db.delete( "users", selection, selectionArgs );
			break;
		case MIXES:
			count = db.delete( "mixes", selection, selectionArgs );
			break;
		case DJS:
			count = db.delete( "djs", selection, selectionArgs );
			break;
		case TRACKS:
			count = db.delete( "tracks", selection, selectionArgs );
			break;
		case COMMENTS:
			count = db.delete( "comments", selection, selectionArgs );
			break;
		case MIX_LOGS:
			count = db.delete( "mix_logs", selection, selectionArgs );
			break;
		case MIX_TAGS:
			count = db.delete( "mix_tags", selection, selectionArgs );
			break;
		case MIX_DOWNLOADS:
			count = db.delete( "mix_downloads", selection, selectionArgs );
			break;
		default:
			throw new IllegalArgumentException( "Unsupported URI: " + uri );
		}

		// The whole table URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange( uri, null );
		return count;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection,
			String[] selectionArgs ) {
		SQLiteDatabase db = mRMRHelper.getWritableDatabase();
		int count;
		switch( uriMatcher.match( uri ) ){
		case USERS:
			// Rows matching selection get the columns in values; count is the number of rows
			// changed.
			count = db.update( "users", values, selection, selectionArgs );
			break;
		case MIXES:
			count = db.update( "mixes", values, selection, selectionArgs  );
			break;
		case DJS:
			count = db.update( "djs", values, selection, selectionArgs  );
			break;
		case TRACKS:
			count = db.update( "tracks", values, selection, selectionArgs  );
			break;
		case COMMENTS:
			count = db.update( "comments", values, selection, selectionArgs  );
			break;
		case MIX_LOGS:
			count = db.update( "mix_logs", values, selection, selectionArgs  );
			break;
		case MIX_TAGS:
			count = db.update( "mix_tags", values, selection, selectionArgs  );
			break;
		case MIX_DOWNLOADS:
			count = db.update( "mix_downloads", values, selection, selectionArgs  );
			break;
		default:
			throw new IllegalArgumentException( "Unsupported URI: " + uri );
		}

		// As with delete, observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange( uri, null );
		return count;
	}

	/**
	 * Keeps the Context so onCreate can open the raw seed resources.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		private Context context;
		
		private DatabaseHelper( Context context ){
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
			this.context = context;
		}

	    /**
	     * Drops mixes, djs, tracks, comments, mix_tags and mix_downloads; IF EXISTS keeps a
	     * missing table from raising an error.
	     */
	    public void dropDatabase(SQLiteDatabase db) {
	        db.execSQL("DROP TABLE IF EXISTS mixes");
	        db.execSQL("DROP TABLE IF EXISTS djs");
	        db.execSQL("DROP TABLE IF EXISTS tracks");
	        db.execSQL("DROP TABLE IF EXISTS comments");
	        db.execSQL("DROP TABLE IF EXISTS mix_tags");
	        db.execSQL("DROP TABLE IF EXISTS mix_downloads");
	    }
	    
		/**
		 * Runs once, when the database file does not yet exist. Tables must be created before the
		 * seed files run, because those files execute statements against them.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// create tables
			db.execSQL( QuameVio.Users.getCreateQuery() );
			db.execSQL( QuameVio.Mixes.getCreateQuery() );
			db.execSQL( QuameVio.Djs.getCreateQuery() );
			db.execSQL( QuameVio.Tracks.getCreateQuery() );
			db.execSQL( QuameVio.Comments.getCreateQuery() );
			db.execSQL( QuameVio.MixLogs.getCreateQuery() );
			db.execSQL( QuameVio.MixTags.getCreateQuery() );
			db.execSQL( QuameVio.MixDownloads.getCreateQuery() );

			// The seed files run in order. An exception from any of them is logged and the
			// remaining files are skipped. Tables and rows already written stay, and because the
			// exception is swallowed, the helper still records the version, so seeding is not
			// tried again on the next open.
			try{
				executeSQLFromFile( context, R.raw.quamevio_db, db );
				executeSQLFromFile( context, R.raw.quamevio_dj_db, db );
				executeSQLFromFile( context, R.raw.quamevio_tags_db, db );
			}catch( Exception ioe ){
				Log.e( this.getClass().getSimpleName(), "Error reading quamevio_db: " + ioe.getMessage(), ioe );
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every version change takes this path: dropped tables lose their stored rows and get
			// the seed data again from onCreate.
			dropDatabase(db);
			onCreate(db);
		}

		// Executes each line of the raw resource as one SQL statement; returns the number executed.
		private int executeSQLFromFile( Context ctx, int resourceId, SQLiteDatabase db ) throws IOException, SQLException{
			// Counts the executed statements. Each line must hold one complete statement, because
			// a statement split over two lines would reach execSQL in parts.
			int i = 0;
			InputStream is = ctx.getResources().openRawResource( resourceId );
			BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
			String sql;
			while( br.ready() ){
				sql = br.readLine();
				db.execSQL( sql );
				i++;
			}
			// Closing the BufferedReader also closes the InputStreamReader and the raw resource
			// stream beneath it.
			br.close();
			return i;
		}
	}
}
