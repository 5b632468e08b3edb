// Stands in for Couchbase Lite 1.x's AndroidContext (not usable here, see README): the app's files dir.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;

import java.io.File;

public class AndroidContext implements Context {
    private final android.content.Context wrappedContext;

    public AndroidContext(android.content.Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }
}
