/*
 * Retrofit endpoint whose logout call POSTs to v1/users/logout and returns the raw response body.
 */
package com.calvofen.sdk.network.endpoints;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

public interface IUserRService {
    @POST("v1/users/logout")
    Call<ResponseBody> logout();
}
