package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoint of the conference messages. The other participants get the message as a
 * ConferenceMessageReceived event on the socket.
 */
public interface IRestApiMessaging {

    @POST("v1/conferences/{conferenceId}/message")
    Call<ResponseBody> broadcast(@Path("conferenceId") String conferenceId, @Body MessageBody body);

    class MessageBody {
        @NonNull
        public String message;

        public MessageBody(@NonNull String message) {
            this.message = message;
        }
    }
}
