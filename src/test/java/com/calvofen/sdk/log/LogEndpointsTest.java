/*
 * Builds LogEndpoints with Retrofit on a base URL that has a path, and checks that identify is a
 * POST resolved under that path. Retrofit drops the base path when an endpoint path starts with a
 * slash, so this test keeps the endpoint relative.
 */
package com.calvofen.sdk.log;

import static org.junit.Assert.assertEquals;

import com.calvofen.sdk.log.endpoints.LogEndpoints;
import com.calvofen.sdk.log.models.Identify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class LogEndpointsTest {

    @Test
    public void sessionReportsResolveUnderTheBaseUrlsPath() {
        LogEndpoints endpoints = new Retrofit.Builder()
                .baseUrl("http://localhost/logs/")
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(LogEndpoints.class);

        // request() builds the OkHttp request without sending it.
        Request request = endpoints.identify(new Identify("session", true)).request();

        assertEquals("POST", request.method());
        assertEquals("/logs/api/v1/android/identify", request.url().encodedPath());
    }
}
