/*
 * Relays the result of a Runkeeper login to the game's native side through BackendForNativeCode.
 */
package com.ralvenix.utils;

/**
 * Tells the game how a Runkeeper login ended.
 */
public class RunkeeperHelper {

    public static void notifyRKLoggedIn() {
        BackendForNativeCode.execNativeMethod(RunkeeperHelper::rkLoggedIn);
    }

    public static void notifyRKFailedLoggedIn() {
        BackendForNativeCode.execNativeMethod(RunkeeperHelper::rkFailedLoggedIn);
    }

    private static native void rkLoggedIn();

    private static native void rkFailedLoggedIn();
}
