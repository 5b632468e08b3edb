// Stands in for Couchbase Lite 1.x's Context (not usable here, see README): where a Manager keeps its databases.
package com.couchbase.lite;

import java.io.File;

public interface Context {
    File getFilesDir();
}
