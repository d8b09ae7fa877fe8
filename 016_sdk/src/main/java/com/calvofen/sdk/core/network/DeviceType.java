/*
 * Maps the numeric device_type codes 0 to 4 to enum constants and back, so each constant carries
 * its wire number.
 */
package com.calvofen.sdk.core.network;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum  DeviceType {
    WINDOWS(0),
    IPHONE(1),
    ANDROID(2),
    PSTN(3),
    MAC(4),
    ;

    @JsonProperty("device_type")
    private final int value;

    private DeviceType(int value) {
        this.value = value;
    }

    public int value () {
        return value;
    }

    public static DeviceType fromId(int value) {
        switch (value) {
            // The default label shares the case 0 branch, so an unknown code such as 7 returns
            // WINDOWS instead of failing.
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
