/*
 * Supplies the Retrofit call that posts one telemetry request body to the server.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public interface ITelemetryAPICallback {
    Call<ResponseBody> call(@NonNull RequestBody requestBody);
}
