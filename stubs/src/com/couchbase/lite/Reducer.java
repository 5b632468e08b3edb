// Stands in for Couchbase Lite 1.x's Reducer (not usable here, see README).
package com.couchbase.lite;

import java.util.List;

public interface Reducer {
    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
