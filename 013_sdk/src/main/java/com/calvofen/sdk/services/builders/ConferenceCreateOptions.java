/*
 * Holds the optional alias, metadata and parameters for creating a conference, filled only through
 * the nested Builder. The Builder writes straight into one options instance, and build hands that
 * same instance out.
 */
package com.calvofen.sdk.services.builders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;

public class ConferenceCreateOptions {
    private String conferenceAlias;
    private MetadataHolder metadataHolder;
    private ParamsHolder paramsHolder;

    private ConferenceCreateOptions() {
        // only builder
    }

    @Nullable
    public String getConferenceAlias() {
        return conferenceAlias;
    }

    @Nullable
    public MetadataHolder getMetadataHolder() {
        return metadataHolder;
    }

    @Nullable
    public ParamsHolder getParamsHolder() {
        return paramsHolder;
    }

    public static class Builder {
        private ConferenceCreateOptions options = new ConferenceCreateOptions();

        public Builder() {
            // A fresh builder starts with an empty ParamsHolder, so getParamsHolder returns
            // non-null unless setParamsHolder(null) was called.
            options.paramsHolder = new ParamsHolder();
        }

        public Builder setConferenceAlias(@Nullable String alias) {
            this.options.conferenceAlias = alias;
            return this;
        }

        public Builder setMetadataHolder(@Nullable MetadataHolder metadataHolder) {
            this.options.metadataHolder = metadataHolder;
            return this;
        }

        public Builder setParamsHolder(@Nullable ParamsHolder paramsHolder) {
            this.options.paramsHolder = paramsHolder;
            return this;
        }

        public Builder addParam(@NonNull String key, @Nullable Object value) {
            // setParamsHolder may have set the holder to null, so a new one is created here before
            // storing the key and value.
            if (null == options.paramsHolder) options.paramsHolder = new ParamsHolder();
            options.paramsHolder.putValue(key, value);
            return this;
        }

        @NonNull
        public ConferenceCreateOptions build() {
            // No copy is made, so builder calls made after build still change the returned
            // options.
            return options;
        }
    }
}
