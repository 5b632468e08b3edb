// Stands in for Couchbase Lite 1.x's Mapper (not usable here, see README).
package com.couchbase.lite;

import java.util.Map;

public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
