/*
 * Throwable that pairs a ConferenceStateEvent with a possibly null underlying Throwable, so both
 * reach the handler as one failure value.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.events.sdk.ConferenceStateEvent;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceJoinedUnexpectedErrorException extends Throwable {

    private ConferenceJoinedUnexpectedErrorException() {
    }

    /**
     * The cause lives only in the exception field rather than in Throwable's cause, so stack
     * traces will not show it.
     */
    public ConferenceJoinedUnexpectedErrorException(@NonNull ConferenceStateEvent event, @Nullable Throwable e) {
        this();
        this.event = event;
        this.exception = e;
    }

    @NonNull
    public ConferenceStateEvent event;

    @Nullable
    public Throwable exception;
}
