// Plain stand-in for Google Fit's DataSource: the app stream data points come from.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private String appPackageName;
    private DataType dataType;
    private String name;
    private String streamName;
    private int type;

    private DataSource() {
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "DataSource{" + dataType + ":" + appPackageName + ":" + streamName + ", name=" + name
                + ", type=" + type + "}";
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(String appPackageName) {
            source.appPackageName = appPackageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            source.name = name;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        /**
         * Returns the same instance on every call and checks nothing, whereas Google Fit's builder
         * requires a data type.
         */
        public DataSource build() {
            return source;
        }
    }
}
