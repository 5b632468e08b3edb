// Stands in for Couchbase Lite 1.x's ManagerOptions (not usable here, see README): no options are read.
package com.couchbase.lite;

public class ManagerOptions {
}
