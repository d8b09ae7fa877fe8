package com.calvofen.sdk.network.endpoints;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the conference recording. The new status arrives as a
 * RecordingStatusUpdated event on the socket.
 */
public interface IRestApiRecording {

    @POST("v1/conferences/{conferenceId}/recording/start")
    Call<ResponseBody> startRecording(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/recording/stop")
    Call<ResponseBody> stopRecording(@Path("conferenceId") String conferenceId);
}
