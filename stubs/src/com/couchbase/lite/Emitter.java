// Stands in for Couchbase Lite 1.x's Emitter (not usable here, see README).
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
