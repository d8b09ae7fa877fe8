package com.calvofen.sdk.exceptions;

/**
 * Thrown or rejected when the SDK, or the service needed, is not initialized yet.
 */
public class CalvofenSDKNotInitializedException extends IllegalStateException {
    public CalvofenSDKNotInitializedException() {
        super("The SDK is not initialized");
    }

    public CalvofenSDKNotInitializedException(String message) {
        super(message);
    }
}
