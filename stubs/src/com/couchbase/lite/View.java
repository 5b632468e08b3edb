// Stands in for Couchbase Lite 1.x's View (not usable here, see README): a map (and reduce) over every document.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class View {
    private final Database database;
    private Mapper mapper;
    private Reducer reducer;

    View(Database database) {
        this.database = database;
    }

    public boolean setMap(Mapper mapper, String version) {
        return setMapReduce(mapper, null, version);
    }

    public boolean setMapReduce(Mapper mapper, Reducer reducer, String version) {
        this.mapper = mapper;
        this.reducer = reducer;
        return true;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    Reducer getReducer() {
        return reducer;
    }

    /** Maps every stored document; rows come out in key order, then document id order. */
    List<QueryRow> mapAll() {
        final List<QueryRow> rows = new ArrayList<>();
        if (mapper == null) {
            return rows;
        }
        for (final String documentId : database.getDocumentIds()) {
            Map<String, Object> properties = database.getProperties(documentId);
            mapper.map(properties, new Emitter() {
                @Override
                public void emit(Object key, Object value) {
                    rows.add(new QueryRow(database, documentId, Json.copy(key), Json.copy(value)));
                }
            });
        }
        // The sort is stable, so equal keys stay in document id order.
        rows.sort((a, b) -> Collation.compare(a.getKey(), b.getKey()));
        return rows;
    }
}
