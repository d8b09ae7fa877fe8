/*
 * Request body for the user update endpoint; Jackson writes name and avatarUrl under their field
 * names and conferenceId under cid.
 */
package com.calvofen.sdk.authent.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserInfoUpdateBody {
    @Nullable
    public final String name;
    @Nullable
    public final String avatarUrl;

    @JsonProperty("cid")
    @Nullable
    public final String conferenceId;

    /**
     * Any argument may be null; the fields are final, so changing a value needs a new instance.
     */
    public UserInfoUpdateBody(@Nullable String name, @Nullable String avatarUrl, @Nullable String conferenceId) {
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.conferenceId = conferenceId;
    }

    @Override
    public String toString() {
        return "UserInfoUpdateBody{" +
                "name='" + name + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", conferenceId='" + conferenceId + '\'' +
                '}';
    }
}
