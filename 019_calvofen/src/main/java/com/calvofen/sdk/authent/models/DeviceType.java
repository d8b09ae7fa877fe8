/*
 * Device kinds, each mapped to a fixed integer code that is serialised under the name device_type.
 */
package com.calvofen.sdk.authent.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceType {
    WINDOWS(0),
    IPHONE(1),
    ANDROID(2),
    PSTN(3),
    MAC(4);

    @JsonProperty("device_type")
    private final int value;

    DeviceType(int i) {
        value = i;
    }

    public int value() {
        return value;
    }

    public static DeviceType fromId(int id) {
        switch (id) {
            // default shares the case 0 branch, so any unknown id falls back to WINDOWS; for
            // example, fromId(7) returns WINDOWS.
            default:
            case 0:
                return WINDOWS;
            case 1:
                return IPHONE;
            case 2:
                return ANDROID;
            case 3:
                return PSTN;
            case 4:
                return MAC;
        }
    }
}
