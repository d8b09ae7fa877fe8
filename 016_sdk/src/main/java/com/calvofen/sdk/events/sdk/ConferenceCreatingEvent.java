/*
 * Event holding a conference alias and id, both stored as given, so either may be null.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class ConferenceCreatingEvent {
    public String  conferenceAlias;
    public String  conferenceId;

    public ConferenceCreatingEvent(String conferenceAlias, String conferenceId){
        this.conferenceAlias= conferenceAlias;
        this.conferenceId = conferenceId;

    }
}
