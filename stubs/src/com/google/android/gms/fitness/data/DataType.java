// Plain stand-in for Google Fit's DataType: a name and the fields each of its points holds.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height", Field.FIELD_HEIGHT);
    /**
     * Only an average field here; Google Fit's weight summary also holds maximum and minimum.
     */
    public static final DataType AGGREGATE_WEIGHT_SUMMARY =
            new DataType("com.google.weight.summary", Field.FIELD_AVERAGE);
    public static final DataType AGGREGATE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", new Field("calories"));
    public static final DataType AGGREGATE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", new Field("distance"));

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
