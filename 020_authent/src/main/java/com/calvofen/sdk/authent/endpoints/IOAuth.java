/*
 * Retrofit endpoint that posts a form-encoded grant_type to v1/oauth2/token, relative to the base
 * URL, with a caller-built Authorization header.
 */
package com.calvofen.sdk.authent.endpoints;

import com.calvofen.sdk.authent.models.TokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface IOAuth {

    @FormUrlEncoded
    @POST("v1/oauth2/token")
    Call<TokenResponse> getToken(@Header("Authorization") String authorization, @Field("grant_type") String accessType);
}
