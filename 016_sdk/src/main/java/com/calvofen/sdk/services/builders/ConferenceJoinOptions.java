/*
 * Holds the options for joining a conference: the conference id, an optional params holder and a
 * participant type. Instances come only from the nested Builder because the constructor is
 * private. The Builder fills in a single instance and build returns that same instance. Calling
 * build twice returns one object, and setters called after build change options already handed
 * out.
 */
package com.calvofen.sdk.services.builders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.push.utils.NoDocumentation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceJoinOptions {

    private String conferenceId;
    private ParamsHolder paramsHolder;
    private ConferenceParticipantType conferenceParticipantType;

    private ConferenceJoinOptions() {}

    @Nullable
    public String getConferenceId() {
        return conferenceId;
    }

    @Nullable
    public ParamsHolder getParamsHolder() {
        return this.paramsHolder;
    }

    @NonNull
    public ConferenceParticipantType getConferenceParticipantType() {
        return this.conferenceParticipantType;
    }

    @Annotate
    public static class Builder {

        /**
         * Created in the private constructor that both public constructors chain to, so each
         * builder fills in exactly one options object.
         */
        private ConferenceJoinOptions options;

        private Builder() {
            options = new ConferenceJoinOptions();
        }

        /**
         * @deprecated Use {@link ConferenceJoinOptions.Builder#Builder(Conference)} instead.
         */
        @Deprecated
        @NoDocumentation
        public Builder(@NonNull String conferenceId) {
            this();
            options.conferenceId = conferenceId;
        }

        public Builder(@NonNull Conference conference) {
            this();
            // The id is read once here; the builder keeps no reference to the conference.
            options.conferenceId = conference.getId();
        }

        public Builder setParamsHolder(@Nullable ParamsHolder paramsHolder) {
            options.paramsHolder = paramsHolder;

            return this;
        }

        public Builder setConferenceParticipantType(@NonNull ConferenceParticipantType type) {
            options.conferenceParticipantType = type;

            return this;
        }

        @NonNull
        public ConferenceJoinOptions build() {
            return options;
        }
    }
}
