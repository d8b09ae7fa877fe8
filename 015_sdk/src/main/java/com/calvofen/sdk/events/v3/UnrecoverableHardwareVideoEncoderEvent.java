package com.calvofen.sdk.events.v3;

import androidx.annotation.Nullable;

/**
 * The hardware video encoder failed in the conference; exception is the failure, null when it was
 * not kept.
 */
public class UnrecoverableHardwareVideoEncoderEvent {
    @Nullable
    public final Throwable exception;

    public UnrecoverableHardwareVideoEncoderEvent(@Nullable Throwable exception) {
        this.exception = exception;
    }
}
