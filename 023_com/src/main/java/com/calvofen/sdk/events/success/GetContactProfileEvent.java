/*
 * Plain holder for a single DefaultContact, outside the SuccessEvent hierarchy. The contact can be
 * replaced through setUsers.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.models.impl.DefaultContact;

public class GetContactProfileEvent {

    /**
     * The field holds one object, yet Jackson maps it to the plural profiles JSON property.
     */
    @JsonProperty("profiles")
    DefaultContact users;

    public GetContactProfileEvent(DefaultContact users) {
        this.users = users;
    }

    public DefaultContact getUsers() {
        return users;
    }

    public void setUsers(DefaultContact users) {
        this.users = users;
    }
}
