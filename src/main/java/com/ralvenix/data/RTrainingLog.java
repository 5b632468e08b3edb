/*
 * Maps one training log to and from a Couchbase Lite document. The first constructor makes a new,
 * unsaved log tagged with the training-log type. The second reads every property of a stored
 * revision into fields and keeps the four nullable ones null when their property is null.
 * initProperties writes all fields back, under the same keys, into the property map the base class
 * hands it. getParameterSumForExerciseType reads the exercise logs that point at this log through
 * a view keyed on training id and exercise type.
 */
package com.ralvenix.data;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Log of one training, or of a day off. trainingType, trainingId, sequenceNum and
 * timeStampFinished stay null until set, so the views that need them leave the log out until then.
 */
public class RTrainingLog extends RCouchDataBase {

    /**
     * Every log this class creates is stored with this document type; documents already saved keep
     * the old value if the constant changes.
     */
    static final String RAPP_TRAINING_LOG = "RAPP_TRAINING_LOG";

    /**
     * These are the property keys as stored in documents. Reading and writing both use them, so
     * renaming one leaves values saved under the old key unread.
     */
    static final String TIMESTAMP_PROPERTY = "timeStamp";
    static final String TIMESTAMP_FINISHED_PROPERTY = "timeStampFinished";
    static final String TRAINING_TYPE_PROPERTY = "trainingType";
    static final String TRAINING_ID_PROPERTY = "trainingId";
    static final String SEQUENCE_NUM_PROPERTY = "sequenceNum";
    static final String IS_DAY_OFF_PROPERTY = "isDayOff";
    static final String DURATION_PROPERTY = "duration";
    static final String DISTANCE_PROPERTY = "distance";
    static final String CALORIES_PROPERTY = "calories";
    static final String STEPS_PROPERTY = "steps";
    static final String SHARED_NETWORKS_PROPERTY = "sharedNetworks";
    static final String ACHIEVEMENT_PROPERTY = "achievment";
    static final String SILVER_SHARED_PROPERTY = "silverShared";
    static final String GOLDEN_SHARED_PROPERTY = "goldenShared";
    static final String NOTES_PROPERTY = "notes";
    static final String WEATHER_TEMPERATURE_PROPERTY = "weatherTemperature";
    static final String WEATHER_CONDITIONS_PROPERTY = "weatherConditions";
    static final String WEATHER_PROVIDER_PROPERTY = "weatherProvider";
    static final String USER_MOOD_PROPERTY = "userMood";
    static final String PHOTO_PROPERTY = "photo";
    static final String DIFFICULTY_PROPERTY = "difficulty";

    /**
     * One view name is shared by every call of getParameterSumForExerciseType, and each call sets
     * its map function again.
     */
    static final String VIEW_GET_EXERCISE_LOGS = "VIEW_GET_EXERCISE_LOGS";

    double timeStamp = 0.0;
    /**
     * The field is boxed so that an unset value stays null in the stored document, while its
     * getter still reports 0.
     */
    Double timeStampFinished;
    Integer trainingType;
    Integer trainingId;
    Integer sequenceNum;
    boolean isDayOff = false;
    int duration = 0;
    long distance = 0;
    double calories = 0.0;
    int steps = 0;
    /**
     * Holds the network codes the log was shared to; the reading constructor appends to this
     * initial list.
     */
    ArrayList<Integer> sharedNetworks = new ArrayList<>();
    int achievement = 0;
    boolean silverShared = false;
    boolean goldenShared = false;
    String notes = "";
    float weatherTemperature = 0;
    int weatherConditions = 0;
    int weatherProvider = 0;
    int userMood = 0;
    String photo = "";
    float difficulty = 0;

    public RTrainingLog(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        // Only this constructor assigns the type here; the reading constructor does not set it
        // itself.
        type = RAPP_TRAINING_LOG;
    }

    public RTrainingLog(Document rev) {
        super(rev);

        // Non-nullable fields are parsed directly through Type. The four nullable ones are checked
        // for a null property first, so they stay null rather than becoming a number.
        timeStamp = Type.parseDouble(rev.getProperty(TIMESTAMP_PROPERTY));
        Object finished = rev.getProperty(TIMESTAMP_FINISHED_PROPERTY);
        timeStampFinished = finished != null ? Type.parseDouble(finished) : null;
        Object trainingTypeObj = rev.getProperty(TRAINING_TYPE_PROPERTY);
        trainingType = trainingTypeObj != null ? Type.parseInteger(trainingTypeObj) : null;
        Object trainingIdObj = rev.getProperty(TRAINING_ID_PROPERTY);
        trainingId = trainingIdObj != null ? Type.parseInteger(trainingIdObj) : null;
        Object sequenceNumObj = rev.getProperty(SEQUENCE_NUM_PROPERTY);
        sequenceNum = sequenceNumObj != null ? Type.parseInteger(sequenceNumObj) : null;
        isDayOff = Type.parseBool(rev.getProperty(IS_DAY_OFF_PROPERTY));
        duration = Type.parseInteger(rev.getProperty(DURATION_PROPERTY));
        distance = Type.parseLong(rev.getProperty(DISTANCE_PROPERTY));
        calories = Type.parseDouble(rev.getProperty(CALORIES_PROPERTY));
        steps = Type.parseInteger(rev.getProperty(STEPS_PROPERTY));
        // Each stored element goes through Type.parseInteger before it is added, so the field is
        // filled element by element instead of taking the stored list.
        for (Object network : Type.getObjectOfType(rev.getProperty(SHARED_NETWORKS_PROPERTY), new ArrayList<>())) {
            sharedNetworks.add(Type.parseInteger(network));
        }
        achievement = Type.parseInteger(rev.getProperty(ACHIEVEMENT_PROPERTY));
        silverShared = Type.parseBool(rev.getProperty(SILVER_SHARED_PROPERTY));
        goldenShared = Type.parseBool(rev.getProperty(GOLDEN_SHARED_PROPERTY));
        notes = Type.toString(rev.getProperty(NOTES_PROPERTY));
        weatherTemperature = Type.parseFloat(rev.getProperty(WEATHER_TEMPERATURE_PROPERTY));
        weatherConditions = Type.parseInteger(rev.getProperty(WEATHER_CONDITIONS_PROPERTY));
        weatherProvider = Type.parseInteger(rev.getProperty(WEATHER_PROVIDER_PROPERTY));
        userMood = Type.parseInteger(rev.getProperty(USER_MOOD_PROPERTY));
        photo = Type.toString(rev.getProperty(PHOTO_PROPERTY));
        difficulty = Type.parseFloat(rev.getProperty(DIFFICULTY_PROPERTY));
    }

    @Override
    protected void initProperties(Map<String, Object> properties) {
        // The base class fills its own properties first, and these puts then add the log's fields
        // under the keys the reading constructor uses.
        super.initProperties(properties);

        properties.put(TIMESTAMP_PROPERTY, timeStamp);
        // Unset nullable fields are put as null. The reading constructor maps a null property back
        // to a null field, so these fields stay unset across a save and reload.
        properties.put(TIMESTAMP_FINISHED_PROPERTY, timeStampFinished);
        properties.put(TRAINING_TYPE_PROPERTY, trainingType);
        properties.put(TRAINING_ID_PROPERTY, trainingId);
        properties.put(SEQUENCE_NUM_PROPERTY, sequenceNum);
        properties.put(IS_DAY_OFF_PROPERTY, isDayOff);
        properties.put(DURATION_PROPERTY, duration);
        properties.put(DISTANCE_PROPERTY, distance);
        properties.put(CALORIES_PROPERTY, calories);
        properties.put(STEPS_PROPERTY, steps);
        // The field's own list object is put into the map, not a copy.
        properties.put(SHARED_NETWORKS_PROPERTY, sharedNetworks);
        properties.put(ACHIEVEMENT_PROPERTY, achievement);
        properties.put(SILVER_SHARED_PROPERTY, silverShared);
        properties.put(GOLDEN_SHARED_PROPERTY, goldenShared);
        properties.put(NOTES_PROPERTY, notes);
        properties.put(WEATHER_TEMPERATURE_PROPERTY, weatherTemperature);
        properties.put(WEATHER_CONDITIONS_PROPERTY, weatherConditions);
        properties.put(WEATHER_PROVIDER_PROPERTY, weatherProvider);
        properties.put(USER_MOOD_PROPERTY, userMood);
        properties.put(PHOTO_PROPERTY, photo);
        properties.put(DIFFICULTY_PROPERTY, difficulty);
    }

    /**
     * Sums a parameter ("duration", "distance", "calories", "steps") over the exercise logs of
     * this training whose exerciseType matches.
     */
    public Number getParameterSumForExerciseType(String parameter, long exerciseType) {
        // The map version string "1" lets Couchbase Lite reuse the index it already built, so
        // changing what the mapper emits without changing that string keeps serving the old index.
        database.getView(VIEW_GET_EXERCISE_LOGS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                // Only exercise-log documents are indexed, keyed by [trainingId, exerciseType]
                // with the whole document as the value, so the sum can read any parameter without
                // another fetch.
                if (RTrainingExerciseLog.RAPP_EXERCISE_LOG.equals(doc.get(TYPE_PROPERTY))) {
                    emitter.emit(Arrays.asList(doc.get(RTrainingExerciseLog.TRAININGID_PROPERTY),
                            doc.get(RTrainingExerciseLog.EXERCISETYPE_PROPERTY)), doc);
                }
            }
        }, "1");
        Query query = database.getView(VIEW_GET_EXERCISE_LOGS).createQuery();
        // The query uses one exact key, this log's document id paired with the type, so an
        // exercise log counts only if its training id property holds this document's id. For
        // example, id "abc" with type 3 matches the key ["abc", 3].
        query.setKeys(Collections.singletonList(Arrays.asList(getDocumentId(), exerciseType)));

        // Summing in a double covers integer and fractional parameters alike, and the result comes
        // back boxed as a Double. For example, durations of 300 and 120 give 420.0, and no
        // matching logs give 0.0.
        double sum = 0;
        try {
            for (QueryRow row : query.run()) {
                // Each row's value is the exercise log's property map, and the named parameter is
                // read from it.
                sum += Type.parseDouble(((Map) row.getValue()).get(parameter));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return sum;
    }

    /**
     * timeStamp is a plain double rather than a nullable field, so a new log reports 0.0 until it
     * is set.
     */
    public double getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(double timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * This getter and the three nullable-field getters after it report 0 while the field is null,
     * so callers cannot tell an unset value from a stored 0.
     */
    public double getTimeStampFinished() {
        return timeStampFinished != null ? timeStampFinished : 0;
    }

    /**
     * The setters for the nullable fields take primitives, so once a field is set it cannot be put
     * back to null through them.
     */
    public void setTimeStampFinished(double timeStampFinished) {
        this.timeStampFinished = timeStampFinished;
    }

    public int getTrainingType() {
        return trainingType != null ? trainingType : 0;
    }

    public void setTrainingType(int trainingType) {
        this.trainingType = trainingType;
    }

    public int getTrainingId() {
        return trainingId != null ? trainingId : 0;
    }

    public void setTrainingId(int trainingId) {
        this.trainingId = trainingId;
    }

    public int getSequenceNum() {
        return sequenceNum != null ? sequenceNum : 0;
    }

    public void setSequenceNum(int sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public boolean isDayOff() {
        return isDayOff;
    }

    public void setIsDayOff(boolean isDayOff) {
        this.isDayOff = isDayOff;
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

    /**
     * The stored list itself, so adding to it marks a network as shared at the next save.
     */
    public List<Integer> getSharedInSocialNetworks() {
        return sharedNetworks;
    }

    public int getAchievement() {
        return achievement;
    }

    public void setAchievement(int achievement) {
        this.achievement = achievement;
    }

    public boolean isSilverShared() {
        return silverShared;
    }

    public void setIsSilverShared(boolean silverShared) {
        this.silverShared = silverShared;
    }

    public boolean isGoldenShared() {
        return goldenShared;
    }

    public void setIsGoldenShared(boolean goldenShared) {
        this.goldenShared = goldenShared;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public float getWeatherTemperature() {
        return weatherTemperature;
    }

    public void setWeatherTemperature(float weatherTemperature) {
        this.weatherTemperature = weatherTemperature;
    }

    public int getWeatherConditions() {
        return weatherConditions;
    }

    public void setWeatherConditions(int weatherConditions) {
        this.weatherConditions = weatherConditions;
    }

    public int getWeatherProvider() {
        return weatherProvider;
    }

    public void setWeatherProvider(int weatherProvider) {
        this.weatherProvider = weatherProvider;
    }

    public int getUserMood() {
        return userMood;
    }

    public void setUserMood(int userMood) {
        this.userMood = userMood;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }
}
