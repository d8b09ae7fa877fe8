/*
 * Deprecated event decoded for the OWN_USER_INVITED type id, carrying a user id, conference
 * details and guest profiles.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.ConferenceInfos;
import com.calvofen.sdk.models.v1.UserProfile;
import com.calvofen.sdk.utils.DeprecatedSince;

import java.util.List;

@DeprecatedSince("3.6")
@Deprecated
@JsonTypeName(EventNames.OWN_USER_INVITED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnUserInvited extends Event {
    public String userId;

    /**
     * Filled from the JSON key conference. getGuests returns the guests list as stored, which is
     * null if the payload has no guests key.
     */
    @JsonProperty("conference")
    public ConferenceInfos conferenceInfos;

    public List<UserProfile> guests;

    public List<UserProfile> getGuests() {
        return guests;
    }

    @Override
    public String getType() {
        return EventNames.OWN_USER_INVITED;
    }
}
