// Plain stand-in for Google Fit's Session: a named, identified workout over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private String name;
    private String identifier;
    private String activity;
    private long startTimeMillis;
    private long endTimeMillis;
    private long activeTimeMillis;

    private Session() {
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getActiveTime(TimeUnit timeUnit) {
        return timeUnit.convert(activeTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            session.startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            session.endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit timeUnit) {
            session.activeTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        /**
         * Nothing is checked here, whereas Google Fit's builder rejects a session with no start
         * time or an end time before the start.
         */
        public Session build() {
            return session;
        }
    }
}
