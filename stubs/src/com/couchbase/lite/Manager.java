// Stands in for Couchbase Lite 1.x's Manager (not usable here, see README): opens databases kept as JSON files.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final Context context;

    public Manager(Context context, ManagerOptions options) throws IOException {
        this.context = context;
    }

    public static boolean isValidDatabaseName(String databaseName) {
        return databaseName.matches("^[a-z][a-z0-9_$()+\\-/]*$");
    }

    /**
     * Opens the database, creating it when it does not exist yet.
     */
    public Database getDatabase(String name) throws CouchbaseLiteException {
        if (!isValidDatabaseName(name)) {
            throw new CouchbaseLiteException("Invalid database name: " + name);
        }
        return new Database(new File(context.getFilesDir(), name + ".cblite2"));
    }
}
