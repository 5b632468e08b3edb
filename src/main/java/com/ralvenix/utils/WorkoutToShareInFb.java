package com.ralvenix.utils;

/**
 * A finished workout the game shares on Facebook: its training log's id and the message.
 */
public class WorkoutToShareInFb {
    final String trainingLogId;
    final String message;

    private WorkoutToShareInFb(String trainingLogId, String message) {
        this.trainingLogId = trainingLogId;
        this.message = message;
    }

    public static WorkoutToShareInFb build(String trainingLogId, String message) {
        return new WorkoutToShareInFb(trainingLogId, message);
    }
}
