/*
 * Persists one exercise entry of a training log (ids, type, duration, distance, repeats, calories,
 * steps) plus its GPS track, stored as a list of maps inside the same document. Reading a document
 * turns each stored map into an RGpsLog through RGpsLog.createFromObject. Writing goes the other
 * way in initProperties, which RCouchDataBase.save calls. Before export, each GPS sample is
 * stamped with this entry's exercise type and id, so the saved samples match the parent. The GPS
 * array has no setter and is filled only from a stored document.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RTrainingExerciseLog extends RCouchDataBase {

    static final String RAPP_EXERCISE_LOG = "RAPP_EXERCISE_LOG";

    static final String TRAININGID_PROPERTY = "trainingLogId";
    static final String EXERCISEID_PROPERTY = "exerciseId";
    static final String EXERCISETYPE_PROPERTY = "exerciseType";
    static final String DURATION_PROPERTY = "duration";
    static final String DISTANCE_PROPERTY = "distance";
    static final String REPEATS_PROPERTY = "repeats";
    static final String CALORIES_PROPERTY = "calories";
    static final String STEPS_PROPERTY = "steps";
    static final String GPSDATA_PROPERTY = "gpsData";

    String trainingLogId = "";
    long exerciseId = 0;
    int exerciseType = 0;
    int duration = 0;
    long distance = 0;
    int repeats = 0;
    double calories = 0.0;
    int steps = 0;
    /**
     * Starts as an empty array rather than null, so initProperties can loop over it for a fresh
     * entry.
     */
    private RGpsLog[] gpsData = new RGpsLog[0];

    public RTrainingExerciseLog(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);
        type = RAPP_EXERCISE_LOG;
    }

    /**
     * super(rev) reads the base keys first; the exercise keys follow.
     */
    public RTrainingExerciseLog(Document rev) {
        super(rev);

        trainingLogId = Type.toString(rev.getProperty(TRAININGID_PROPERTY));

        exerciseId = Type.parseLong(rev.getProperty(EXERCISEID_PROPERTY));
        exerciseType = Type.parseInteger(rev.getProperty(EXERCISETYPE_PROPERTY));
        duration = Type.parseInteger(rev.getProperty(DURATION_PROPERTY));
        distance = Type.parseLong(rev.getProperty(DISTANCE_PROPERTY));
        repeats = Type.parseInteger(rev.getProperty(REPEATS_PROPERTY));
        calories = Type.parseDouble(rev.getProperty(CALORIES_PROPERTY));
        steps = Type.parseInteger(rev.getProperty(STEPS_PROPERTY));

        // Each list element is expected to be a map in RGpsLog's key layout; an empty list leaves
        // the zero-length array in place.
        ArrayList<HashMap> gpsDataArray = Type.getObjectOfType(rev.getProperty(GPSDATA_PROPERTY), new ArrayList<HashMap>());
        if (!gpsDataArray.isEmpty()) {
            // The array is sized to the list so that slot i follows the list order; three maps
            // fill slots 0 to 2.
            gpsData = new RGpsLog[gpsDataArray.size()];
            int i = 0;
            for (HashMap h : gpsDataArray) {
                gpsData[i] = RGpsLog.createFromObject(h);
                i++;
            }
        }

    }

    @Override
    protected void initProperties(Map<String, Object> properties) {
        super.initProperties(properties);

        properties.put(TRAININGID_PROPERTY, trainingLogId);
        properties.put(EXERCISEID_PROPERTY, exerciseId);
        properties.put(EXERCISETYPE_PROPERTY, exerciseType);
        properties.put(DURATION_PROPERTY, duration);
        properties.put(DISTANCE_PROPERTY, distance);
        properties.put(REPEATS_PROPERTY, repeats);
        properties.put(CALORIES_PROPERTY, calories);
        properties.put(STEPS_PROPERTY, steps);

        // Capacity matches the array, and index i appends in order, so the sample order is kept in
        // the document.
        ArrayList<Map> gpsMaps = new ArrayList<>(getGpsData().length);
        int i = 0;
        for (RGpsLog outLog : getGpsData()) {
            // Overwrites each sample's own type and id, which changes the RGpsLog objects held in
            // gpsData. For example, exerciseId 42 stores the exercise log id "42".
            outLog.setExerciseType(exerciseType);
            outLog.setExerciseLogId(Long.toString(exerciseId));
            gpsMaps.add(i++, outLog.exportToHashMap());
        }
        properties.put(GPSDATA_PROPERTY, gpsMaps);
    }

    /**
     * Returns the internal array itself, so a caller that edits its elements changes what the next
     * save writes.
     */
    public RGpsLog[] getGpsData() {
        return gpsData;
    }

    public String getTrainingLogId() {
        return trainingLogId;
    }

    public void setTrainingLogId(String trainingLogId) {
        this.trainingLogId = trainingLogId;
    }

    public long getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(long exerciseId) {
        this.exerciseId = exerciseId;
    }

    public int getExerciseType() {
        return exerciseType;
    }

    public void setExerciseType(int exerciseType) {
        this.exerciseType = exerciseType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public int getRepeats() {
        return repeats;
    }

    public void setRepeats(int repeats) {
        this.repeats = repeats;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
