/*
 * Event that reports whether declining a conference succeeded, as one public boolean.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class DeclineConferenceResultEvent {
    public boolean success;

    public DeclineConferenceResultEvent(boolean success) {
        this.success = success;
    }
}
