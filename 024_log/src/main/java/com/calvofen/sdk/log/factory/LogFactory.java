package com.calvofen.sdk.log.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.log.endpoints.LogEndpoints;
import com.calvofen.sdk.log.models.Connect;
import com.calvofen.sdk.log.models.Disconnect;
import com.calvofen.sdk.log.models.Identify;
import com.calvofen.sdk.log.models.Logout;

import java.util.UUID;
import java.util.function.Function;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Reports the steps of a session (connect, identify, disconnect, logout) to the log service. The
 * reports of one session share its id. They are sent in the background and their outcome is
 * ignored, so reporting never holds up or fails the session itself.
 */
public final class LogFactory {

    public static final LogFactory instance = new LogFactory();

    @Nullable
    private volatile LogEndpoints endpoints;

    @NonNull
    private volatile String sessionId = UUID.randomUUID().toString();

    private LogFactory() {

    }

    /**
     * Points the reports at the log service. Until then they are dropped.
     *
     * @param baseUrl the service's base URL, ending with "/"
     */
    public void init(@NonNull String baseUrl) {
        endpoints = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(LogEndpoints.class);
    }

    /**
     * Starts a new session: this report and the following ones carry a new id.
     */
    public void connect() {
        sessionId = UUID.randomUUID().toString();
        send(api -> api.connect(new Connect(sessionId)));
    }

    /**
     * @param madeFromSdk true when the SDK identifies again on its own, after a refused request
     */
    public void identify(boolean madeFromSdk) {
        send(api -> api.identify(new Identify(sessionId, madeFromSdk)));
    }

    public void disconnect() {
        send(api -> api.disconnect(new Disconnect(sessionId)));
    }

    public void logout() {
        send(api -> api.logout(new Logout(sessionId)));
    }

    private void send(@NonNull Function<LogEndpoints, Call<ResponseBody>> report) {
        LogEndpoints api = endpoints;
        if (null == api) return;

        report.apply(api).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // The answer carries nothing to read; its body is released.
                ResponseBody body = response.body();
                if (null != body) body.close();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
