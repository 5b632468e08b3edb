// Part of the native game stand-in (stubs/native/game.c): what reached the game, for tests.
package org.cocos2dx.lib;

public class GameCalls {
    /** Returns the calls recorded since the last take, one "name(arguments)" a line, and clears them. */
    public static native String take();
}
