package com.calvofen.sdk.events.restapi;

import com.calvofen.sdk.utils.FromRestAPI;
import com.calvofen.sdk.utils.InternalEvent;

/**
 * Both fields are public and stay null when the response omits them.
 */
@InternalEvent
@FromRestAPI
public class ReplayConferenceResult {
    public String conferenceId;
    public String conferenceAlias;
}
