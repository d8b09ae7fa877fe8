package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.models.v1.CandidatesPush;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the media negotiation: the local answer to an offer, the local ICE
 * candidates, and the ICE restart asked after a socket reconnect.
 */
public interface IRestApiMedia {

    /**
     * The peerId segment names the participant whose offer is answered.
     */
    @POST("v1/conferences/{conferenceId}/answer/{peerId}")
    Call<ResponseBody> answerConference(@Path("conferenceId") String conferenceId, @Path("peerId") String peerId, @Body SdpDescription description);

    @POST("v1/conferences/{conferenceId}/candidates/{peerId}")
    Call<ResponseBody> candidates(@Path("conferenceId") String conferenceId, @Path("peerId") String peerId, @Body CandidatesPush candidates);

    @POST("v1/conferences/{conferenceId}/icerestart")
    Call<ResponseBody> iceRestart(@Path("conferenceId") String conferenceId);
}
