/*
 * Lists the telemetry components by their fixed strings. contains matches text exactly and
 * case-sensitively against those strings, so null or unknown text gives false.
 */
package com.calvofen.sdk.services.telemetry;

public enum SdkComponent {

    APP("app"),
    MEDIA("media"),
    SDK("android-sdk"),
    CAC("cac"),
    CACDB("cacdb"),
    ;

    public final String componentName;

    SdkComponent(String componentName) {
        this.componentName = componentName;
    }

    public static boolean contains(String text) {
        for (SdkComponent it : SdkComponent.values()) {
            if (it.componentName.equals(text)) return true;
        }

        return false;
    }
}
