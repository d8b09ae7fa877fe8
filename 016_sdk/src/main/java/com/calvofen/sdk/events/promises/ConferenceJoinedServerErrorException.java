/*
 * Throwable that pairs a ConferenceStateEvent with a ServerErrorMessage, so both reach the handler
 * as one failure value.
 */
package com.calvofen.sdk.events.promises;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.sdk.ConferenceStateEvent;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceJoinedServerErrorException extends Throwable {

    private ConferenceJoinedServerErrorException() {
    }

    /**
     * Neither value is passed to Throwable, so getMessage() stays null. The order of the two
     * assignments does not matter, since both fields are independent.
     */
    public ConferenceJoinedServerErrorException(@NonNull ConferenceStateEvent event, @NonNull ServerErrorMessage message) {
        this();
        this.error = message;
        this.event = event;
    }

    @NonNull
    public ConferenceStateEvent event;

    @NonNull
    public ServerErrorMessage error;
}
