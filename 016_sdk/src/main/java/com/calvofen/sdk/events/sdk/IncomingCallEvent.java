/*
 * Event that names the conference of an incoming call by its id, stored unchanged.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class IncomingCallEvent {
    public String conferenceId;

    public IncomingCallEvent(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
