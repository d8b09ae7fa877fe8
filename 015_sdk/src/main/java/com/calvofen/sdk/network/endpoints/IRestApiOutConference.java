package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.models.v1.HistoryConference;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints about a conference that the caller needs not to be in: its status and
 * history, and the notifications of its events.
 */
public interface IRestApiOutConference {

    /**
     * The id may also be the conference alias.
     */
    @GET("v1/conferences/{conferenceId}/status")
    Call<ConferenceStatusResult> conferenceStatus(@Path("conferenceId") String conferenceId);

    /**
     * One entry per time the conference was live.
     */
    @GET("v1/conferences/{conferenceId}/history")
    Call<List<HistoryConference>> conferenceHistory(@Path("conferenceId") String conferenceId);

    /**
     * ConferenceStatusNotification events for the conference with this alias.
     */
    @POST("v1/conferences/{conferenceAlias}/subscribe")
    Call<ResponseBody> subscribeConferenceEvent(@Path("conferenceAlias") String conferenceAlias);

    @POST("v1/conferences/{conferenceAlias}/unsubscribe")
    Call<ResponseBody> unsubscribeConferenceEvent(@Path("conferenceAlias") String conferenceAlias);

    /**
     * ConferenceCreatedNotification events when the conference goes live.
     */
    @POST("v1/conferences/{conferenceId}/callstart/subscribe")
    Call<ResponseBody> subscribeForCallStart(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/callstart/unsubscribe")
    Call<ResponseBody> unsubscribeForCallStart(@Path("conferenceId") String conferenceId);
}
