// Stands in for Couchbase Lite 1.x's UnsavedRevision (not usable here, see README): properties being written.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class UnsavedRevision {
    private Map<String, Object> userProperties = new HashMap<>();

    UnsavedRevision(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                userProperties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The properties without the _ keys; a copy the caller may change. */
    public Map<String, Object> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public void setUserProperties(Map<String, Object> userProperties) {
        this.userProperties = new HashMap<>(userProperties);
    }
}
