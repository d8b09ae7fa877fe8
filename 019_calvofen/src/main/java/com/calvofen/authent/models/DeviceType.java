/*
 * Maps device kinds to integer codes. fromId turns a code back into a constant, and any code
 * outside 0 to 4, such as 7 or -1, falls through to WINDOWS.
 */
package com.calvofen.authent.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum  DeviceType {
    WINDOWS(0),
    IPHONE(1),
    ANDROID(2),
    PSTN(3),
    MAC(4);

    @JsonProperty("device_type")
    private final int value;

    public int value() {
        return value;
    }

    DeviceType(int i) {
        value = i;
    }

    /**
     * For codes 0 to 4, fromId(x.value()) returns x.
     */
    public static DeviceType fromId(int value) {
        switch (value) {
            case 1:
                return IPHONE;
            case 2:
                return ANDROID;
            case 3:
                return PSTN;
            case 4:
                return MAC;
            default:
            case 0:
                return WINDOWS;
        }
    }
}
