/*
 * Holds one GPS sample (position, altitude, timestamp, distance from the previous sample, speed)
 * together with an exercise type and exercise log id, and converts it to and from a flat map.
 * exportToHashMap and createFromObject use the same key constants, so a sample written by one
 * reads back through the other. RTrainingExerciseLog keeps these maps as a list inside its own
 * document. Every numeric value is a double except the exercise type, which is an int.
 */
package com.ralvenix.data;

import com.ralvenix.utils.Type;

import java.util.HashMap;

public class RGpsLog {
    /**
     * These are the keys of the flat map, so renaming one stops samples already stored under the
     * old name from being read back.
     */
    static final String LATITUDE_PARAMETER = "GPS_LOG_LATITUDE";
    static final String LONGITUDE_PARAMETER = "GPS_LOG_LONGITUDE";
    static final String ALTITUDE_PARAMETER = "GPS_LOG_ALTITUDE";
    static final String TIMESTAMP_PARAMETER = "GPS_LOG_TIMESTAMP";
    static final String DISTANCE_PARAMETER = "GPS_LOG_DISTANCE_FROM_PREVIOUS";
    static final String SPEED_PARAMETER = "GPS_LOG_SPEED";
    static final String EXERCISE_TYPE_PARAMETER = "GPS_LOG_EXERCISE_TYPE";
    static final String EXERCISE_LOG_ID = "GPS_LOG_EXERCISE_LOG_ID";

    private double latitude;
    private double longitude;
    private double altitude;
    private double timestamp;
    private double distanceFromPrevious;
    private double speed;
    private int exerciseType;
    private String exerciseLogId;

    /**
     * Package-private, so code outside the package obtains instances through createFromObject.
     */
    RGpsLog() {
    }

    /**
     * Builds a new map on each call through the getters, so it reflects the current fields; the
     * exercise log id is put even when it is null.
     */
    public HashMap<String, Object> exportToHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(LATITUDE_PARAMETER, getLatitude());
        map.put(LONGITUDE_PARAMETER, getLongitude());
        map.put(ALTITUDE_PARAMETER, getAltitude());
        map.put(TIMESTAMP_PARAMETER, getTimestamp());
        map.put(DISTANCE_PARAMETER, getDistanceFromPrevious());
        map.put(SPEED_PARAMETER, getSpeed());
        map.put(EXERCISE_TYPE_PARAMETER, getExerciseType());
        map.put(EXERCISE_LOG_ID, getExerciseLogId());
        return map;
    }

    /**
     * A null map yields a sample with every number zero and a null log id, because the fields keep
     * their Java defaults.
     */
    public static RGpsLog createFromObject(HashMap<String, Object> log) {
        RGpsLog gpsLog = new RGpsLog();
        if (log != null) {
            gpsLog.setLatitude(Type.parseDouble(log.get(LATITUDE_PARAMETER)));
            gpsLog.setLongitude(Type.parseDouble(log.get(LONGITUDE_PARAMETER)));
            gpsLog.setAltitude(Type.parseDouble(log.get(ALTITUDE_PARAMETER)));
            // The timestamp is kept as a double, so a stored whole-number timestamp also goes
            // through parseDouble.
            gpsLog.setTimestamp(Type.parseDouble(log.get(TIMESTAMP_PARAMETER)));
            gpsLog.setDistanceFromPrevious(Type.parseDouble(log.get(DISTANCE_PARAMETER)));
            gpsLog.setSpeed(Type.parseDouble(log.get(SPEED_PARAMETER)));
            gpsLog.setExerciseType(Type.parseInteger(log.get(EXERCISE_TYPE_PARAMETER)));
            gpsLog.setExerciseLogId(Type.toString(log.get(EXERCISE_LOG_ID)));
        }
        return gpsLog;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public double getDistanceFromPrevious() {
        return distanceFromPrevious;
    }

    public void setDistanceFromPrevious(double distanceFromPrevious) {
        this.distanceFromPrevious = distanceFromPrevious;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getExerciseType() {
        return exerciseType;
    }

    public void setExerciseType(int exerciseType) {
        this.exerciseType = exerciseType;
    }

    public String getExerciseLogId() {
        return exerciseLogId;
    }

    public void setExerciseLogId(String exerciseLogId) {
        this.exerciseLogId = exerciseLogId;
    }
}
