/*
 * Pairs each device kind with a fixed integer code, and turns a code back into its kind.
 */
package com.calvofen.sdk.networking;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceType {
    WINDOWS(0),
    IPHONE(1),
    ANDROID(2),
    PSTN(3),
    MAC(4);

    @JsonProperty("device_type")
    private final int value;

    DeviceType(int n) {
        value = n;
    }

    public int value() {
        return value;
    }

    public static DeviceType fromId(int id) {
        switch (id) {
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
        // Any code outside 0 to 4, negatives included, falls back to WINDOWS instead of failing,
        // so an unknown code is indistinguishable from 0.
        return WINDOWS;
    }
}
