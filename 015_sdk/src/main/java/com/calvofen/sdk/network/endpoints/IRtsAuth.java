package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.models.RtsSubscribeBody;
import com.calvofen.sdk.models.RtsSubscribeResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit endpoint of the RTS server, relative to the RTS base URL.
 */
public interface IRtsAuth {

    /**
     * The Authorization value is "Bearer " followed by the subscribe token of the conference.
     */
    @POST("v1/rts/subscribe")
    Call<RtsSubscribeResponse> subscribe(@Header("Authorization") String authorization, @Body RtsSubscribeBody body);
}
