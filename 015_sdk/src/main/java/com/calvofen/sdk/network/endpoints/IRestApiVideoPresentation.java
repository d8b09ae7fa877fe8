/*
 * Declares the Retrofit calls that drive a video presentation in a conference: start it with a
 * video URL, then play, pause, seek and stop it. Every endpoint takes the conference id as a path
 * segment and returns the raw response body.
 */
package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the video presentation. The outcome of each call arrives as the matching
 * VideoPresentation* event on the socket.
 */
public interface IRestApiVideoPresentation {

    /**
     * The body is serialized as an object with a single url field naming the video to present.
     */
    @POST("v1/conferences/{conferenceId}/videopresentation/start")
    Call<ResponseBody> startVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationUrl body);

    @POST("v1/conferences/{conferenceId}/videopresentation/stop")
    Call<ResponseBody> stopVideoPresentation(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/videopresentation/play")
    Call<ResponseBody> playVideoPresentation(@Path("conferenceId") String conferenceId);

    /**
     * Pause and seek send the same body, so a pause also gives the position to hold; play and stop
     * send no body at all.
     */
    @POST("v1/conferences/{conferenceId}/videopresentation/pause")
    Call<ResponseBody> pauseVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationSeek body);

    @POST("v1/conferences/{conferenceId}/videopresentation/seek")
    Call<ResponseBody> seekVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationSeek body);

    /**
     * Start is the only call that carries a URL; the later calls rely on the server knowing which
     * video is presented.
     */
    class VideoPresentationUrl {
        @NonNull
        public String url;

        public VideoPresentationUrl(@NonNull String url) {
            this.url = url;
        }
    }

    /**
     * Position in the video, in milliseconds.
     */
    class VideoPresentationSeek {
        public long timestamp;

        public VideoPresentationSeek(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
