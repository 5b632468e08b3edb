/*
 * Keeps the version code seen at the last launch in a private preferences file of the running
 * application, so that a launch can be classed as a fresh install, an update or a plain start.
 */
package com.ralvenix.common.running.applifecycle

import android.content.Context
import android.content.SharedPreferences

import com.ralvenix.common.running.RunningApp

class AppHistoryRepository {

    fun updateLastVersionCode(code: Int): Boolean {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs().edit().putInt(KEY_LAST_VERSION_CODE, code).commit()
    }

    fun lastVersionCode(): Int? {
        val prefs = prefs()
        // The contains check lets a first run return null instead of the -1 default.
        if (prefs.contains(KEY_LAST_VERSION_CODE)) {
            return prefs.getInt(KEY_LAST_VERSION_CODE, -1)
        }
        return null
    }

    private fun prefs(): SharedPreferences {
        return RunningApp
            .getApplication()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private companion object {
        const val PREFS_NAME = "app_history.prefs"
        const val KEY_LAST_VERSION_CODE = "key_last_version_code"
    }
}
