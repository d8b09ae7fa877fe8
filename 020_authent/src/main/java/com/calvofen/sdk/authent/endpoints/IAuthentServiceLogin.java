package com.calvofen.sdk.authent.endpoints;

import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IAuthentServiceLogin {

    /**
     * Identifies the participant. The "identifying" header tells the token provider that the
     * request carries no user token yet.
     */
    @POST("v2/users/identify")
    @Headers({
            "Content-Type: application/json"
            , "identifying: true"
    })
    Call<UserTokenResponse> identify(@Body UserInfoBody body);
}
