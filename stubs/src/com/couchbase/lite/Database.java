// Stands in for Couchbase Lite 1.x's Database (not usable here, see README): documents kept as one JSON file each.
package com.couchbase.lite;

import com.couchbase.lite.replicator.Replication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Each document is held in memory and in one JSON file named by its URL-encoded id, and only its
 * latest properties are kept. Couchbase Lite instead keeps a revision tree for every document.
 */
public class Database {
    private static final String SUFFIX = ".json";

    private final File directory;
    /** Document id to its stored JSON, in id order. */
    private final TreeMap<String, String> documents = new TreeMap<>();
    private final Map<String, View> views = new HashMap<>();

    Database(File directory) throws CouchbaseLiteException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("Cannot create " + directory);
        }
        try {
            for (File file : directory.listFiles()) {
                String fileName = file.getName();
                if (fileName.endsWith(SUFFIX)) {
                    String id = URLDecoder.decode(fileName.substring(0, fileName.length() - SUFFIX.length()), "UTF-8");
                    documents.put(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    /** Returns the view of that name, creating it on first use. */
    public View getView(String viewName) {
        View view = views.get(viewName);
        if (view == null) {
            view = new View(this);
            views.put(viewName, view);
        }
        return view;
    }

    /** Returns null when no document has this id. */
    public Document getExistingDocument(String documentId) {
        return documents.containsKey(documentId) ? new Document(this, documentId) : null;
    }

    /** The document is stored at its first update. */
    public Document getDocument(String documentId) {
        return new Document(this, documentId);
    }

    public Document createDocument() {
        return new Document(this, UUID.randomUUID().toString());
    }

    public Replication createPullReplication(URL remote) {
        return new Replication(this, remote, true);
    }

    public Replication createPushReplication(URL remote) {
        return new Replication(this, remote, false);
    }

    /**
     * Closing here only forgets the views, so documents can still be read and written through this
     * object afterwards, unlike Couchbase Lite, where a closed Database can no longer be used.
     */
    public boolean close() {
        views.clear();
        return true;
    }

    /** Removes the database and its files; a later Manager.getDatabase opens it empty. */
    public void delete() throws CouchbaseLiteException {
        documents.clear();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (directory.exists() && !directory.delete()) {
            throw new CouchbaseLiteException("Cannot delete " + directory);
        }
    }

    /** A fresh copy of the stored properties, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> getProperties(String documentId) {
        String json = documents.get(documentId);
        return json != null ? (Map<String, Object>) Json.read(json) : null;
    }

    void putProperties(String documentId, Map<String, Object> properties) throws CouchbaseLiteException {
        String json = Json.write(properties);
        try {
            File file = new File(directory, URLEncoder.encode(documentId, "UTF-8") + SUFFIX);
            File temp = new File(directory, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
        documents.put(documentId, json);
    }

    Iterable<String> getDocumentIds() {
        return documents.keySet();
    }
}
