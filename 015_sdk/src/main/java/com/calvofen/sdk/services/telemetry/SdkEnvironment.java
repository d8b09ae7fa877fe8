package com.calvofen.sdk.services.telemetry;

/**
 * The framework an application runs the SDK from, registered as a telemetry component.
 */
public enum SdkEnvironment {
    UXKIT,
    CORDOVA,
    REACT_NATIVE
}
