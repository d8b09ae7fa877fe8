/*
 * Declares the telemetry REST endpoints as a Retrofit interface: metric uploads, generic dumps,
 * device stats, events, and a configuration fetch. Every path starts with "/", so Retrofit
 * resolves it from the host root and drops any path in the base URL. The upload and event
 * overloads differ in HTTP method, in whether a timestamp is part of the path, and in body type.
 */
package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface IRestApiTelemetry {
    /**
     * Uses POST with no timestamp segment, while the timestamped upload below uses PUT.
     */
    @POST("/v1/telemetry/metrics/{type}/conferences/{conferenceId}/users/{userId}")
    Call<ResponseBody> upload(@Path("type") String type,
                              @Path("conferenceId") String conferenceId,
                              @Path("userId") String userId,
                              @Body RequestBody body);

    /**
     * The long timestamp is written into the path as its decimal text.
     */
    @PUT("/v1/telemetry/metrics/{type}/conferences/{conferenceId}/users/{userId}/timestamp/{timestamp}")
    Call<ResponseBody> upload(@Path("type") String type,
                              @Path("conferenceId") String conferenceId,
                              @Path("userId") String userId,
                              @Path("timestamp") long timestamp,
                              @Body RequestBody body);

    /**
     * Same parameters as the timestamped upload, under a separate dump segment.
     */
    @PUT("/v1/telemetry/metrics/dump/{type}/conferences/{conferenceId}/users/{userId}/timestamp/{timestamp}")
    Call<ResponseBody> uploadGenericDump(@Path("type") String type,
                              @Path("conferenceId") String conferenceId,
                              @Path("userId") String userId,
                              @Path("timestamp") long timestamp,
                              @Body RequestBody body);

    /**
     * Has no conference segment and takes a DeviceStats object, which the converter serializes,
     * rather than a prebuilt RequestBody.
     */
    @PUT("/v1/telemetry/metrics/{type}/users/{userId}/timestamp/{timestamp}")
    Call<ResponseBody> upload(@Path("type") String type,
                              @Path("userId") String userId,
                              @Path("timestamp") long timestamp,
                              @Body DeviceStats deviceStats);

    /**
     * Events use POST in both forms; this one has no timestamp.
     */
    @POST("/v1/telemetry/events/conferences/{conferenceId}/users/{userId}")
    Call<ResponseBody> event(@Path("conferenceId") String conferenceId,
                             @Path("userId") String userId,
                             @Body RequestBody body);

    @POST("/v1/telemetry/events/conferences/{conferenceId}/users/{userId}/timestamp/{timestamp}")
    Call<ResponseBody> event(@Path("conferenceId") String conferenceId,
                             @Path("userId") String userId,
                             @Path("timestamp") long timestamp,
                             @Body RequestBody body);

    /**
     * Fetches the telemetry configuration, parsed into TelemetryConfiguration.
     */
    @GET("/v1/telemetry/metrics/configuration")
    Call<TelemetryConfiguration> configuration();
}
