/*
 * Retrofit declaration of the authentication endpoints: user identification, logout, and obtaining
 * or refreshing an OAuth2 token. Paths are relative to the base URL of the Retrofit instance that
 * creates it. The identify and token calls carry custom marker headers alongside the JSON content
 * type.
 */
package com.calvofen.sdk.authent.endpoints;

import com.calvofen.sdk.authent.models.GrandTypeEvent;
import com.calvofen.sdk.authent.models.RefreshTokenBody;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ICalvofenRService {
    @POST("v2/users/identify")
    @Headers({
            "Content-Type: application/json"
            , "identifying: true"
    })
    Call<UserTokenResponse> identify(@Body UserInfoBody body);

    @POST("v1/users/logout")
    Call<ResponseBody> logout();

    /**
     * The Authorization value is passed explicitly per call rather than taken from the current
     * bearer token.
     */
    @POST("v1/oauth2/token")
    @Headers({
            "Content-Type: application/json"
            , "basic: true"
    })
    Call<TokenResponse> getToken(@Header("Authorization") String credentials, @Body GrandTypeEvent body);

    @POST("v1/oauth2/refresh")
    @Headers({
            "Content-Type: application/json"
            , "basic: true"
    })
    Call<TokenResponse> refreshToken(@Header("Authorization") String credentials, @Body RefreshTokenBody body);
}
