// Stands in for Couchbase Lite 1.x's CouchbaseLiteException (not usable here, see README).
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }

    public CouchbaseLiteException(Throwable cause) {
        super(cause);
    }
}
