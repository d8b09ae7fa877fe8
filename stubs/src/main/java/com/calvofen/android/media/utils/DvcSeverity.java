// Stand-in for the maker's severities of the Dolby Voice codec alarms (red / amber / green).
package com.calvofen.android.media.utils;

public enum DvcSeverity {
    UNKNOWN,
    GREEN,
    AMBER,
    RED
}
