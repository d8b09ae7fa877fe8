/*
 * Contract for naming an event's type, kept out of JSON output.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface InterfaceEvent {
    @NonNull
    @JsonIgnore
    String getType();
}
