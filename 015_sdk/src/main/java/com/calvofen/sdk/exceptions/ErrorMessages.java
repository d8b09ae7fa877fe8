/*
 * Builds the error texts for invalid video forwarding options. The join variants refuse a join,
 * and the others refuse a later change. The two max-streams texts append the rejected value; for
 * example, -1 ends the text with ": -1".
 */
package com.calvofen.sdk.exceptions;

import androidx.annotation.NonNull;

/**
 * Texts of the errors raised on invalid video forwarding options, at join and afterwards.
 */
public final class ErrorMessages {

    /**
     * Only static methods; the private constructor blocks instances.
     */
    private ErrorMessages() {
    }

    @NonNull
    public static String joinVideoForwardingStrategyError() {
        return "Can't join with the CLOSEST_USER video forwarding strategy without spatial audio";
    }

    @NonNull
    public static String joinForwardingMaxStreamsError(int maxStreams) {
        return "Can't join with a negative maximum of forwarded videos: " + maxStreams;
    }

    @NonNull
    public static String videoForwardingStrategyError() {
        return "The CLOSEST_USER video forwarding strategy needs spatial audio";
    }

    @NonNull
    public static String videoForwardingMaxStreamsError(int maxStreams) {
        return "The maximum of forwarded videos can't be negative: " + maxStreams;
    }
}
