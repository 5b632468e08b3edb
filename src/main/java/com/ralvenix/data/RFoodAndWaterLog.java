/*
 * Persists a string-to-integer water log map, a long food plan start value and a list of favorite
 * integers in one Couchbase Lite document. It uses the base class's save, which calls
 * initProperties to write the three keys next to the shared ones. Reading decides which stored
 * value is the start date by checking which one is numeric.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RFoodAndWaterLog extends RCouchDataBase {

    static final String RRA_FOOD_AND_WEIGHT_LOG = "RRA_FOOD_AND_WEIGHT_LOG";
    static final String WATER_LOGS_PROP = "waterLogs";
    static final String FOOD_START_DATE_PROP = "foodPlanStartDate";
    static final String FAVORITES_PROP = "favorites";

    private Map<String, Integer> waterLogs;
    private long foodPlanStartDate;
    private List<Integer> favorites;

    public RFoodAndWaterLog(Document rev) {
        super(rev);

        Object foodPlanStartDateObj = rev.getProperty(FOOD_START_DATE_PROP);
        Object waterLogsObj = rev.getProperty(WATER_LOGS_PROP);

        // Also accept documents where the two values are stored under each other's keys
        if(foodPlanStartDateObj instanceof Number) {
            foodPlanStartDate = Type.parseLong(foodPlanStartDateObj);

            waterLogs = Type.getObjectOfType(waterLogsObj, new HashMap<>());
        } else {
            foodPlanStartDate = Type.parseLong(waterLogsObj);

            waterLogs = Type.getObjectOfType(foodPlanStartDateObj, new HashMap<>());
        }

        favorites = Type.getObjectOfType(rev.getProperty(FAVORITES_PROP), new ArrayList<>());
    }

    /**
     * waterLogs and favorites stay null here and are saved as null unless their setters are called
     * first.
     */
    public RFoodAndWaterLog(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        type = RRA_FOOD_AND_WEIGHT_LOG;
    }

    @Override
    protected void initProperties(Map<String, Object> properties) {
        super.initProperties(properties);

        // Values are written under their normal keys, so a swapped document is stored in the
        // normal layout on its next save.
        properties.put(WATER_LOGS_PROP, waterLogs);
        properties.put(FOOD_START_DATE_PROP, foodPlanStartDate);
        properties.put(FAVORITES_PROP, favorites);
    }

    public void setFoodPlanStartDate(long foodPlanStartDate) {
        this.foodPlanStartDate = foodPlanStartDate;
    }

    public void setWaterLogs(Map<String, Integer> waterLogs) {
        this.waterLogs = waterLogs;
    }


    public Map<String, Integer> getWaterLogs() {
        return waterLogs;
    }

    public long getFoodPlanStartDate() {
        return foodPlanStartDate;
    }


    public List<Integer> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<Integer> favorites) {
        this.favorites = favorites;
    }
}
