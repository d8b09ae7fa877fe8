// Stand-in for the maker's Dolby Voice codec alarms, each with the property name telemetry reports it under.
package com.calvofen.android.media.utils;

public enum DvcAlarm {
    CONNECTIVITY("connectivity"),
    CAPTURE("capture");

    private final String property;

    DvcAlarm(String property) {
        this.property = property;
    }

    public String toAlarmProperty() {
        return property;
    }
}
