/*
 * Holds the settings for listening to a conference, filled in through the nested Builder, which
 * writes straight into one private instance and hands that same instance back from build(). The
 * conference is the only value the Builder requires. The strategy starts at VideoForwarding's
 * default, the access token and the maximum stay null, and spatial audio stays false until a
 * setter changes them.
 */
package com.calvofen.sdk.services.builders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.information.VideoForwarding;

/**
 * Options to listen to a conference. Fields are written only through Builder; ConferenceService
 * turns them into listener join options.
 */
public class ConferenceListenOptions {

    /**
     * Set only in the Builder constructor, so every instance made through the Builder has one.
     */
    @NonNull
    private Conference conference;

    @Nullable
    private String accessToken;

    @NonNull
    private VideoForwardingStrategy videoForwardingStrategy = VideoForwarding.DEFAULT_VIDEO_FORWARDING_STRATEGY;

    /**
     * Null means no maximum was given.
     */
    @Nullable
    private Integer maxVideoForwarding = null;

    private boolean spatialAudio;

    /**
     * Private, so the Builder is the only way to create an instance and to write its fields.
     */
    private ConferenceListenOptions() {
    }

    @NonNull
    public Conference getConference() {
        return conference;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    @NonNull
    public VideoForwardingStrategy getVideoForwardingStrategy() {
        return videoForwardingStrategy;
    }

    @Nullable
    public Integer getMaxVideoForwarding() {
        return maxVideoForwarding;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    public static class Builder {

        /**
         * The single instance every setter mutates and build() returns. A second build() returns
         * the same object, and a setter called after build() changes options that were already
         * handed out.
         */
        private final ConferenceListenOptions options;

        public Builder(@NonNull Conference conference) {
            options = new ConferenceListenOptions();
            options.conference = conference;
        }

        public Builder setConferenceAccessToken(@NonNull String conferenceAccessToken) {
            options.accessToken = conferenceAccessToken;
            return this;
        }

        public Builder setVideoForwardingStrategy(@NonNull VideoForwardingStrategy videoForwardingStrategy) {
            options.videoForwardingStrategy = videoForwardingStrategy;
            return this;
        }

        /**
         * The int is boxed into the Integer field and stored as given, so once this is called
         * getMaxVideoForwarding() returns a non-null value.
         */
        public Builder setMaxVideoForwarding(int maxVideoForwarding) {
            options.maxVideoForwarding = maxVideoForwarding;
            return this;
        }

        public Builder setSpatialAudio(boolean spatialAudio) {
            options.spatialAudio = spatialAudio;
            return this;
        }

        @NonNull
        public ConferenceListenOptions build() {
            return options;
        }
    }
}
