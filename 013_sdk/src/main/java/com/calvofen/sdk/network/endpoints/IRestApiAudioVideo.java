/*
 * Retrofit endpoints that start and stop a participant's media in a conference. The video calls
 * are GETs with no body. The media calls are POSTs whose MediaBody names which kinds of media to
 * act on.
 */
package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;

import com.calvofen.sdk.json.MediaResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiAudioVideo {
    @GET("v1/conferences/{id}/video/{uid}/start")
    Call<MediaResponse> startVideo(@Path("id") String conferenceId, @Path("uid") String participantId);

    @GET("v1/conferences/{id}/video/{uid}/stop")
    Call<MediaResponse> stopVideo(@Path("id") String conferenceId, @Path("uid") String participantId);

    @POST("v1/conferences/{id}/media/{uid}/start")
    Call<MediaResponse> startMedia(@Path("id") String conferenceId, @Path("uid") String participantId, @NonNull @Body MediaBody configuration);

    @POST("v1/conferences/{id}/media/{uid}/stop")
    Call<MediaResponse> stopMedia(@Path("id") String conferenceId, @Path("uid") String participantId, @NonNull @Body MediaBody configuration);

    class MediaBody {

        public ArrayList<String> media = new ArrayList<>();

        /**
         * Entries are added in a fixed order: for example, video and audio both true give
         * ["video", "audio"]. Both false leave the list empty.
         */
        public MediaBody(boolean video, boolean audio) {
            if (video)
                media.add("video");

            if (audio)
                media.add("audio");
        }
    }
}
