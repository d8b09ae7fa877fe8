/*
 * Collects a params map, a metadata map and an alias through chained setters that each return
 * this, so a caller can set any subset in one expression.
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
    public HashMap<String, Object> params;
    /**
     * Metadata starts as an empty map while params starts null, so a reader sees an empty map for
     * metadata but null for params when no holder was set.
     */
    public HashMap<String, Object> metadata = new HashMap<>();
    @Nullable
    public String alias;


    @NonNull
    public CreateConferenceParams setMetadataHolder(@Nullable MetadataHolder metadataHolder) {
        // A null holder keeps the current map; otherwise the map from build() replaces the old one
        // wholesale rather than being merged into it.
        if (null != metadataHolder)
            metadata = metadataHolder.build();
        return this;
    }

    @NonNull
    public CreateConferenceParams setParamsHolder(@Nullable ParamsHolder paramsHolder) {
        if (null != paramsHolder)
            params = paramsHolder.build();
        return this;
    }

    @NonNull
    public CreateConferenceParams setConferenceAlias(@Nullable String alias) {
        this.alias = alias;
        return this;
    }
}
