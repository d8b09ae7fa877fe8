/*
 * Carries the settings for joining a conference: its id, participant type, video forwarding,
 * access token, spatial audio and media constraints. Only the nested Builder sets them, and its
 * public constructors always set the conference id first. Each setter writes into one shared
 * options instance, which build returns as is. getConstraints fills in defaults the first time it
 * finds no constraints.
 */
package com.calvofen.sdk.services.builders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.DeprecatedSince;

public class ConferenceJoinOptions {
    private String conferenceId;

    private ParamsHolder paramsHolder;
    private ConferenceParticipantType conferenceParticipantType;

    /**
     * Used unless setVideoForwardingStrategy replaces it, which is why its getter is non-null.
     */
    private VideoForwardingStrategy videoForwardingStrategy = VideoForwarding.DEFAULT_VIDEO_FORWARDING_STRATEGY;
    /**
     * Null means no limit was chosen; setMaxVideoForwarding boxes its int here.
     */
    private Integer maxVideoForwarding = null;
    private String accessToken;

    private boolean spatialAudio;

    private Constraints constraints;

    private ConferenceJoinOptions() {
        // hide constructor
    }

    @NonNull
    public Constraints getConstraints() {
        // Constraints are built once and cached, so the participant type in effect at this first
        // call fixes the audio default. Audio is off only for LISTENER; a null or any other type
        // gives audio on.
        if (null == constraints) {
            constraints = new Constraints();
            constraints.audio = !ConferenceParticipantType.LISTENER.equals(this.conferenceParticipantType);
        }

        return constraints;
    }

    @Nullable
    public String getConferenceId() {
        return conferenceId;
    }

    @NonNull
    public VideoForwardingStrategy getVideoForwardingStrategy() {
        return videoForwardingStrategy;
    }

    @Nullable
    public Integer getMaxVideoForwarding() {
        return maxVideoForwarding;
    }

    @Nullable
    public ParamsHolder getParamsHolder() {
        return paramsHolder;
    }

    @Nullable
    public ConferenceParticipantType getConferenceParticipantType() {
        return conferenceParticipantType;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    public static class Builder {
        private ConferenceJoinOptions options = new ConferenceJoinOptions();

        /**
         * Private, so callers must use a constructor that takes a conference id or a Conference.
         */
        private Builder() {
        }

        /**
         * @deprecated Since 3.6
         * @see Builder#Builder(Conference)
         */
        @DeprecatedSince("3.6")
        @Deprecated
        public Builder(@NonNull String id) {
            this();
            options.conferenceId = id;
        }

        public Builder(@NonNull Conference conference) {
            this();
            // Only the conference id is kept, not the Conference object.
            options.conferenceId = conference.getId();
        }

        public Builder setConstraints(@NonNull Constraints constraints) {
            this.options.constraints = constraints;
            return this;
        }

        /**
         * @deprecated Since 3.6
         */
        @DeprecatedSince("3.6")
        @Deprecated
        public Builder setParamsHolder(@Nullable ParamsHolder paramsHolder) {
            this.options.paramsHolder = paramsHolder;
            return this;
        }

        public Builder setConferenceParticipantType(@NonNull ConferenceParticipantType conferenceParticipantType) {
            this.options.conferenceParticipantType = conferenceParticipantType;
            return this;
        }

        public Builder setVideoForwardingStrategy(@NonNull VideoForwardingStrategy videoForwardingStrategy) {
            this.options.videoForwardingStrategy = videoForwardingStrategy;
            return this;
        }

        public Builder setMaxVideoForwarding(int maxVideoForwarding) {
            this.options.maxVideoForwarding = maxVideoForwarding;
            return this;
        }

        public Builder setConferenceAccessToken(@NonNull String accessToken) {
            this.options.accessToken = accessToken;
            return this;
        }

        public Builder setSpatialAudio(@NonNull boolean spatialAudio) {
            this.options.spatialAudio = spatialAudio;
            return this;
        }

        @NonNull
        public ConferenceJoinOptions build() {
            // Returns the builder's own instance, so later setter calls still change it.
            return options;
        }
    }
}
