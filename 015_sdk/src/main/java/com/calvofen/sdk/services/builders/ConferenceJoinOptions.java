/*
 * Holds the settings used to join a conference, filled in through the nested Builder because the
 * outer constructor is private. The Builder is created from a Conference, whose id it copies, or
 * from a bare id; each setter then writes straight into one options object and returns the Builder
 * for chaining. Getters read the fields back, and only getConstraints computes anything, creating
 * default constraints on first use.
 */
package com.calvofen.sdk.services.builders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.ListenType;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.DeprecatedSince;

public class ConferenceJoinOptions {

    @Nullable
    private String conferenceId;

    @Nullable
    private String accessToken;

    /**
     * Starts at the shared default strategy from VideoForwarding, so callers that never set it
     * still get a value.
     */
    @NonNull
    private VideoForwardingStrategy videoForwardingStrategy = VideoForwarding.DEFAULT_VIDEO_FORWARDING_STRATEGY;

    /**
     * Stays null until setMaxVideoForwarding is called, letting readers tell "not set" apart from
     * any number.
     */
    @Nullable
    private Integer maxVideoForwarding = null;

    @Nullable
    private ParamsHolder paramsHolder;

    @NonNull
    private ConferenceParticipantType conferenceParticipantType;

    private boolean spatialAudio;

    /**
     * Defaults to REGULAR when setListenType is never called.
     */
    @NonNull
    private ListenType type = ListenType.REGULAR;

    @Nullable
    private Constraints constraints;

    private ConferenceJoinOptions() {
    }

    @NonNull
    public Constraints getConstraints() {
        // Built lazily and cached on first call: audio is off only when the participant type is
        // LISTENER; when the type is another value or was never set, LISTENER.equals returns false
        // and audio is on. Because the result is stored, setting the participant type after this
        // first call does not alter it, and constraints given to setConstraints are returned
        // untouched.
        if (null == constraints) {
            constraints = new Constraints();
            constraints.audio = !ConferenceParticipantType.LISTENER.equals(conferenceParticipantType);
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

    public ListenType getListenType() {
        return type;
    }

    public static class Builder {

        /**
         * The single instance that every setter mutates; build hands it out without copying.
         */
        private ConferenceJoinOptions options;

        @DeprecatedSince("3.6")
        @Deprecated
        public Builder(@NonNull String conferenceId) {
            this();

            options.conferenceId = conferenceId;
        }

        public Builder(@NonNull Conference conference) {
            this();

            options.conferenceId = conference.getId();
        }

        private Builder() {
            options = new ConferenceJoinOptions();
        }

        public Builder setConstraints(@NonNull Constraints constraints) {
            options.constraints = constraints;
            return this;
        }

        @DeprecatedSince("3.6")
        @Deprecated
        public Builder setParamsHolder(@Nullable ParamsHolder paramsHolder) {
            options.paramsHolder = paramsHolder;
            return this;
        }

        public Builder setConferenceParticipantType(@NonNull ConferenceParticipantType conferenceParticipantType) {
            options.conferenceParticipantType = conferenceParticipantType;
            return this;
        }

        public Builder setListenType(@NonNull ListenType listenType) {
            options.type = listenType;
            return this;
        }

        public Builder setVideoForwardingStrategy(@NonNull VideoForwardingStrategy videoForwardingStrategy) {
            options.videoForwardingStrategy = videoForwardingStrategy;
            return this;
        }

        /**
         * The int is boxed into the Integer field, so once this is called the getter no longer
         * returns null.
         */
        public Builder setMaxVideoForwarding(int maxVideoForwarding) {
            options.maxVideoForwarding = maxVideoForwarding;
            return this;
        }

        /***
         * Sets a token allowing to check the participant has the right to access this conference.
         */
        public Builder setConferenceAccessToken(@NonNull String conferenceAccessToken) {
            options.accessToken = conferenceAccessToken;
            return this;
        }

        /***
         * Set if the user is joining in a spatial conference.
         */
        public Builder setSpatialAudio(@NonNull boolean spatialAudio) {
            options.spatialAudio = spatialAudio;
            return this;
        }

        /**
         * Returns the same object on every call rather than a copy, so setter calls made after
         * build also change options already handed out, and two builds share one instance.
         */
        @NonNull
        public ConferenceJoinOptions build() {
            return options;
        }
    }
}
