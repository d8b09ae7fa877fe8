package com.calvofen.sdk.authent.models;

import androidx.annotation.NonNull;

/**
 * Body of an OAuth2 token request, naming the grant, e.g. "client_credentials".
 */
public class GrandTypeEvent {
    @NonNull
    public String grant_type;

    public GrandTypeEvent(@NonNull String grant_type) {
        this.grant_type = grant_type;
    }
}
