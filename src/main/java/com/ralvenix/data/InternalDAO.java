/*
 * Keeps training logs, weight records, food-and-water logs, shopping lists and per-device profiles
 * in one Couchbase Lite database. init stores the database and registers the map/reduce views.
 * Each query method then opens one of those views by name through getQuery, sets its keys, range,
 * grouping or limit, and turns the rows into model objects or numbers. Read-or-create methods such
 * as getUserProfile, getFoodAndWater and getShoppingListForWeek save a fresh document when their
 * query finds none. A training-log cache and a static weight cache sit in front of some reads;
 * init clears both, and saveWeight also clears the weight cache.
 */
package com.ralvenix.data;

import android.util.Log;
import android.util.Pair;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.google.common.primitives.Longs;
import com.ralvenix.utils.DateUtils;
import com.ralvenix.utils.RemoteLog;
import com.ralvenix.utils.Type;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds bundleId and deviceId. Both form the key of the profile lookups, and
 * deviceId is the only custom channel of every document created here.
 */
class InternalDAO {
    private static final String TAG = "CouchbaseDAO";

    /**
     * Training-log objects keyed by document id and filled by getTrainingLog(Document). Callers
     * get the cached instance itself, so a change made through one caller is seen by the next one
     * that reads the same id.
     */
    final HashMap<String, RTrainingLog> cachedTrainingLogs = new HashMap<>();
    final String bundleId;
    final String deviceId;

    private Database database = null;

    /**
     * Passed as the version of every view below. Couchbase Lite rebuilds a view's index only when
     * this string changes, so any edit to a map or reduce function needs a new value, or the old
     * index output stays in use.
     */
    final String DB_VERSION = "20";
    final String VIEW_GET_ALL_TRAININGS = "VIEW_GET_ALL_TRAININGS";
    final String VIEW_GET_ALL_TRAININGS_BY_TYPE = "VIEW_GET_ALL_TRAININGS_BY_TYPE";
    final String VIEW_GET_ALL_TRAININGS_BY_TYPE_WITH_DELETED = "VIEW_GET_ALL_TRAININGS_BY_TYPE_WITH_DELETED";
    final String VIEW_GET_ALL_COMPLETED_TRAINING_SEQUENCES = "VIEW_GET_ALL_COMPLETED_TRAINING_SEQUENCES";
    final String VIEW_GET_ALL_COMPLETED_TRAINING_TIME = "VIEW_GET_ALL_COMPLETED_TRAINING_TIME";
    final String VIEW_GET_ALL_COMPLETED_TRAINING_ID_TRAINING_TYPE = "VIEW_GET_ALL_COMPLETED_TRAINING_ID_TRAINING_TYPE";
    final String VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING = "VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING";
    final String VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_DELETED = "VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_DELETED";
    final String VIEW_GET_TRAININGS_NOT_SHARED_TO_NETWORK = "VIEW_GET_TRAININGS_NOT_SHARED_TO_NETWORK";
    final String VIEW_GET_ACHIEVEMENT_FOR_TRAINING = "VIEW_GET_ACHIEVEMENT_FOR_TRAINING";
    final String VIEW_GET_ALL_TRAININGS_WITH_DELETED = "VIEW_GET_ALL_TRAININGS_WITH_DELETED";
    final String VIEW_GET_ALL_ACTIVATED_TRAINING_TYPE = "VIEW_GET_ALL_ACTIVATED_TRAINING_TYPE";
    final String VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE = "VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE";
    final String VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE_BY_EX_TYPE = "VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE_BY_EX_TYPE";
    final String VIEW_GET_ALL_WEIGHT_LOGS = "VIEW_GET_ALL_WEIGHT_LOGS";
    final String VIEW_GET_ALL_AVAILABLE_PLANS = "VIEW_GET_ALL_AVAILABLE_PLANS";
    final String VIEW_GET_ALL_APPEVENTS = "VIEW_GET_ALL_APPEVENTS";
    final String VIEW_GET_ALL_ADVERTEVENTS = "VIEW_GET_ALL_ADVERTEVENTS";
    final String VIEW_GET_ALL_APPEVENTS_NAMES = "VIEW_GET_ALL_APPEVENTS_NAMES";
    final String VIEW_GET_ALL_ADVERTEVENTS_NAMES = "VIEW_GET_ALL_ADVERTEVENTS_NAMES";
    final String VIEW_GET_APP_PROFILE = "VIEW_GET_APP_PROFILE";
    final String VIEW_GET_USER_PROFILE = "VIEW_GET_USER_PROFILE";
    final String VIEW_ALL_WEIGHTS = "VIEW_ALL_WEIGHTS";
    final String VIEW_WEIGHT_DIFF = "VIEW_WEIGHT_DIFF";
    final String VIEW_GET_TRAININGS_BY_WORKOUT_ID = "VIEW_GET_TRAININGS_BY_WORKOUT_ID";
    final String VIEW_GET_FOOD_AND_WATER_LOGS = "VIEW_GET_FOOD_AND_WATER_LOGS";
    final String VIEW_GET_SHOPPING_LIST = "VIEW_GET_SHOPPING_LIST";

    InternalDAO(String bundleID, String deviceID) {
        bundleId = bundleID;
        deviceId = deviceID;
    }

    /**
     * Must run before any query. The view names used by getQuery get their map and reduce
     * functions only in initCouchBaseViews.
     */
    public void init(Database db) {
        this.database = db;

        if (database == null)
            throw new IllegalArgumentException("Database pointer cannot be null");

        // Values cached from an earlier database are dropped.
        cachedTrainingLogs.clear();
        cachedWeight = 0;

        initCouchBaseViews();
    }

    /**
     * Training views filter on type RAPP_TRAINING_LOG and, depending on the view, on deletedByUser
     * and isDayOff being present and false. propertyHasValue rejects absent keys, so a log without
     * a flag that a view checks is left out of that view.
     */
    private void initCouchBaseViews() {
        database.getView(VIEW_GET_ALL_TRAININGS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                Object created = doc.get("timeStamp");
                //One of keywords of training document that should exists in order to display validly.
                //If it doesn't exist, just skip this document.
                Double timeStamp = Type.parseDouble(created);
                // A timeStamp that parses to 0 keeps the document out of this view. The key
                // emitted is the raw timeStamp value, not the parsed Double.
                if (timeStamp == 0)
                    return;

                emitter.emit(created, doc);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_TRAININGS_BY_TYPE).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                Object trainingType = doc.get("trainingType");
                Object timeStamp = doc.get("timeStamp");

                if (trainingType == null || Type.parseDouble(timeStamp) == 0)
                    return;

                // The key [trainingType, timeStamp] lets a query select one type with a range on
                // the first element and get that type's logs ordered by time.
                emitter.emit(Arrays.asList(trainingType, timeStamp), doc);
            }
        }, DB_VERSION);

        // Same as the by-type view above, but with no deletedByUser filter, so soft-deleted logs
        // stay in. getAllTrainingLogsForType picks this view when includeDeleted is true.
        database.getView(VIEW_GET_ALL_TRAININGS_BY_TYPE_WITH_DELETED).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                Object trainingType = doc.get("trainingType");
                Object timeStamp = doc.get("timeStamp");

                if (trainingType == null || Type.parseDouble(timeStamp) == 0)
                    return;

                emitter.emit(Arrays.asList(trainingType, timeStamp), doc);
            }
        }, DB_VERSION);

        //to get maximum sequence for specified training type
        database.getView(VIEW_GET_ALL_COMPLETED_TRAINING_SEQUENCES).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                Object trainingType = doc.get("trainingType");
                Object sequenceNum = doc.get("sequenceNum");

                if (sequenceNum == null || trainingType == null)
                    return;

                // Keyed [trainingType, sequenceNum]. This view does not check isDayOff, so the
                // highest sequence for a type can come from a day-off log.
                emitter.emit(Arrays.asList(trainingType, sequenceNum), doc);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_COMPLETED_TRAINING_TIME).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingType = doc.get("trainingType");
                // The filter above needs a non-null timeStamp, but the key uses timeStampFinished.
                // A log that has only timeStamp is still dropped by the null check below.
                Object timeStamp = doc.get("timeStampFinished");

                if (timeStamp == null || trainingType == null)
                    return;

                emitter.emit(Arrays.asList(trainingType, timeStamp), doc);
            }
        }, DB_VERSION);

        // Registered under the same name plus "2" and keyed by trainingId instead of trainingType.
        // Grouped at level 2, it gives one row per distinct [trainingId, timeStampFinished] pair.
        database.getView(VIEW_GET_ALL_COMPLETED_TRAINING_TIME + "2").setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingId = doc.get("trainingId");
                Object timeStamp = doc.get("timeStampFinished");

                if (timeStamp == null || trainingId == null)
                    return;

                emitter.emit(Arrays.asList(trainingId, timeStamp), doc);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // Map values are the emitted documents, so values.get(0) is a document map. Its
                // _id names one log per group, which getAllLogIdOfCompletedTrainings reads back as
                // the row value.
                final Map firstElement = (Map) values.get(0);
                return firstElement.get("_id");
            }
        }, DB_VERSION);

        // Keyed [trainingId, trainingType], with a reducer that counts the values in a group.
        // getCompletedExercisesForTrainingType and isTrainingCompleted query it at group level 2,
        // so each distinct pair is one row.
        database.getView(VIEW_GET_ALL_COMPLETED_TRAINING_ID_TRAINING_TYPE).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                Object trainingType = doc.get("trainingType");
                Object trainingId = doc.get("trainingId");

                if (trainingId == null || trainingType == null)
                    return;

                emitter.emit(Arrays.asList(trainingId, trainingType), doc);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return values.size();
            }
        }, DB_VERSION);

        //Emits duration, distance, calories and steps, each keyed by parameter name and training id

        database.getView(VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingId = doc.get("trainingId");
                Object duration = doc.get("duration");
                Object distance = doc.get("distance");
                Object calories = doc.get("calories");
                Object steps = doc.get("steps");

                if (trainingId == null)
                    return;

                emitter.emit(Arrays.asList("duration", trainingId), duration);
                emitter.emit(Arrays.asList("distance", trainingId), distance);
                emitter.emit(Arrays.asList("calories", trainingId), calories);
                emitter.emit(Arrays.asList("steps", trainingId), steps);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // The reducer adds up whatever rows fall in one group. The query's group level
                // therefore decides whether the sum is per training id or over all ids.
                return summarize(values);
            }
        }, DB_VERSION);

        // Variant of the sum view above that keeps soft-deleted logs. getSumOfParameterOfAllLogs
        // uses it when includeDeleted is true.
        database.getView(VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_DELETED).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingId = doc.get("trainingId");
                Object duration = doc.get("duration");
                Object distance = doc.get("distance");
                Object calories = doc.get("calories");
                Object steps = doc.get("steps");

                if (trainingId == null)
                    return;

                emitter.emit(Arrays.asList("duration", trainingId), duration);
                emitter.emit(Arrays.asList("distance", trainingId), distance);
                emitter.emit(Arrays.asList("calories", trainingId), calories);
                emitter.emit(Arrays.asList("steps", trainingId), steps);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return summarize(values);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_TRAININGS_NOT_SHARED_TO_NETWORK).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                ArrayList<Integer> sharedNetworks = Type.getObjectOfType(doc.get("sharedNetworks"), new ArrayList<Integer>());

                // Emits one row for each network index from 0 to 4 that is missing from
                // sharedNetworks, keyed by that index. A log shared to none of them appears five
                // times, once under each index.
                for (int i = 0; i < 5; ++i)
                    if (!sharedNetworks.contains(i))
                        emitter.emit(i, doc);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ACHIEVEMENT_FOR_TRAINING).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                Object trainingId = doc.get("trainingId");
                // Reads the property achievment, spelled as here. Rows are keyed [trainingId,
                // achievement], so a descending grouped query meets the highest achievement of a
                // training first.
                Object achievement = doc.get("achievment");
                if (trainingId == null || achievement == null)
                    return;

                emitter.emit(Arrays.asList(trainingId, achievement), doc);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return values.size();
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_TRAININGS_WITH_DELETED).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                // Every matching log emits the same constant key with a null value. Queries on
                // this view can only count rows or reach documents through row.getDocument(), and
                // key order tells nothing about time.
                emitter.emit("RAPP_TRAINING_LOG", null);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_ACTIVATED_TRAINING_TYPE).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {

                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                Object trainingType = doc.get("trainingType");

                if (trainingType == null)
                    return;

                // The key is the bare trainingType. At group level 1 the counting reducer yields
                // one row per distinct type, with the number of logs of that type as its value.
                emitter.emit(trainingType, null);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return values.size();
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingType = doc.get("trainingType");
                Object duration = doc.get("duration");
                Object distance = doc.get("distance");
                Object calories = doc.get("calories");
                Object steps = doc.get("steps");

                if (trainingType == null)
                    return;

                // Same four parameters as the per-id sum view, but keyed [parameter,
                // trainingType]. getSumOfParameterAndType reads one group by using [parameter,
                // type] as both start and end key.
                emitter.emit(Arrays.asList("duration", trainingType), duration);
                emitter.emit(Arrays.asList("distance", trainingType), distance);
                emitter.emit(Arrays.asList("calories", trainingType), calories);
                emitter.emit(Arrays.asList("steps", trainingType), steps);
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return summarize(values);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE_BY_EX_TYPE).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "isDayOff", false))
                    return;

                if (!propertyHasValue(doc, "timeStamp"))
                    return;

                Object trainingType = doc.get("trainingType");

                if (trainingType == null)
                    return;
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return null;
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_WEIGHT_LOGS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);


        database.getView(VIEW_ALL_WEIGHTS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RRA_WEIGHT_LOG_TYPE_NAME"))
                    return;

                // A weight-log document holds a weightValues list. One row is emitted for each
                // entry that has both datetime and weight, keyed by the datetime string with the
                // weight string as value, so one document can yield many rows.
                List<HashMap> weightValues = Type.getObjectOfType(doc.get("weightValues"), new ArrayList<HashMap>());
                for (HashMap weightValue : weightValues) {
                    String strDate = (String) weightValue.get("datetime");
                    String strWeight = (String) weightValue.get("weight");

                    if (strDate != null && strWeight != null) {
                        emitter.emit(strDate, strWeight);
                    }
                }
            }
        }, DB_VERSION);

        // Uses the same map as VIEW_ALL_WEIGHTS. Its reducer turns the weight strings, in key
        // order, into the largest drop from an earlier peak.
        database.getView(VIEW_WEIGHT_DIFF).setMapReduce(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RRA_WEIGHT_LOG_TYPE_NAME"))
                    return;

                List<HashMap> weightValues = Type.getObjectOfType(doc.get("weightValues"), new ArrayList<HashMap>());
                for (HashMap weightValue : weightValues) {
                    String strDate = (String) weightValue.get("datetime");
                    String strWeight = (String) weightValue.get("weight");

                    if (strDate != null && strWeight != null) {
                        emitter.emit(strDate, strWeight);
                    }
                }
            }
        }, new Reducer() {
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                Double lastWeight = 0D;
                Double maxDiff = 0D;

                // With fewer than two values there is no drop to measure, and 0.0 is returned.
                if (values.size() > 1) {
                    lastWeight = Double.valueOf(values.get(0).toString());

                    for (int i = 1; i < values.size(); i++) {
                        Double weight = Double.valueOf(values.get(i).toString());
                        Double difference = weight - lastWeight;
                        if (difference < 0) {
                            if (maxDiff < -difference) {
                                maxDiff = -difference;
                            }
                        } else {
                            // lastWeight moves only on a rise or an equal value, so it holds the
                            // highest weight seen so far and each drop is measured from that peak.
                            // For "80", "82", "79", "81", "77" the peak becomes 82, the drops are
                            // 3, 1 and 5, and 5.0 is returned.
                            lastWeight = weight;
                        }
                    }
                }

                return maxDiff;
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_AVAILABLE_PLANS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_APPEVENTS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_APPEVENTS_NAMES).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_ADVERTEVENTS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_ALL_ADVERTEVENTS_NAMES).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
            }
        }, DB_VERSION);

        // Keyed [appId, first custom channel] with no value. getAppProfile looks it up with
        // [bundleId, deviceId]. Documents without appId or with an empty customChannels list emit
        // nothing.
        database.getView(VIEW_GET_APP_PROFILE).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_PROFILE_TYPE"))
                    return;

                Object appId = doc.get("appId");
                ArrayList<String> customChannels = Type.getObjectOfType(doc.get("customChannels"), new ArrayList<String>());

                if (appId == null || customChannels.size() <= 0)
                    return;

                emitter.emit(Arrays.asList(appId, customChannels.get(0)), null);
            }
        }, DB_VERSION);

        // Same key layout as the app-profile view, for documents of type RUSER_PROFILE_TYPE.
        // getUserProfile reads it with [bundleId, deviceId].
        database.getView(VIEW_GET_USER_PROFILE).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RUSER_PROFILE_TYPE"))
                    return;

                Object appId = doc.get("appId");
                ArrayList<String> customChannels = Type.getObjectOfType(doc.get("customChannels"), new ArrayList<String>());

                if (appId == null || customChannels.size() <= 0)
                    return;

                emitter.emit(Arrays.asList(appId, customChannels.get(0)), null);
            }
        }, DB_VERSION);

        // Keyed by the trainingId property. The trainingType check only requires that property to
        // be present with a non-null value. Several logs with the same training id each emit their
        // own row.
        database.getView(VIEW_GET_TRAININGS_BY_WORKOUT_ID).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RAPP_TRAINING_LOG"))
                    return;

                if (!propertyHasValue(doc, "deletedByUser", false))
                    return;

                if (!propertyHasValue(doc, "trainingType"))
                    return;

                Object workoutId = doc.get("trainingId");
                if (workoutId != null)
                    emitter.emit(workoutId, doc);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_FOOD_AND_WATER_LOGS).setMap(new Mapper() {
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (!propertyHasValue(doc, "type", "RRA_FOOD_AND_WEIGHT_LOG"))
                    return;

                // All food-and-water documents share one constant key with a null value, so
                // readers fetch each row's document.
                emitter.emit("RRA_FOOD_AND_WEIGHT_LOG", null);
            }
        }, DB_VERSION);

        database.getView(VIEW_GET_SHOPPING_LIST).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                // Checks type and week directly instead of through propertyHasValue. Rows are
                // keyed by week, with the document as value.
                Object type = doc.get("type");
                Object week = doc.get("week");
                if (type != null && week != null) {
                    if ("RRA_SHOPPING_LIST_LOG".equals(type)) {
                        emitter.emit(week, doc);
                    }
                }
            }
        }, DB_VERSION);
    }

    /**
     * Picks the numeric type from the first value and adds every value in that type through the
     * matching Type parser. For example, [2, 3] is summed as an Integer and [1.5, 2.5] as a
     * Double. If the first value is not an Integer, Double or Long (for example a null from a log
     * without the parameter), the result stays Integer 0 for the whole group.
     */
    private Number summarize(List<Object> values) {
        Number result = 0;

        if (values.isEmpty())
            return result;

        if (values.get(0) instanceof Integer) {
            for (Object v : values)
                result = (Integer) result + Type.parseInteger(v);
        } else if (values.get(0) instanceof Double) {
            result = 0.0;
            for (Object v : values)
                result = (Double) result + Type.parseDouble(v);
        } else if (values.get(0) instanceof Long) {
            result = 0L;
            for (Object v : values)
                result = (Long) result + Type.parseLong(v);
        }

        return result;
    }

    /**
     * Read-or-create lookup of this device's user profile, keyed [bundleId, deviceId] with a limit
     * of one row.
     */
    public RUserProfile getUserProfile() {
        final Query query = getQuery(VIEW_GET_USER_PROFILE);
        query.setLimit(1);
        final List<Object> keys = Collections.singletonList(Arrays.asList(bundleId, deviceId));
        query.setKeys(keys);

        try {
            QueryEnumerator result = query.run();

            // If no profile matches, one is created with [deviceId] as its channels and saved, and
            // the same query runs again. The second run finds it only when the saved document
            // emits the key [bundleId, deviceId].
            if (!result.hasNext()) {

                // create document
                final RUserProfile userProfile = new RUserProfile(database, bundleId, getCustomChannels());

                userProfile.save();
                result = query.run();
            }

            if (result.hasNext()) {
                final QueryRow row = result.next();
                final Document doc = row.getDocument();
                return new RUserProfile(doc);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Null when the query throws or the rerun still finds no row.
        return null;
    }

    /**
     * Builds the one-element channel list [deviceId] given to every document this class creates.
     */
    private ArrayList<String> getCustomChannels() {
        ArrayList<String> channels = new ArrayList<>();
        channels.add(deviceId);
        return channels;
    }

    /**
     * Same read-or-create sequence as getUserProfile, on the app-profile view and document type.
     */
    public RAppProfile getAppProfile() {
        final Query query = getQuery(VIEW_GET_APP_PROFILE);
        query.setLimit(1);
        final List<Object> keys = Collections.singletonList(Arrays.asList(bundleId, deviceId));
        query.setKeys(keys);

        try {
            QueryEnumerator result = query.run();

            if (!result.hasNext()) {
                //Create here document
                final RAppProfile appProfile = new RAppProfile(database, bundleId, getCustomChannels());

                appProfile.save();
                result = query.run();
            }

            if (result.hasNext()) {
                final QueryRow row = result.next();
                final Document doc = row.getDocument();
                return new RAppProfile(doc);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Return training instance that was obtained from document
    public RTrainingLog getTrainingLog(String documentID) {
        // getExistingDocument returns null for an unknown id, and getTrainingLog(Document) then
        // returns null too.
        final Document document = database.getExistingDocument(documentID);
        return getTrainingLog(document);
    }

    protected RTrainingLog getTrainingLog(Document document) {
        if (document == null)
            return null;

        // On a hit, the map is emptied once it holds more than ten entries, but the instance
        // already read is still returned. A miss only adds an entry, so the map can grow past ten
        // until the next hit.
        if (cachedTrainingLogs.containsKey(document.getId())) {
            RTrainingLog cachedLog = cachedTrainingLogs.get(document.getId());

            if (cachedTrainingLogs.size() > 10) {
                cachedTrainingLogs.clear();
            }

            return cachedLog;
        }

        RTrainingLog trainingLog = new RTrainingLog(document);
        cachedTrainingLogs.put(document.getId(), trainingLog);
        return trainingLog;
    }

    /**
     * The new log is saved before it is returned, so the caller gets one that has already been
     * stored once.
     */
    public RTrainingLog getEmptyTrainingLog() {
        final RTrainingLog trainingLog = new RTrainingLog(database, bundleId, getCustomChannels());
        trainingLog.save();
        return trainingLog;
    }

    /**
     * Same pattern as getEmptyTrainingLog, for an exercise log.
     */
    public RTrainingExerciseLog getEmptyTrainingExerciseLog() {
        final RTrainingExerciseLog trainingExerciseLog = new RTrainingExerciseLog(database, bundleId, getCustomChannels());
        trainingExerciseLog.save();
        return trainingExerciseLog;
    }

    /**
     * Get all trainingLogs in descending order of creation date
     *
     * @return array of training logs
     */
    RTrainingLog[] getAllTrainingLogsForType(final int trainingType, boolean includeDeleted) {
        String viewName;

        if (includeDeleted)
            viewName = VIEW_GET_ALL_TRAININGS_BY_TYPE_WITH_DELETED;
        else
            viewName = VIEW_GET_ALL_TRAININGS_BY_TYPE;

        final Query query = getQuery(viewName);
        query.setDescending(true);

        // In a descending query startKey is the upper bound. [type, {}] sorts after every [type,
        // timestamp] key because an object collates after numbers and strings, and [type] sorts
        // before them as a shorter array. The range therefore holds exactly that type's logs,
        // newest timeStamp first.
        query.setStartKey(Arrays.asList(trainingType, new HashMap<>()));
        query.setEndKey(Collections.singletonList(trainingType));

        return listTrainingLogsWithQuery(query);
    }

    RTrainingLog[] getAllTrainingLogs(boolean includeDeleted) {
        String viewName;

        // The with-deleted view emits a constant key, so its descending order is not by time. The
        // default view is keyed by timeStamp and returns the newest log first.
        if (includeDeleted)
            viewName = VIEW_GET_ALL_TRAININGS_WITH_DELETED;
        else
            viewName = VIEW_GET_ALL_TRAININGS;

        final Query query = getQuery(viewName);
        query.setDescending(true);
        return listTrainingLogsWithQuery(query);
    }

    public RTrainingLog[] getTrainingsNotSharedToNetwork(int network) {
        final Query query = getQuery(VIEW_GET_TRAININGS_NOT_SHARED_TO_NETWORK);
        // Start and end keys both equal network, which selects the rows emitted for that index. A
        // network index outside 0 to 4 matches nothing.
        query.setStartKey(network);
        query.setEndKey(network);

        return listTrainingLogsWithQuery(query);
    }

    public int getTrainingLogsTotalCount() {
        // Counts the rows of the with-deleted view: soft-deleted logs are counted, and logs whose
        // isDayOff is not present and false are not.
        final Query query = getQuery(VIEW_GET_ALL_TRAININGS_WITH_DELETED);
        query.setDescending(true);
        try {
            final QueryEnumerator queryEnumerator = query.run();
            return queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public RTrainingLog getMaxCompletedSequenceForType(int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_SEQUENCES);
        query.setLimit(1);
        query.setDescending(true);
        // The same [type, {}]..[type] descending range with a limit of one gives the log with the
        // highest sequenceNum for that type, or null when no log has one.
        query.setStartKey(Arrays.asList(trainingType, new HashMap<>()));
        query.setEndKey(Collections.singletonList(trainingType));

        final RTrainingLog logs[] = listTrainingLogsWithQuery(query);
        if (logs.length == 0)
            return null;
        return logs[0];
    }

    public int[] getCompletedExercisesForTrainingType(int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_ID_TRAINING_TYPE);
        // Group level 2 returns one row per [trainingId, trainingType] key. The range sorts on the
        // training id first, so rows of other types are skipped below. Element 0 of the key is the
        // training id.
        query.setGroupLevel(2);
        query.setStartKey(Arrays.asList(Integer.MIN_VALUE, trainingType));
        query.setEndKey(Arrays.asList(Integer.MAX_VALUE, trainingType));
        int[] result;

        try {
            final QueryEnumerator queryEnumerator = query.run();
            // The array is sized by every row in the range, which can include other types; the
            // copyOf below trims it to the number of matches.
            result = new int[queryEnumerator.getCount()];

            int count = 0;
            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                if (((AbstractList) row.getKey()).get(1).equals(trainingType)) {
                    // A key element that is not an Integer makes this cast throw, and the catch
                    // then returns an empty array.
                    result[count] = (Integer) ((AbstractList) row.getKey()).get(0);
                    count++;
                }
            }
            result = Arrays.copyOf(result, count);
        } catch (ClassCastException | CouchbaseLiteException e) {
            e.printStackTrace();
            result = new int[0];
        }

        return result;
    }

    public void deleteAllTrainingLogs(int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_SEQUENCES);
        // The ascending range [type] to [type, {}] covers every [type, sequenceNum] key. Only logs
        // with a sequenceNum are in this view, so logs without one are not marked.
        query.setStartKey(Collections.singletonList(trainingType));
        query.setEndKey(Arrays.asList(trainingType, new HashMap<>()));

        final RTrainingLog logs[] = listTrainingLogsWithQuery(query);
        for (RTrainingLog log : logs) {
            // Soft delete: the flag is set and saved. The logs then drop out of every view that
            // requires deletedByUser to be false. The objects changed are the cached instances.
            log.deletedByUser = true;
            log.save();
        }
    }

    public boolean isTrainingCompleted(long trainingId) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_ID_TRAINING_TYPE);
        query.setGroupLevel(2);

        // The range [trainingId] to [trainingId, {}] covers every [trainingId, type] key. At group
        // level 2 each distinct type is one row, so any row means some non-deleted log carries
        // this training id.
        query.setStartKey(Collections.singletonList(trainingId));
        query.setEndKey(Arrays.asList(trainingId, new HashMap<>()));

        try {
            final QueryEnumerator queryEnumerator = query.run();
            return queryEnumerator.getCount() > 0;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public int getNumberOfCompletedTrainings() {
        // With no range or grouping this counts every row of the by-type view: non-deleted,
        // non-day-off logs with a trainingType and a timeStamp that does not parse to 0.
        final Query query = getQuery(VIEW_GET_ALL_TRAININGS_BY_TYPE);

        try {
            final QueryEnumerator queryEnumerator = query.run();
            return queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int getNumberOfCompletedTrainingsForType(int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_TRAININGS_BY_TYPE);
        // Same descending [type, {}]..[type] range as getAllTrainingLogsForType, used here only
        // for its row count.
        query.setDescending(true);
        query.setStartKey(Arrays.asList(trainingType, new HashMap<>()));
        query.setEndKey(Collections.singletonList(trainingType));

        try {
            final QueryEnumerator queryEnumerator = query.run();
            return queryEnumerator.getCount();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public RTrainingLog getLastCompletedTraining(int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_TIME);
        query.setDescending(true);
        // Keys are [type, timeStampFinished], so descending order with a limit of one yields the
        // log that finished last for that type, or null if there is none.
        query.setLimit(1);
        query.setStartKey(Arrays.asList(trainingType, new HashMap<>()));
        query.setEndKey(Collections.singletonList(trainingType));

        RTrainingLog trLog[] = listTrainingLogsWithQuery(query);
        if (trLog.length == 0)
            return null;

        return trLog[0];
    }

    public int getAchievementForTraining(long trainingId) {
        final Query query = getQuery(VIEW_GET_ACHIEVEMENT_FOR_TRAINING);
        query.setDescending(true);
        query.setLimit(1);
        // Group level 2 in descending order with a limit of one returns the group with the highest
        // achievement for this training id. The achievement is read from key element 1; a
        // non-Integer value fails the cast, and 0 is returned.
        query.setGroupLevel(2);

        query.setStartKey(Arrays.asList(trainingId, new HashMap<>()));
        query.setEndKey(Collections.singletonList(trainingId));

        try {
            final QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                return (Integer) ((AbstractList) row.getKey()).get(1);
            }
        } catch (ClassCastException | CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public RTrainingLog getTrainingLogById(long trainingId) {
        final Query query = getQuery(VIEW_GET_TRAININGS_BY_WORKOUT_ID);
        // With start and end both equal to the id, every log with that trainingId matches, and
        // only the first row is returned.
        query.setStartKey(trainingId);
        query.setEndKey(trainingId);
        RTrainingLog trLog[] = listTrainingLogsWithQuery(query);

        if (trLog.length == 0)
            return null;

        return trLog[0];
    }

    /**
     * Returns the reduced sum for one [parameter, type] group, whose concrete Number type follows
     * summarize. Returns 0L when no such group exists or the value is not a Number.
     */
    public Number getSumOfParameterAndType(String parameter, int trainingType) {
        final Query query = getQuery(VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_TYPE);
        query.setGroupLevel(2);
        query.setStartKey(Arrays.asList(parameter, trainingType));
        query.setEndKey(Arrays.asList(parameter, trainingType));

        try {
            final QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                return (Number) row.getValue();
            }
        } catch (ClassCastException | CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    public Number getSumOfParameterOfAllLogs(String parameter, boolean includeDeleted) {
        String viewName;

        if (includeDeleted)
            viewName = VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING_WITH_DELETED;
        else
            viewName = VIEW_GET_ALL_SUM_OF_PARAMS_FOR_TRAINING;

        final Query query = getQuery(viewName);
        // Group level 1 collapses keys [parameter, trainingId] to [parameter], so the single row
        // in the range [parameter]..[parameter, {}] sums that parameter over every training id.
        // For example, duration rows of 30 and 45 for two ids give one row with the value 75.
        query.setGroupLevel(1);

        query.setStartKey(Collections.singletonList(parameter));
        query.setEndKey(Arrays.asList(parameter, new HashMap<>()));

        try {
            final QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                return (Number) row.getValue();
            }
        } catch (ClassCastException | CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    public int[] getListOfStartedTrainingTypes() {
        final Query query = getQuery(VIEW_GET_ALL_ACTIVATED_TRAINING_TYPE);
        query.setGroupLevel(1);
        int[] result;

        try {
            final QueryEnumerator queryEnumerator = query.run();
            // Group level 1 on the scalar trainingType key gives one row per distinct type. A
            // non-Integer key makes the cast fail, and the whole result becomes an empty array.
            result = new int[queryEnumerator.getCount()];

            int count = 0;
            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                result[count] = (Integer) row.getKey();
                count++;
            }
        } catch (ClassCastException | CouchbaseLiteException e) {
            e.printStackTrace();
            result = new int[0];
        }

        return result;
    }

    /**
     * Static, so one value is shared by every InternalDAO instance. getWeight reloads it while it
     * is not above zero, and init and saveWeight reset it to zero.
     */
    private static double cachedWeight = 0.0;

    public void saveWeight(double weight, double date) {
        // Cleared first, so the next getWeight reads the view again instead of returning the old
        // value.
        cachedWeight = 0;

        // Flooring drops the fraction and leaves the day part that weightLogsForDate searches
        // from.
        date = Math.floor(date);
        RWeightLog[] weightLogs = weightLogsForDate(date);

        if (weightLogs.length == 0) {
            // If no document holds an entry for that day, a new default weight log is created to
            // take the record.
            weightLogs = new RWeightLog[] {RWeightLog.createDefaultInstance(database, bundleId, getCustomChannels())};
        }

        for (RWeightLog weightLog : weightLogs) {
            // removeRecordsForDate runs before addRecordForDate, so the record added for this date
            // is not caught by the removal.
            weightLog.removeRecordsForDate(date);
            weightLog.addRecordForDate(weight, date);
            weightLog.save();
        }
    }

    /**
     * Runs the weight-diff view without grouping, so its reducer sees every weight row in key
     * order and the single row carries the largest drop. Returns 0 when there are no rows.
     */
    public double getWeightDiffOverTime() {
        final Query query = getQuery(VIEW_WEIGHT_DIFF);

        try {
            final QueryEnumerator result = query.run();

            if (result.hasNext())
                return (double) result.next().getValue();

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return 0D;
    }

    public double getWeight() {
        if (cachedWeight > 0)
            return cachedWeight;

        // Descending by datetime key with a limit of one gives the entry with the latest datetime
        // string. Its weight string is parsed and cached, and the cache stays 0 when the view is
        // empty.
        final Query query = getQuery(VIEW_ALL_WEIGHTS);
        query.setDescending(true);
        query.setLimit(1);
        try {
            final QueryEnumerator result = query.run();

            if (result.hasNext())
                cachedWeight = Double.valueOf((String) result.next().getValue());

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        return cachedWeight;
    }

    protected RWeightLog[] weightLogsForDate(double date) {
        final Query query = getQuery(VIEW_ALL_WEIGHTS);
        // Keys are the datetime strings RWeightLog writes, with six decimals.
        query.setStartKey(String.format(Locale.ENGLISH, "%.6f", date));
        // The string range runs from the date with a zero fraction to that date plus 0.24. In the
        // yyyyMMdd.hhmmss layout the keys use, that spans the whole day's times up to 24:00:00.
        query.setEndKey(String.format(Locale.ENGLISH, "%.6f", date + 0.24));
        try {
            final QueryEnumerator result = query.run();
            // One RWeightLog is built per matching row, not per document, so a document with two
            // entries in the range appears twice in the array.
            final RWeightLog[] ret = new RWeightLog[result.getCount()];
            int i = 0;

            while (result.hasNext()) {
                final QueryRow row = result.next();
                ret[i++] = new RWeightLog(row.getDocument());
            }
            return ret;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return new RWeightLog[0];
    }

    /**
     * Maps each row's document through getTrainingLog, so the results come from the training-log
     * cache and also fill it. Returns an empty array when the query throws.
     */
    protected RTrainingLog[] listTrainingLogsWithQuery(Query query) {
        RTrainingLog trLogs[];

        try {
            final QueryEnumerator queryEnumerator = query.run();
            trLogs = new RTrainingLog[queryEnumerator.getCount()];

            int count = 0;
            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                trLogs[count] = getTrainingLog(row.getDocument());
                count++;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            trLogs = new RTrainingLog[0];
        }

        return trLogs;
    }

    /**
     * True only when the key exists, its value is non-null, and that value equals propertyValue. A
     * null propertyValue accepts any non-null value. Booleans are compared with equals, so false
     * matches a stored false but not a missing flag.
     */
    private <T> boolean propertyHasValue(final Map<String, Object> doc, final String propertyName, final T propertyValue) {
        if (!doc.containsKey(propertyName))
            return false;

        Object docValue = null;
        try {
            docValue = doc.get(propertyName);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        //to use null as a property value pass null in T propertyValue
        if (docValue == null || !(propertyValue == null || docValue.equals(propertyValue)))
            return false;

        return true;
    }

    /**
     * Presence test: true when the property exists with any non-null value.
     */
    private <T> boolean propertyHasValue(final Map<String, Object> doc, final String propertyName) {
        return propertyHasValue(doc, propertyName, null);
    }

    /**
     * getView returns the view registered under that name. Its map function is set only by
     * initCouchBaseViews, so init must have run first.
     */
    private Query getQuery(final String viewName) {
        final View view = database.getView(viewName);
        return view.createQuery();
    }

    /**
     * documentID must name an existing document, because getTrainingLog returns null otherwise and
     * the setter would throw. The change is made on the cached instance and then saved.
     */
    void updateUserNotesForTrLog(String notes, String documentID) {
        final RTrainingLog trainingLog = getTrainingLog(documentID);
        trainingLog.setNotes(notes);
        trainingLog.save();
    }

    /**
     * Same lookup-then-save pattern as updateUserNotesForTrLog. All three weather fields are set
     * before a single save.
     */
    void udpateWeatherForTrLog(float tempInC, int weatherConditionNum, int weatherProvider, String documentID) {
        final RTrainingLog trainingLog = getTrainingLog(documentID);
        trainingLog.setWeatherTemperature(tempInC);
        trainingLog.setWeatherConditions(weatherConditionNum);
        trainingLog.setWeatherProvider(weatherProvider);
        trainingLog.save();
    }

    /**
     * Same lookup-then-save pattern, and it needs an existing document id.
     */
    void udpateUserMoodForTrLog(int userMoodNumber, String documentID) {
        final RTrainingLog trainingLog = getTrainingLog(documentID);
        trainingLog.setUserMood(userMoodNumber);
        trainingLog.save();
    }

    /**
     * Group level 2 over [trainingId]..[trainingId, {}] returns one row per distinct
     * timeStampFinished for that id, in ascending order. The finish time is read back from key
     * element 1.
     */
    double[] getTimeOfTrainingCompletion(long trainingId) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_TIME + "2");

        query.setGroupLevel(2);

        query.setStartKey(Collections.singletonList(trainingId));
        query.setEndKey(Arrays.asList(trainingId, new HashMap<>()));

        double[] result;
        try {
            final QueryEnumerator queryEnumerator = query.run();

            result = new double[queryEnumerator.getCount()];

            int i = 0;
            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                final List keyList = (List) row.getKey();

                result[i++] = Type.parseDouble(keyList.get(1)); // timeStampFinished
            }

        } catch (CouchbaseLiteException e) {
            Log.wtf(TAG, e);
            result = new double[0];
        }

        return result;
    }

    /**
     * Same range and grouping as getTimeOfTrainingCompletion. Each row's value is the _id the
     * reducer picked for that group.
     */
    String[] getAllLogIdOfCompletedTrainings(long trainingId) {
        final Query query = getQuery(VIEW_GET_ALL_COMPLETED_TRAINING_TIME + "2");

        query.setGroupLevel(2);

        query.setStartKey(Collections.singletonList(trainingId));
        query.setEndKey(Arrays.asList(trainingId, new HashMap<>()));

        String[] result;
        try {
            final QueryEnumerator queryEnumerator = query.run();

            result = new String[queryEnumerator.getCount()];

            int i = 0;
            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();
                // Rows with a null value are skipped without advancing i, which leaves null slots
                // at the end of the array.
                if (row.getValue() != null) {
                    result[i++] = (String) row.getValue();
                }
            }
        } catch (CouchbaseLiteException e) {
            Log.wtf(TAG, e);
            result = new String[0];
        }

        return result;
    }

    void updatePhotoForTrLog(String documentID, String pathToJPEG) {
        final RTrainingLog trainingLog = getTrainingLog(documentID);

        trainingLog.setPhoto(pathToJPEG);
        trainingLog.save();
    }

    /**
     * Renders the double with six decimals and parses it as yyyyMMdd.hhmmss. If parsing fails, it
     * logs and falls back to the current time, so callers always get a Date.
     */
    private static Date dateFromDoubleFormat(double dateTime) {
        String date = String.format(Locale.ENGLISH, "%.6f", dateTime);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd.hhmmss", Locale.ENGLISH);
        Date d = fmt.parse(date, new ParsePosition(0));
        if (null != d)
            return d;

        Log.w(TAG, "Can't parse " + date);
        return new Date();
    }

    Pair<int[], float[]> weightValuesFromDate(double startDate, double endDate) {
        // start & end dates as yyyyMMdd, from the calendar's fields, so the device language's
        // digits play no part
        double start = Math.floor(DateUtils.dateTimeInDoubleFormat(startDate));
        double end = Math.floor(DateUtils.dateTimeInDoubleFormat(endDate));

        final Query query = getQuery(VIEW_ALL_WEIGHTS);

        // Ascending, so the arrays follow the datetime string order of the keys.
        query.setDescending(false);

        // Keys are compared as strings against the emitted datetime strings, which RWeightLog
        // writes with six decimals.
        query.setStartKey(String.format(Locale.ENGLISH, "%.6f", start));
        // Both keys carry a zero fraction, and string comparison against the six-decimal keys
        // decides which entries fall inside the range.
        query.setEndKey(String.format(Locale.ENGLISH, "%.6f", end));

        int[] dates;
        float[] weights;
        int index = 0;

        try {
            final QueryEnumerator queryEnumerator = query.run();
            // Both arrays are sized by the row count before filtering. Skipped rows leave
            // zero-filled slots at the end, and the count of valid entries is not returned.
            dates = new int[queryEnumerator.getCount()];
            weights = new float[queryEnumerator.getCount()];

            while (queryEnumerator.hasNext()) {
                final QueryRow row = queryEnumerator.next();

                // The key is the datetime string, converted back through Type.parseDouble to the
                // double that dateFromDoubleFormat reads.
                double date = Type.parseDouble(row.getKey());
                float weight = Type.parseFloat(row.getValue());

                // remove possible spoiled values
                Date d = dateFromDoubleFormat(date);
                // getDate gives only the day of the month, so entries from different months share
                // the same day number.
                int intDate = d.getDate();

                // Values kept are those from 10 to 300 inclusive: 10 and 300 pass, while 9.9 and
                // 300.1 are dropped.
                if (weight > 300 || weight < 10) {
                    continue;
                }

                dates[index] = intDate;
                weights[index] = weight;
                index ++;
            }
        } catch (CouchbaseLiteException ce) {
            Log.wtf(TAG, ce);
            // Returns null, not an empty pair, when the query throws.
            return null;
        }

        return new Pair<>(dates, weights);
    }

    /**
     * Read-or-create: if no food-and-water document exists, one is saved and the query runs again.
     * The list is therefore non-empty unless the database is null or a query throws. The methods
     * below treat the last element as the log to write.
     */
    List<RFoodAndWaterLog> getFoodAndWater() {
        List<RFoodAndWaterLog> result = new ArrayList<>();

        if (database == null)
            return result;

        final Query query = getQuery(VIEW_GET_FOOD_AND_WATER_LOGS);

        try {
            QueryEnumerator queryEnumerator = query.run();
            if (queryEnumerator.getCount() < 1) {
                RFoodAndWaterLog log = new RFoodAndWaterLog(database, bundleId, getCustomChannels());
                // type is set explicitly so that the new document passes the view's filter when
                // the query runs again.
                log.type = "RRA_FOOD_AND_WEIGHT_LOG";
                log.setFoodPlanStartDate(0L);
                log.setWaterLogs(new HashMap<String, Integer>());

                log.save();

                queryEnumerator = query.run();
            }

            while (queryEnumerator.hasNext()) {
                RFoodAndWaterLog log = new RFoodAndWaterLog(queryEnumerator.next().getDocument());
                result.add(log);
            }

        } catch (CouchbaseLiteException ce) {
            Log.wtf(TAG, ce);
        }

        return result;
    }

    /**
     * Leaves today's amount on one log only. For example, with logs A {today: 3} and B {today: 2}
     * and an amount of 5, A becomes 0, B is chosen and becomes 5, and both are saved, so
     * getNumberOfWaterConsumedToday returns 5.
     */
    void setNumberOfWaterConsumedToday(int amount) {
        List<RFoodAndWaterLog> result = getFoodAndWater();
        List<RFoodAndWaterLog> modifiedFoodAndWaterLogs = new ArrayList<>();
        // The day key is today's value from DateUtils as a plain decimal string, the same format
        // getNumberOfWaterConsumedToday reads.
        String strDay = String.format(Locale.ENGLISH, "%d", DateUtils.getTodayDate());

        RFoodAndWaterLog oneToSave = null;

        for (RFoodAndWaterLog l : result) {
            boolean haveRec = l.getWaterLogs().get(strDay) != null;

            if (haveRec) {
                // erase old records, to not overlay
                Map<String, Integer> waters = new HashMap<>(l.getWaterLogs());
                waters.put(strDay, 0);

                l.setWaterLogs(waters);

                modifiedFoodAndWaterLogs.add(l);
                oneToSave = l;
            }
        }

        if (oneToSave == null && result.size() > 0) {
            // no record for today, use the last log
            oneToSave = result.get(result.size() - 1);
            modifiedFoodAndWaterLogs.add(oneToSave);
        }

        // Needs oneToSave to be set, which needs at least one log from getFoodAndWater.
        Map<String, Integer> water = new HashMap<>(oneToSave.getWaterLogs());
        water.put(strDay, amount);
        oneToSave.setWaterLogs(water);


        // Only the logs zeroed above and the one chosen for the amount are saved.
        for (RFoodAndWaterLog l : modifiedFoodAndWaterLogs) {
            l.save();
        }
    }

    /**
     * Sums today's entry over all logs. After setNumberOfWaterConsumedToday only one log holds a
     * non-zero value for today, so the sum equals the amount that was set.
     */
    int getNumberOfWaterConsumedToday() {
        List<RFoodAndWaterLog> result = getFoodAndWater();

        String strDay = String.format(Locale.ENGLISH, "%d", DateUtils.getTodayDate());

        int sum = 0;
        for (RFoodAndWaterLog l : result) {
            if (l.getWaterLogs().get(strDay) != null) {
                sum += l.getWaterLogs().get(strDay);
            }
        }

        return sum;
    }


    long getStartDateOfFoodPlan() {
        // Long.MAX_VALUE marks "none found" and is turned into 0. Logs holding 0, the value new
        // logs get, are ignored, and the smallest positive date wins.
        long startDate = Long.MAX_VALUE;

        for (RFoodAndWaterLog l : getFoodAndWater()) {
            // get initial date
            if (l.getFoodPlanStartDate() > 0 && l.getFoodPlanStartDate() < startDate)
                startDate = l.getFoodPlanStartDate();
        }

        if (startDate == Long.MAX_VALUE) {
            startDate = 0;
        }

        return startDate;
    }

    /**
     * Writes today only to the last log. Because getStartDateOfFoodPlan takes the smallest
     * positive value, an earlier date on another log still wins.
     */
    void setFoodPlanWillStartToday() {
        List<RFoodAndWaterLog> result = getFoodAndWater();

        if (result.size() > 0) {
            RFoodAndWaterLog one = result.get(result.size() - 1);
            one.setFoodPlanStartDate(DateUtils.getTodayDate());
            one.save();
        }
    }

    /**
     * Favorites live on the last log from getFoodAndWater. A null list is replaced with a new one,
     * an id already present is not added again, and nothing is saved in that case.
     */
    void addToFavorites(int recipeId) {
        List<RFoodAndWaterLog> result = getFoodAndWater();

        if (result == null || result.size() == 0)
            return;

        RFoodAndWaterLog lastFoodAndWaterLog = result.get(result.size() - 1);

        List<Integer> favorites = lastFoodAndWaterLog.getFavorites() != null
                ? lastFoodAndWaterLog.getFavorites()
                : new ArrayList<Integer>(4);

        if (!favorites.contains(recipeId)) {
            favorites.add(recipeId);

            lastFoodAndWaterLog.setFavorites(favorites);
            lastFoodAndWaterLog.save(); // only save change
        }
    }

    boolean removeFromFavorites(int recipeId) {
        List<RFoodAndWaterLog> result = getFoodAndWater();

        if (result == null || result.size() == 0)
            return false;

        RFoodAndWaterLog lastFoodAndWaterLog = result.get(result.size() - 1);
        List<Integer> favorites = lastFoodAndWaterLog.getFavorites();

        if (favorites != null && favorites.contains(recipeId)) {
            // Boxing first selects List.remove(Object). Passing the int would call remove(int
            // index) and drop the element at that position instead.
            favorites.remove(new Integer(recipeId));
            lastFoodAndWaterLog.save();

            return true;
        }

        // nothing removed
        return false;
    }

    boolean isFavorite(int recipeId) {
        List<RFoodAndWaterLog> result = getFoodAndWater();
        List<Integer> favorites;

        if (result == null || result.size() == 0)
            return false;

        RFoodAndWaterLog lastFoodAndWaterLog = result.get(result.size() - 1);
        favorites = lastFoodAndWaterLog.getFavorites();

        if (favorites == null)
            return false;

        return favorites.contains(recipeId);
    }

    /**
     * Copies the last log's favorite ids into a fresh int array, which is empty when there is no
     * log or no favorites list.
     */
    int[] getFavorites() {
        int i = 0;
        List<RFoodAndWaterLog> result = getFoodAndWater();
        int[] ret = new int[0];

        if (result == null || result.size() == 0)
            return ret;

        RFoodAndWaterLog lastFoodAndWaterLog = result.get(result.size() - 1);

        if (lastFoodAndWaterLog.getFavorites() != null) {
            ret = new int[lastFoodAndWaterLog.getFavorites().size()];

            for (int id: lastFoodAndWaterLog.getFavorites()) {
                ret[i] = id;
                i++;
            }
        }

        return ret;
    }

    ShoppingList getShoppingListForWeek(long week) {
        long startDate = getStartDateOfFoodPlan();

        // No food plan has started, so no list is looked up or created, and callers get null.
        if (startDate == 0) {
            return null;
        }

        final Query query = getQuery(VIEW_GET_SHOPPING_LIST);
        query.setStartKey(week);
        query.setEndKey(week);
        query.setInclusiveStart(true);

        try {
            final QueryEnumerator result = query.run();

            ShoppingList shoppingList = null;
            // The first document for this week whose plan start date equals the current one is
            // returned as it is.
            for (final QueryRow row : result) {
                shoppingList = new ShoppingList(row.getDocument());
                if (shoppingList.getFoodPlanStartDate() == startDate) {
                    return shoppingList;
                }
            }
            // Otherwise the last document seen for the week is given the current plan start
            // through setLastFoodPlanStartDate, saved and returned.
            if (shoppingList != null) {
                shoppingList.setLastFoodPlanStartDate(startDate);
                shoppingList.save();
                return shoppingList;
            }
        } catch (CouchbaseLiteException ce) {
            RemoteLog.logException(ce);
        }

        // Reached when the week has no document or the query threw. The new list gets only its
        // week and type before it is saved.
        ShoppingList shoppingList = new ShoppingList(database, bundleId, getCustomChannels());
        shoppingList.setWeek(week);
        shoppingList.setType("RRA_SHOPPING_LIST_LOG");
        shoppingList.save();

        return shoppingList;
    }

    /**
     * Toggles recipe links for one ingredient in the week's cart, keyed by the ingredient id as a
     * string, after removing duplicate links. For example, with cart "7" -> [1, 2], links [1] are
     * all present, so they are removed, leaving [2], and false is returned. Links [1, 3] are not
     * all present, so [1, 2, 3] is stored and true returned. False also means that no shopping
     * list exists.
     */
    boolean addOrRemoveIngredient(long ingredientId, long week, long[] links) {
        List<Long> longList = Longs.asList(links);
        Set<Long> set = new HashSet<>(longList);
        List<Long> recipeIds = new ArrayList<>(set);

        ShoppingList shoppingList = getShoppingListForWeek(week);
        if (shoppingList == null) {
            return false;
        }

        final String key = Long.toString(ingredientId);
        final Map<String, List<Long>> cart = shoppingList.getShoppingCart() != null
                ? new HashMap<>(shoppingList.getShoppingCart())
                : new HashMap<String, List<Long>>();

        boolean result;
        if (!cart.containsKey(key)) {
            result = true;
            cart.put(key, recipeIds);
        } else {
            Set<Long> recipeIdsSet = new HashSet<>(cart.get(key));
            Set<Long> recipesToUpdate = new HashSet<>(recipeIds);

            // A set emptied by the removal stays in the cart as an empty list; the key is not
            // deleted.
            if (recipeIdsSet.containsAll(recipesToUpdate)) {
                result = false;
                recipeIdsSet.removeAll(recipesToUpdate);
            } else {
                result = true;
                recipeIdsSet.addAll(recipesToUpdate);
            }

            // The stored order follows HashSet iteration, not the order of the links.
            cart.put(key, new ArrayList<>(recipeIdsSet));
        }

        shoppingList.setShoppingCart(cart);
        shoppingList.save();

        return result;
    }

    /**
     * Returns true when the recipe is added to removedRecipes, and false when it is taken out
     * again or no shopping list exists.
     */
    boolean addOrRemoveRecipe(long recipeId, long week) {
        ShoppingList shoppingList = getShoppingListForWeek(week);
        if (shoppingList == null) {
            return false;
        }

        List<Long> removedRecipes = shoppingList.getRemovedRecipes() != null
                ? new ArrayList<>(shoppingList.getRemovedRecipes())
                : new ArrayList<Long>();
        boolean result;

        if (!removedRecipes.contains(recipeId)) {
            result = true;
            removedRecipes.add(recipeId);
        } else {
            result = false;
            // recipeId is a long, which cannot narrow to int, so this calls remove(Object) with a
            // boxed Long and removes the element by value.
            removedRecipes.remove(recipeId);
        }

        shoppingList.setRemovedRecipes(removedRecipes);
        shoppingList.save();

        return result;
    }

    /**
     * Narrows the difficulty to float before storing it. Like the other update methods, it needs
     * the id of an existing document.
     */
    public void saveDifficultyForTrainingId(final double selectedDiff, final String documentID) {
        final RTrainingLog trainingLog = getTrainingLog(documentID);
        trainingLog.setDifficulty((float) selectedDiff);
        trainingLog.save();
    }
}
