/*
 * Declares four POST calls that report a session's identify, connect, disconnect and logout
 * events, each sending one model object as a JSON body and returning the raw response body.
 */
package com.calvofen.sdk.log.endpoints;

import com.calvofen.sdk.log.models.Connect;
import com.calvofen.sdk.log.models.Disconnect;
import com.calvofen.sdk.log.models.Identify;
import com.calvofen.sdk.log.models.Logout;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit builds the implementation; each Call runs only on execute or enqueue, the relative
 * paths resolve against the Retrofit base URL, and callers must close the returned ResponseBody.
 */
public interface LogEndpoints {

    //------------------ identify ------------------//
    @Headers({
            "Content-Type: application/json"
    })
    @POST("api/v1/android/identify")
    Call<ResponseBody> identify(@Body Identify identify);


    //------------------ connect ------------------//
    @Headers({
            "Content-Type: application/json"
    })
    @POST("api/v1/android/connect")
    Call<ResponseBody> connect(@Body Connect connect);


    //------------------ disconnect ------------------//
    @Headers({
            "Content-Type: application/json"
    })
    @POST("api/v1/android/disconnect")
    Call<ResponseBody> disconnect(@Body Disconnect disconnect);


    //------------------ logout ------------------//
    @Headers({
            "Content-Type: application/json"
    })
    @POST("api/v1/android/logout")
    Call<ResponseBody> logout(@Body Logout logout);
}
