/*
 * Decoded event holding the user id and contact id of an OWN_CONTACT_REMOVED payload; unknown keys
 * are ignored.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.utils.InternalEvent;

@JsonTypeName(EventNames.OWN_CONTACT_REMOVED)
@JsonIgnoreProperties(ignoreUnknown = true)
@InternalEvent
public class OwnContactRemovedEvent extends Event {
    public String userId;

    public String contactId;

    @Override
    public String getType() {
        return EventNames.OWN_CONTACT_REMOVED;
    }
}
