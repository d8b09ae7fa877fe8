/*
 * Throwable that bundles a ConferenceStateEvent with a ServerErrorMessage, so both travel together
 * as one failure value.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.sdk.ConferenceStateEvent;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceCreationServerErrorException extends Throwable {
    private ConferenceCreationServerErrorException() {
    }

    /**
     * Both arguments are stored in public fields as given. The Throwable gets no message or cause,
     * so getMessage() returns null and readers use event and error instead.
     */
    public ConferenceCreationServerErrorException(@NonNull ConferenceStateEvent event, @NonNull ServerErrorMessage message) {
        this();
        this.event = event;
        this.error = message;
    }

    @NonNull
    public ConferenceStateEvent event;

    @NonNull
    public ServerErrorMessage error;
}
