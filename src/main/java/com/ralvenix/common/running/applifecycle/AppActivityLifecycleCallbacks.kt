/*
 * Adapts the platform activity lifecycle callbacks to AppLifecycleWatcher and forwards only
 * create, start, stop and destroy, while resume, pause and state saving do nothing. The stopped
 * activity is passed on so the watcher can check whether it is stopping for a configuration
 * change.
 */
package com.ralvenix.common.running.applifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AppActivityLifecycleCallbacks(private val lifecycleWatcher: AppLifecycleWatcher) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        lifecycleWatcher.onCreated(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        lifecycleWatcher.onStarted()
    }

    override fun onActivityResumed(activity: Activity) {
        // do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        // do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleWatcher.onStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleWatcher.onDestroyed()
    }
}
