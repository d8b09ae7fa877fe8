package com.calvofen.sdk.services.screenshare;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

/**
 * Event requesting the user's permission to share their screen
 */
@Annotate
public class RequestScreenSharePermissionEvent
{
    @NoDocumentation
    public RequestScreenSharePermissionEvent()
    {
    }
}
