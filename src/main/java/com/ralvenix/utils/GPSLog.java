package com.ralvenix.utils;

import java.util.ArrayList;

/**
 * One point of the route shown on the map: where a location fix was taken and the exercise type
 * (an ordinal of MapUtil's ExerciseTypes) running at the time. The game keeps the route's points
 * in the shared list, in the order they were taken.
 */
public class GPSLog {
    private static final ArrayList<GPSLog> pointsArray = new ArrayList<>();

    public double latitude;
    public double longitude;
    public int type;

    public static ArrayList<GPSLog> getPointsArray() {
        return pointsArray;
    }
}
