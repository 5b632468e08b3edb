// Stands in for Couchbase Lite 1.x's Document (not usable here, see README): reads and updates one stored document.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class Document {
    private final Database database;
    private final String documentId;

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public String getId() {
        return documentId;
    }

    public Database getDatabase() {
        return database;
    }

    /** The stored properties, with _id and _rev; null while the document is not stored. */
    public Map<String, Object> getProperties() {
        return database.getProperties(documentId);
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = getProperties();
        return properties != null ? properties.get(key) : null;
    }

    /**
     * Hands the current properties to the updater and stores them as a new revision when it
     * returns true.
     */
    public void update(DocumentUpdater updater) throws CouchbaseLiteException {
        Map<String, Object> current = getProperties();
        if (current == null) {
            current = new HashMap<>();
        }
        UnsavedRevision revision = new UnsavedRevision(current);
        if (!updater.update(revision)) {
            return;
        }
        int generation = 0;
        Object rev = current.get("_rev");
        if (rev != null) {
            generation = Integer.parseInt(rev.toString().substring(0, rev.toString().indexOf('-')));
        }
        Map<String, Object> properties = new HashMap<>(revision.getUserProperties());
        properties.put("_id", documentId);
        properties.put("_rev", (generation + 1) + "-" + Integer.toHexString(properties.hashCode()));
        database.putProperties(documentId, properties);
    }

    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }
}
