/*
 * Retrofit endpoint declarations for an already identified user: update posts a JSON
 * UserInfoUpdateBody and expects a UserTokenUpdatedResponse, while logout posts with no body and
 * returns the raw response.
 */
package com.calvofen.sdk.authent.endpoints;

import com.calvofen.sdk.authent.models.UserInfoUpdateBody;
import com.calvofen.sdk.authent.models.UserTokenUpdatedResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IAuthentServiceIdentified {


    @POST("v2/users/update")
    @Headers("Content-Type: application/json")
    Call<UserTokenUpdatedResponse> update(@Body UserInfoUpdateBody body);

    @POST("v1/users/logout")
    Call<ResponseBody> logout();
}
