/*
 * Base for records kept as Couchbase Lite documents. It holds the keys every record shares (type,
 * custom channels, deleted flag, app id), the database handle and the document id. A subclass
 * fills its own fields in one of two constructors and adds its keys by overriding initProperties,
 * calling super first. save then finds or creates the document and runs initProperties inside a
 * document update. A record built from a database has a null id until its first save, which stores
 * the generated id so that later saves update the same document.
 */
package com.ralvenix.data;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.Map;

public class RCouchDataBase {

    static final String TYPE_PROPERTY = "type";
    static final String CHANNELS_PROPERTY = "customChannels";
    static final String DELETED_PROPERTY = "deletedByUser";
    static final String APPID_PROPERTY = "appId";

    /**
     * Set by each subclass's fresh-record constructor and read back from the stored type key.
     */
    @Deprecated
    protected String type;
    private String documentId;
    private final String appId;
    private final ArrayList<String> customChannels;

    boolean deletedByUser = false;

    protected final Database database;


    /**
     * Fresh record: documentId stays null, so the first save creates a new document.
     */
    public RCouchDataBase(Database database, String appId, ArrayList<String> customChannel) {
        this.database = database;
        this.appId = appId;
        this.customChannels = customChannel;
    }

    /**
     * Rebuilds a record from a stored document and keeps its id, so save updates that same
     * document.
     */
    public RCouchDataBase(Document document) {
        documentId = document.getId();
        this.database = document.getDatabase();

        type = Type.toString(document.getProperty(TYPE_PROPERTY));
        customChannels = Type.getObjectOfType(document.getProperty(CHANNELS_PROPERTY), new ArrayList<String>());
        deletedByUser = Type.getObjectOfType(document.getProperty(DELETED_PROPERTY), false);

        appId = Type.toString(document.getProperty(APPID_PROPERTY));
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Subclasses override this and must call super so that the shared keys are written as well.
     */
    protected void initProperties(Map<String, Object> properties) {

        properties.put(TYPE_PROPERTY, type);
        properties.put(CHANNELS_PROPERTY, customChannels);
        properties.put(DELETED_PROPERTY,deletedByUser);
        properties.put(APPID_PROPERTY, appId);
    }

    public boolean save() {

        Document document = null;
        // getExistingDocument returns null when no document has that id, and getDocument then
        // creates one under that id, so an id set through setDocumentId is honored.
        if (getDocumentId() != null) {
            document = database.getExistingDocument(getDocumentId());
            if (document == null) {
                document = database.getDocument(getDocumentId());
            }
        }

        // With no id yet, this creates a document with a generated id and remembers it for later
        // saves.
        if (document == null) {
            document = database.createDocument();
            documentId = document.getId();
        }


        try {
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    // Starting from the current user properties keeps any keys that initProperties
                    // does not write. Couchbase Lite may run this updater more than once if the
                    // save conflicts.
                    Map<String, Object> properties = newRevision.getUserProperties();

                    RCouchDataBase.this.initProperties(properties);

                    newRevision.setUserProperties(properties);

                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            // The exception is only printed; callers learn of the failure through the false
            // result.
            e.printStackTrace();

            return false;
        }


        return true;
    }


    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

}
