// Stands in for Couchbase Lite 1.x's QueryRow (not usable here, see README): one key and value of a view.
package com.couchbase.lite;

public class QueryRow {
    private final Database database;
    private final String sourceDocumentId;
    private final Object key;
    private final Object value;

    QueryRow(Database database, String sourceDocumentId, Object key, Object value) {
        this.database = database;
        this.sourceDocumentId = sourceDocumentId;
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** The document that emitted the row; null for a reduced row. */
    public Document getDocument() {
        return sourceDocumentId != null ? database.getDocument(sourceDocumentId) : null;
    }
}
