/*
 * Throwable that bundles a ConferenceStateEvent with an underlying Throwable, which may be null,
 * so both travel together as one failure value.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.events.sdk.ConferenceStateEvent;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceCreationUnexpectedErrorException extends Throwable {

    private ConferenceCreationUnexpectedErrorException() {
    }

    /**
     * The wrapped throwable is kept only in the exception field and is not chained as the cause,
     * so getCause() returns null.
     */
    public ConferenceCreationUnexpectedErrorException(@NonNull ConferenceStateEvent event, @Nullable Throwable e) {
        this();
        this.event = event;
        this.exception = e;
    }

    @NonNull
    public ConferenceStateEvent event;

    @Nullable
    public Throwable exception;
}
