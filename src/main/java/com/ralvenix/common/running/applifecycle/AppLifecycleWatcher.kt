/*
 * Turns activity lifecycle events into APP_LIFE_CYCLE tracking events. It counts started
 * activities and treats the change from zero to one as entering the foreground and from one to
 * zero as leaving it. A flag carried from a stop into the next start silences these events while
 * an activity is recreated. The stored version code decides which kind of launch is logged.
 */
package com.ralvenix.common.running.applifecycle

import android.app.Activity

import com.ralvenix.data.AppConfiguration
import com.ralvenix.utils.TrackingSystems

class AppLifecycleWatcher(
    private val appHistoryRepository: AppHistoryRepository
) {

    /**
     * Counts activities that have started and not yet stopped; zero means none is in the
     * foreground.
     */
    private var activeActivityCount = 0

    /**
     * Set on every start and cleared once terminate is logged, so terminate is sent at most once
     * until another activity starts.
     */
    private var needToLogActivityDestroyed = false

    /**
     * Set when the last activity stops only to be recreated for a configuration change, such as
     * a new locale, so its stop, destroy, create and start are not logged as the app leaving and
     * launching again.
     */
    private var isChangingConfigurations = false

    fun onCreated(activity: Activity) {
        if (activeActivityCount == 0 && !isChangingConfigurations) {
            handleLaunch()
        }
    }

    fun onStarted() {
        activeActivityCount++
        needToLogActivityDestroyed = true
        if (activeActivityCount == 1 && !isChangingConfigurations) {
            logAppState(AppLifecycle.VALUE_APP_FOREGROUND_STATE)
        }
        isChangingConfigurations = false
    }

    fun onStopped(activity: Activity) {
        activeActivityCount--
        isChangingConfigurations = activity.isChangingConfigurations
        if (activeActivityCount == 0 && !isChangingConfigurations) {
            logAppState(AppLifecycle.VALUE_APP_BACKGROUND_STATE)
        }
    }

    fun onDestroyed() {
        // For example, with one activity going to the background, stop drops the count to 0 and
        // logs background, then destroy logs terminate. A later destroy while the count is still 0
        // logs nothing, because the flag was cleared.
        if (activeActivityCount == 0 && needToLogActivityDestroyed && !isChangingConfigurations) {
            logAppState(AppLifecycle.VALUE_APP_TERMINATE)
            needToLogActivityDestroyed = false
        }
    }

    private fun handleLaunch() {
        val lastVersionCode = appHistoryRepository.lastVersionCode()
        val currentVersionCode = AppConfiguration.getVersionCode()
        // With 41 stored and 42 current, 42 is stored and an update is logged, and the next launch
        // finds 42 and logs a plain launch. The new code is stored before logging.
        if (lastVersionCode == null || lastVersionCode != currentVersionCode) {
            appHistoryRepository.updateLastVersionCode(currentVersionCode)
            if (lastVersionCode == null) {
                logAppState(AppLifecycle.VALUE_APP_LAUNCH_INSTALL)
            } else {
                logAppState(AppLifecycle.VALUE_APP_LAUNCH_UPDATE)
            }
        } else {
            logAppState(AppLifecycle.VALUE_APP_LAUNCH)
        }
    }

    private fun logAppState(appState: String) {
        TrackingSystems.trackEvent(
            AppLifecycle.NAME,
            AppLifecycle.PARAM_APP_STATE,
            appState
        )
    }


    object AppLifecycle {
        const val NAME = "APP_LIFE_CYCLE"
        const val PARAM_APP_STATE = "APP_STATE"
        const val VALUE_APP_LAUNCH = "APP_LAUNCH"
        const val VALUE_APP_LAUNCH_UPDATE = "APP_LAUNCH_UPDATE"
        const val VALUE_APP_LAUNCH_INSTALL = "APP_LAUNCH_INSTALL"
        const val VALUE_APP_TERMINATE = "APP_TERMINATE"
        const val VALUE_APP_FOREGROUND_STATE = "APP_FOREGROUND_STATE"
        const val VALUE_APP_BACKGROUND_STATE = "APP_BACKGROUND_STATE"
    }
}
