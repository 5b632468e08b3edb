package com.ralvenix.utils;

/**
 * Told once a task ends: success, or error with its cause.
 */
public interface TaskCompletionHandler {

    void success();

    void error(String cause);
}
