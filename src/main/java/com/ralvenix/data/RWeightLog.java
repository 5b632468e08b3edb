/*
 * Holds a user's weight history as a list of small string maps inside one stored document. A new
 * log comes from createDefaultInstance with its type set, and a stored one is rebuilt from a
 * Document. initProperties puts the list back beside the base class's properties. To replace a
 * day's weight, callers call removeRecordsForDate and then addRecordForDate.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Weight records, each {datetime, weight} as strings; datetime is the date as yyyyMMdd.HHmmss
 * with six decimals, so text order is date order.
 */
public class RWeightLog extends RCouchDataBase {

    static final String RRA_WEIGHT_LOG_TYPE_NAME = "RRA_WEIGHT_LOG_TYPE_NAME";
    static final String WEIGHT_VALUES_PROPERTY = "weightValues";
    static final String DATETIME_PROPERTY = "datetime";
    static final String WEIGHT_PROPERTY = "weight";

    /**
     * Each entry added here is a map with datetime and weight text, kept in the order the entries
     * were added.
     */
    ArrayList<HashMap> weightValues = new ArrayList<>();

    private RWeightLog(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        type = RRA_WEIGHT_LOG_TYPE_NAME;
    }

    public RWeightLog(Document rev) {
        super(rev);

        weightValues = Type.getObjectOfType(rev.getProperty(WEIGHT_VALUES_PROPERTY), new ArrayList<HashMap>());
    }

    public static RWeightLog createDefaultInstance(Database database, String appId, ArrayList<String> customChannel) {
        return new RWeightLog(database, appId, customChannel);
    }

    @Override
    protected void initProperties(Map<String, Object> properties) {
        super.initProperties(properties);

        properties.put(WEIGHT_VALUES_PROPERTY, weightValues);
    }

    /**
     * Removes every record of the day of date (yyyyMMdd.HHmmss).
     */
    public void removeRecordsForDate(double date) {
        Iterator<HashMap> iterator = weightValues.iterator();
        while (iterator.hasNext()) {
            // Only the day part counts: for date 20240115.0930 a record "20240115.184500" floors
            // to 20240115 and is removed, while "20240116.000000" stays. The iterator's remove
            // avoids a ConcurrentModificationException.
            if (Math.floor(Type.parseDouble(iterator.next().get(DATETIME_PROPERTY))) == Math.floor(date)) {
                iterator.remove();
            }
        }
    }

    public void addRecordForDate(double weight, double date) {
        HashMap<String, String> record = new HashMap<>();
        // Six decimals keep every HHmmss digit, so 20240115.093 is stored as "20240115.093000".
        // The English locale keeps the dot on devices that use a comma.
        record.put(DATETIME_PROPERTY, String.format(Locale.ENGLISH, "%.6f", date));
        record.put(WEIGHT_PROPERTY, Double.toString(weight));
        weightValues.add(record);
    }
}
