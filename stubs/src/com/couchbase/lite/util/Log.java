// Stands in for Couchbase Lite 1.x's util.Log (not usable here, see README): hands on to android.util.Log.
package com.couchbase.lite.util;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
