/*
 * Bridges the game's native side and Android for events, notifications, tutorial settings,
 * translations and foreground and background changes. Events can be queued from any thread with
 * addNativeEvent and are delivered later, in order, when fireNativeEvents is called; the other
 * calls go to the native side at once through BackendForNativeCode.
 */
package com.ralvenix.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform services for the game: its translations, events and notifications, and the
 * application state.
 */
public class PlatformUtils {

    /**
     * Guarded by its own monitor, because events may be added while another thread drains the
     * queue.
     */
    private static final List<String> nativeEvents = new ArrayList<>();

    /**
     * Queues an event; fireNativeEvents hands the queue to the game.
     */
    public static void addNativeEvent(String event) {
        synchronized (nativeEvents) {
            nativeEvents.add(event);
        }
    }

    public static void fireNativeEvents() {
        final List<String> events;
        // Copying and clearing under the lock, then delivering outside it, keeps native calls out
        // of the lock; an event added during delivery waits for the next call.
        synchronized (nativeEvents) {
            events = new ArrayList<>(nativeEvents);
            nativeEvents.clear();
        }
        for (final String event : events) {
            BackendForNativeCode.execNativeMethod(() -> fireNativeEvent(event));
        }
    }

    public static void callPostNotification(final String name) {
        BackendForNativeCode.execNativeMethod(() -> postNotification(name));
    }

    public static void saveTutorialConfig(final boolean paywallOn) {
        BackendForNativeCode.execNativeMethod(() -> saveTutorialConfigNative(paywallOn));
    }

    /**
     * The emptiness check handles null and "" first, so the pattern only ever sees a non-empty
     * string.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The game's translation of the key.
     */
    public static native String tr(String key);

    public static native void onApplicationWillEnterForeground();

    public static native void onApplicationDidEnterBackground();

    private static native void fireNativeEvent(String event);

    private static native void postNotification(String name);

    private static native void saveTutorialConfigNative(boolean paywallOn);
}
