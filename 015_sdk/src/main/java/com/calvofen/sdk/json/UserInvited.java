/*
 * Maps an EventNames.USER_INVITED message naming the conference and the invitee's participant id
 * and external id.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A participant was invited to a conference.
 */
@JsonTypeName(EventNames.USER_INVITED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInvited extends Event {
    public String conferenceId;
    public String participantId;
    public String externalId;

    @Override
    public String getType() {
        return EventNames.USER_INVITED;
    }
}
