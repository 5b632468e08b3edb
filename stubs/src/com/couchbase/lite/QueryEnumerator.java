// Stands in for Couchbase Lite 1.x's QueryEnumerator (not usable here, see README): the rows of a query.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow>, Iterable<QueryRow> {
    private final List<QueryRow> rows;
    private int nextRow = 0;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    @Override
    public boolean hasNext() {
        return nextRow < rows.size();
    }

    @Override
    public QueryRow next() {
        return rows.get(nextRow++);
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return this;
    }
}
