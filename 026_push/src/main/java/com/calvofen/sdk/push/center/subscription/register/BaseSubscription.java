package com.calvofen.sdk.push.center.subscription.register;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A kind of notification the application asks for. It is sent to the backend under its type,
 * with its own fields, when the backend has to know about it.
 */
public abstract class BaseSubscription {
    @JsonProperty("type")
    @NonNull
    public final String type;

    protected BaseSubscription(@NonNull String type) {
        this.type = type;
    }

    /**
     * True when the backend must be told, false when the subscription only changes local state.
     */
    @JsonIgnore
    public boolean isNetworkCall() {
        return true;
    }
}
