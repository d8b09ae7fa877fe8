package com.calvofen.sdk.utils;

/**
 * The sounds the SDK plays, each of which the application may replace with its own file.
 */
public enum AudioType {
    RING
}
