package com.calvofen.sdk.network.endpoints;

import androidx.annotation.Nullable;

import com.calvofen.sdk.services.simulcast.ParticipantQuality;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoint of the simulcast layer each remote video is wanted in.
 */
public interface IRestApiSimulcast {

    @POST("v1/conferences/{conferenceId}/simulcast")
    Call<Boolean> simulcast(@Path("conferenceId") String conferenceId, @Body ParticipantExpectedQualityBody body);

    /**
     * One entry per participant id, or "*" for all of them.
     */
    class ParticipantExpectedQualityBody {
        @Nullable
        public List<ParticipantQuality> participants;

        public ParticipantExpectedQualityBody(@Nullable List<ParticipantQuality> participants) {
            this.participants = participants;
        }
    }
}
