// Part of the Couchbase Lite 1.x stand-in (not usable here, see README): CouchDB key order.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * null < false < true < numbers < strings < arrays < objects; arrays and objects item by item.
 */
class Collation {

    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                // Strings are ordered here by String.compareTo, which compares UTF-16 code units,
                // so A sorts before a. Couchbase Lite's default Unicode collation of view keys
                // sorts a before A before b.
                return Integer.signum(a.toString().compareTo(b.toString()));
            case 5:
                return compareLists((List<?>) a, (List<?>) b);
            case 6:
                return compareMaps((Map<?, ?>) a, (Map<?, ?>) b);
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof List) {
            return 5;
        } else if (value instanceof Map) {
            return 6;
        }
        return 4;
    }

    private static int compareLists(List<?> a, List<?> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int result = compare(a.get(i), b.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<?, ?> a, Map<?, ?> b) {
        Iterator<? extends Map.Entry<?, ?>> itA = a.entrySet().iterator();
        Iterator<? extends Map.Entry<?, ?>> itB = b.entrySet().iterator();
        while (itA.hasNext() && itB.hasNext()) {
            Map.Entry<?, ?> entryA = itA.next();
            Map.Entry<?, ?> entryB = itB.next();
            int result = compare(String.valueOf(entryA.getKey()), String.valueOf(entryB.getKey()));
            if (result == 0) {
                result = compare(entryA.getValue(), entryB.getValue());
            }
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(a.size(), b.size());
    }
}
