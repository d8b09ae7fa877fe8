/*
 * Fluent builder for a conference creation request body; each setter returns the same instance, so
 * calls chain in any order.
 */
package com.calvofen.sdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.utils.InternalEvent;

import java.util.HashMap;

@InternalEvent
public class CreateConferenceParams {
    @Nullable
    public String conferenceId;

    @Nullable
    public String conferenceAlias;

    public HashMap<String, Object> metadata;

    /**
     * Unlike metadata, this stays null until setParamsHolder receives a non-null holder.
     */
    public HashMap<String, Object> params;

    public CreateConferenceParams() {
        this.metadata = new HashMap<>();
    }

    @NonNull
    public CreateConferenceParams setMetadataHolder(@Nullable MetadataHolder holder) {
        // A null holder leaves the existing map in place rather than clearing it.
        if (null != holder) this.metadata = holder.build();
        return this;
    }

    @NonNull
    public CreateConferenceParams setParamsHolder(@Nullable ParamsHolder holder) {
        if (null != holder) this.params = holder.build();
        return this;
    }

    @NonNull
    public CreateConferenceParams setConferenceAlias(@Nullable String alias) {
        this.conferenceAlias = alias;
        return this;
    }

    @NonNull
    public CreateConferenceParams setConferenceId(@Nullable String id) {
        this.conferenceId = id;
        return this;
    }
}
