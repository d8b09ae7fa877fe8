/*
 * Holds what is needed to join a conference, filled through the nested Builder. The Builder's only
 * public constructor takes the conference id; params and user type are optional setters. build
 * hands back the builder's own instance, so setters called after build still change the object
 * already returned. The metadata setter and getter are private and neither stores nor returns
 * anything.
 */
package com.calvofen.sdk.services.builders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.services.conference.information.ConferenceUserType;
import com.calvofen.sdk.utils.Annotate;

@Annotate
public class ConferenceJoinInformation {

    /**
     * The private constructor means instances come only from Builder.
     */
    private ConferenceJoinInformation() {
    }

    private String conferenceId;

    private ParamsHolder paramsHolder;

    private ConferenceUserType conferenceUserType;

    @Nullable
    public String getConferenceId() {
        return conferenceId;
    }

    @Nullable
    private MetadataHolder getMetadataHolder() {
        //unused right now
        return null;
    }

    @Nullable
    public ParamsHolder getParamsHolder() {
        return paramsHolder;
    }

    /**
     * Returns null if setConferenceUserType was never called on the builder.
     */
    @NonNull
    public ConferenceUserType getConferenceUserType() {
        return conferenceUserType;
    }


    @Annotate
    public static class Builder {
        private ConferenceJoinInformation conferenceJoinInformation;

        private Builder() {
            //force the builder to be initialized with a new ConferenceJoinInformation
            this.conferenceJoinInformation = new ConferenceJoinInformation();
        }

        /**
         * The only public way in, so every instance carries the id given here.
         */
        public Builder(@NonNull String conferenceId) {
            this();

            this.conferenceJoinInformation.conferenceId = conferenceId;
        }

        private Builder setMetadataHolder(@Nullable MetadataHolder metadataHolder) {
          //unused right now
          return this;
        }

        public Builder setParamsHolder(@Nullable ParamsHolder paramsHolder) {
          this.conferenceJoinInformation.paramsHolder = paramsHolder;
          return this;
        }

        public Builder setConferenceUserType(@NonNull ConferenceUserType conferenceUserType) {
            this.conferenceJoinInformation.conferenceUserType = conferenceUserType;
            return this;
        }

        @NonNull
        public ConferenceJoinInformation build() {
            return this.conferenceJoinInformation;
        }
    }
}
