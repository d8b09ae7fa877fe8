/*
 * Declares the Retrofit calls that start and stop a participant's media in a conference. The POST
 * pair sends a MediaBody naming the tracks, and the GET pair for video sends only the path values.
 * The conference id fills {id} and the participant id fills {uid}.
 */
package com.calvofen.sdk.network.endpoints;

import android.support.annotation.NonNull;

import com.calvofen.sdk.json.MediaResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiAudioVideo {

    @POST("v1/conferences/{id}/media/{uid}/start")
    Call<MediaResponse> startMedia(@Path("id") String conferenceId, @Path("uid") String participantId, @Body @NonNull MediaBody mediaBody);

    @POST("v1/conferences/{id}/media/{uid}/stop")
    Call<MediaResponse> stopMedia(@Path("id") String conferenceId, @Path("uid") String participantId, @Body @NonNull MediaBody mediaBody);

    class MediaBody {
        public ArrayList<String> media = new ArrayList<>();

        /**
         * The list follows the flags in video-then-audio order: (true, true) gives ["video",
         * "audio"], (false, true) gives ["audio"], and (false, false) sends an empty list.
         */
        public MediaBody(boolean video, boolean audio) {
            if (video) media.add("video");
            if (audio) media.add("audio");
        }
    }


    @GET("v1/conferences/{id}/video/{uid}/start")
    Call<MediaResponse> startVideo(@Path("id") String conferenceId, @Path("uid") String participantId);


    @GET("v1/conferences/{id}/video/{uid}/stop")
    Call<MediaResponse> stopVideo(@Path("id") String conferenceId, @Path("uid") String participantId);

}
