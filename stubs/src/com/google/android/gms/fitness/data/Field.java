// Plain stand-in for Google Fit's Field: one named float field of a data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_HEIGHT = new Field("height");
    public static final Field FIELD_AVERAGE = new Field("average");

    private final String name;

    Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
