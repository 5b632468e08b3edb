/*
 * Starts the Twitter login screen from the game and relays its result back to the game. login may
 * be called from any thread: it posts to the main looper and starts TwitterLoginActivity for a
 * result under running.TWITTER_LOGIN_REQUEST_CODE. The notify methods then hand the outcome to the
 * game's native side through BackendForNativeCode.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ralvenix.common.running.running;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Twitter login for the game: the login screen returns to the game's activity, which tells the
 * game through the notify methods.
 */
public class TwitterHelper {

    public static void login() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // When the game has no current context nothing starts and neither notify method is
                // called, so the game gets no answer to this login.
                Activity activity = (Activity) Cocos2dxActivity.getContext();
                if (activity != null) {
                    activity.startActivityForResult(new Intent(activity, TwitterLoginActivity.class),
                            running.TWITTER_LOGIN_REQUEST_CODE);
                }
            }
        });
    }

    public static void notifyTwitterLoggedIn() {
        BackendForNativeCode.execNativeMethod(TwitterHelper::twitterLoggedIn);
    }

    public static void notifyTwitterFailedLoggedIn() {
        BackendForNativeCode.execNativeMethod(TwitterHelper::twitterFailedLoggedIn);
    }

    private static native void twitterLoggedIn();

    private static native void twitterFailedLoggedIn();
}
