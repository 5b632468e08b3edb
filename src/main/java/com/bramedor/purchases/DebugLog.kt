/*
 * Static wrappers over android.util.Log that Java can call as DebugLog.d and the like; e passes
 * its optional Throwable through, and it may stay null.
 */
package com.bramedor.purchases

import android.util.Log

/**
 * The purchase library's logging: logcat under the caller's tag.
 */
object DebugLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
