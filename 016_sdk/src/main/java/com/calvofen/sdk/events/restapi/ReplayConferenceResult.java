package com.calvofen.sdk.events.restapi;

import com.calvofen.sdk.utils.FromRestAPI;
import com.calvofen.sdk.utils.InternalEvent;

/**
 * The fields are public and stay null (false) when the response omits them.
 */
@InternalEvent
@FromRestAPI
public class ReplayConferenceResult {
    public String conferenceId;
    public String conferenceAlias;
    public boolean isProtected;
    public String ownerToken;
}
