package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the screen share. Both answer with a new offer for the local peer.
 */
public interface IRestApiScreenShare {

    @POST("v1/conferences/{conferenceId}/screenshare/start")
    Call<MediaResponse> startScreenShare(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/screenshare/stop")
    Call<MediaResponse> stopScreenShare(@Path("conferenceId") String conferenceId);
}
