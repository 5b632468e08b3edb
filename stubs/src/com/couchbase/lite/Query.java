// Stands in for Couchbase Lite 1.x's Query (not usable here, see README): keys, ranges, order, limit, reduce, grouping.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    private final Database database;
    private final View view;
    private int limit = Integer.MAX_VALUE;
    private List<Object> keys;
    private boolean descending;
    private Object startKey;
    private Object endKey;
    private boolean inclusiveStart = true;
    private int groupLevel;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    public void setInclusiveStart(boolean inclusiveStart) {
        this.inclusiveStart = inclusiveStart;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    /**
     * Selects rows by keys or by the start and end keys (the start is the high end when
     * descending), reduces them when the view has a reducer, grouped by the first groupLevel
     * items of array keys, then applies the limit.
     */
    public QueryEnumerator run() throws CouchbaseLiteException {
        // Every run maps all stored documents again in this stub, unlike Couchbase Lite, which
        // keeps a persistent view index and updates it only for changed documents.
        List<QueryRow> all = view.mapAll();
        if (descending) {
            Collections.reverse(all);
        }
        List<QueryRow> rows = new ArrayList<>();
        if (keys != null) {
            for (Object key : keys) {
                for (QueryRow row : all) {
                    if (Collation.compare(row.getKey(), key) == 0) {
                        rows.add(row);
                    }
                }
            }
        } else {
            int direction = descending ? -1 : 1;
            for (QueryRow row : all) {
                if (startKey != null) {
                    int fromStart = Collation.compare(row.getKey(), startKey) * direction;
                    if (fromStart < 0 || (fromStart == 0 && !inclusiveStart)) {
                        continue;
                    }
                }
                if (endKey != null && Collation.compare(row.getKey(), endKey) * direction > 0) {
                    continue;
                }
                rows.add(row);
            }
        }

        if (view.getReducer() != null) {
            rows = reduce(rows);
        }
        if (rows.size() > limit) {
            rows = new ArrayList<>(rows.subList(0, limit));
        }
        return new QueryEnumerator(rows);
    }

    private List<QueryRow> reduce(List<QueryRow> rows) {
        List<QueryRow> reduced = new ArrayList<>();
        int start = 0;
        while (start < rows.size()) {
            Object groupKey = groupKey(rows.get(start).getKey());
            int end = start + 1;
            while (end < rows.size() && Collation.compare(groupKey(rows.get(end).getKey()), groupKey) == 0) {
                end++;
            }
            List<Object> groupKeys = new ArrayList<>();
            List<Object> groupValues = new ArrayList<>();
            for (QueryRow row : rows.subList(start, end)) {
                groupKeys.add(row.getKey());
                groupValues.add(row.getValue());
            }
            Object value = view.getReducer().reduce(groupKeys, groupValues, false);
            reduced.add(new QueryRow(database, null, groupKey, value));
            start = end;
        }
        return reduced;
    }

    private Object groupKey(Object key) {
        if (groupLevel == 0) {
            return null;
        }
        if (key instanceof List && ((List<?>) key).size() > groupLevel) {
            return new ArrayList<>(((List<?>) key).subList(0, groupLevel));
        }
        return key;
    }
}
