/*
 * Carries a list of DefaultContact entries as a SuccessEvent. Jackson annotations map the list to
 * and from the contacts JSON property.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultContact;

import java.util.List;

/**
 * When Jackson reads this type, JSON properties with no matching member are skipped instead of
 * raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DispatchContactEvent extends SuccessEvent{

    @JsonProperty("contacts")
    public List<DefaultContact> contacts;

    /**
     * The list is stored as given. The field is also public, so it can be changed without going
     * through the setter.
     */
    public DispatchContactEvent(List<DefaultContact> contacts) {
        this.contacts = contacts;
    }

    public List<DefaultContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<DefaultContact> contacts) {
        this.contacts = contacts;
    }
}
