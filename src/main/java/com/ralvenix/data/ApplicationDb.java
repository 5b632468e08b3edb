/*
 * Opens one local Couchbase Lite database lazily and keeps it in a static field. It can start
 * continuous pull and push replication between that database and a remote URL using a session
 * cookie, and later stop or delete it. createDatabase must run before startDbSyncing, or the
 * returned replication handle stays invalid.
 */
package com.ralvenix.data;

import android.content.Context;
import android.text.format.DateUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.utils.RemoteLog;

import java.io.IOException;
import java.net.URL;

public class ApplicationDb {

    private static final String TAG = "ApplicationDb";

    static final String DATABASE_NAME = "test";

    private static Database database;

    /**
     * Returns the existing instance when there is one. If opening fails, the error is logged
     * remotely, null is returned, and a later call tries again.
     */
    public static Database createDatabase(Context context) {
        if (database == null) {
            try {
                Manager manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
                if (Manager.isValidDatabaseName(DATABASE_NAME)) {
                    database = manager.getDatabase(DATABASE_NAME);
                }
            } catch (IOException | CouchbaseLiteException e) {
                RemoteLog.logException(e);
            }
        }

        return database;
    }

    static Database getCurrentDatabase() {
        return database;
    }

    /**
     * Always returns a handle, but its fields are set only when both replications were created
     * without an exception, so callers should check isValid().
     */
    public static DatabaseReplication startDbSyncing(URL remoteDbUrl,
                                                     String cookie_name, String session_id) {
        DatabaseReplication databaseReplication = new DatabaseReplication();
        Database db = getCurrentDatabase();
        if (db != null) {
            try {
                Replication pull = db.createPullReplication(remoteDbUrl);
                // The cookie lasts one day. Pull and push use the same cookie.
                pull.setCookie(cookie_name, session_id, "/", DateUtils.DAY_IN_MILLIS, true, true);
                pull.setContinuous(true);
                pull.start();
                // Logs only while the replication is active, which keeps idle and stopped
                // transitions out of the log.
                pull.addChangeListener(e -> {
                    Replication replication = e.getSource();
                    if(replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE)
                        Log.d(TAG, replication.toString());
                });

                Replication push = db.createPushReplication(remoteDbUrl);
                push.setCookie(cookie_name, session_id, "/", DateUtils.DAY_IN_MILLIS, true, true);
                push.setContinuous(true);
                push.start();
                push.addChangeListener(e -> {
                    Replication replication = e.getSource();
                    if(replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE)
                        Log.d(TAG, replication.toString());
                });

                databaseReplication.pull = pull;
                databaseReplication.push = push;
            } catch (Exception e) {
                RemoteLog.logException(TAG, e);
            }
        }
        return databaseReplication;
    }

    /**
     * Call only with a handle whose isValid() returns true, because both replications are stopped
     * without a null check. Clearing the fields afterwards makes the handle report invalid.
     */
    public static void stopDbSyncing(DatabaseReplication repl) {
        repl.pull.stop();
        repl.pull = null;
        repl.push.stop();
        repl.push = null;
    }

    public static class DatabaseReplication {
        Replication pull;
        Replication push;

        /**
         * True only after startDbSyncing has succeeded and before stopDbSyncing has been called.
         */
        public boolean isValid() {
            return (pull != null && push != null);
        }
    }

    public static void deleteDatabase() {
        try {
            // Closes the database before deleting it, then clears the static field so that
            // createDatabase opens a new instance.
            database.close();
            database.delete();
            database = null;
            // recreate couchbase
            CouchbaseDAO.initialize(RunningApp.getApplication());
        } catch (CouchbaseLiteException e) {
            RemoteLog.logException(TAG, e);
        }
    }

}
