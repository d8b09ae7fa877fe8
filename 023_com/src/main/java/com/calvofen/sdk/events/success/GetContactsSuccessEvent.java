/*
 * Carries a list of DefaultUserProfile contacts as a SuccessEvent, mapped by Jackson to the
 * contacts JSON property. The list starts null until it is set or read in.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultUserProfile;

import java.util.List;

/**
 * Jackson skips JSON properties with no matching member rather than failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetContactsSuccessEvent extends SuccessEvent {

    /**
     * Public, so the list can also be changed directly, bypassing setContacts.
     */
    @JsonProperty("contacts")
    public List<DefaultUserProfile> contacts;

    public List<DefaultUserProfile> getContacts() {
        return contacts;
    }

    public void setContacts(List<DefaultUserProfile> contacts) {
        this.contacts = contacts;
    }
}
