package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A participant as the conference status answer lists it; the metadata carries what the
 * participant shows of itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkParticipant {
    private String userId;
    private String status;
    private Metadata metadata = new Metadata();

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Never null: an answer without metadata gives one with null values.
     */
    @NonNull
    public Metadata getMetadata() {
        return null != metadata ? metadata : new Metadata();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metadata {
        private String externalName;
        private String externalId;
        private String externalPhotoUrl;

        public String getExternalName() {
            return externalName;
        }

        public String getExternalId() {
            return externalId;
        }

        public String getExternalPhotoUrl() {
            return externalPhotoUrl;
        }
    }
}
