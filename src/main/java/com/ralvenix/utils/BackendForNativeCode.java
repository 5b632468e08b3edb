package com.ralvenix.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Runs calls into the native game on the game's thread. Before the game's activity exists the
 * call runs on the caller's thread.
 */
public class BackendForNativeCode {

    public static void execNativeMethod(Runnable method) {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (activity == null) {
            method.run();
        } else {
            activity.runOnGLThread(method);
        }
    }

    private BackendForNativeCode() {
    }
}
