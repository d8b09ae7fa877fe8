// Stand-in for the maker's comfort noise levels, a setting the media engine keeps for the Dolby Voice codec.
package com.calvofen.android.media.utils;

public enum ComfortNoiseLevel {
    DEFAULT,
    OFF,
    LOW,
    MEDIUM
}
