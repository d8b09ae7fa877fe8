/*
 * Obtains OAuth-style tokens by sending an app key and secret as HTTP Basic credentials.
 * retrieveTokenResponse asks asynchronously for a client_credentials token. refreshTokenResponse
 * makes blocking calls: it first tries the refresh token of the response currently held, then
 * falls back to a new client_credentials request. addHeader puts the same Basic credentials on
 * outgoing requests. The key and secret are set once at construction, and the HTTP service and the
 * current token response come from the base class.
 */
package com.calvofen.sdk.core.services.authenticate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.sdk.core.network.RefreshTokenBody;
import com.calvofen.sdk.core.services.authenticate.token.TokenResponseProvider;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.json.GrandTypeEvent;
import com.calvofen.sdk.models.TokenResponse;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.Authentication;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeySecretTokenResponseProvider extends TokenResponseProvider {
    /**
     * Empty only until the public constructor overwrites it; the private constructor only runs the
     * base setup.
     */
    @NonNull
    private String appId = "";
    @NonNull
    private String secret = "";

    private KeySecretTokenResponseProvider(@NonNull AbstractCalvofenEnvironmentHolder holder) {
        super(holder);
    }

    public KeySecretTokenResponseProvider(@NonNull String appId, @NonNull String secret, @NonNull AbstractCalvofenEnvironmentHolder holder) {
        this(holder);
        this.appId = appId;
        this.secret = secret;
    }

    /**
     * Blocks the calling thread on each request it makes. It returns the refreshed response when
     * that response has an access token. Otherwise it returns the result of the client_credentials
     * request, or null if that request throws.
     */
    @Nullable
    @Override
    public TokenResponse refreshTokenResponse() {
        Log.d(TAG, "refreshTokenResponse: calling refreshing token");
        TokenResponse tokenResponse;
        String tokenizedCredentials = Authentication.basicAuthHeaderValue(appId, secret);

        TokenResponse old = this.tokenResponse;
        TokenResponse new_elem = null;

        Call<TokenResponse> call = null;
        try {
            // With no current response or no refresh token, no refresh call is made and control
            // falls through to the client_credentials fallback.
            if (null != old && null != old.getRefreshToken()) {
                call = service.refreshToken(tokenizedCredentials, new RefreshTokenBody(old.getRefreshToken()));
            }

            if (null != call) {
                new_elem = call.execute().body();
            }
        } catch (Exception e) {
            Log.d(TAG, "authenticate: error on refresh token " + e.getMessage());
            ExceptionManager.sendException(e);
            e.printStackTrace();
        }

        // A refresh body without an access token counts as a failed refresh, just like a thrown
        // error.
        if (null == new_elem || null == new_elem.getAccessToken()) {
            //refresh token fail, let's get another one with secrets
            try {
                Call<TokenResponse> call2 = service.getToken(tokenizedCredentials, new GrandTypeEvent("client_credentials"));
                Response<TokenResponse> response = call2.execute();
                TokenResponse tokenResponse2 = response.body();

                // A null body or a 503 status is reported through ExceptionManager but does not
                // stop the method; that body is still returned, so the caller may get null or the
                // 503 body.
                if (null == tokenResponse2 || response.code() == 503) {
                    try {
                        throw new IllegalStateException("Access refused in callback :: embargoed ?");
                    } catch (final Exception e) {
                        ExceptionManager.sendException(e);
                    }
                    tokenResponse = tokenResponse2;
                } else {
                    return tokenResponse2;
                }
            } catch (Exception e) {
                Log.d(TAG, "refreshTokenResponse: second token attempt error");
                ExceptionManager.sendException(e);
                tokenResponse = null;
                e.printStackTrace();
            }
        } else {
            return new_elem;
        }

        return tokenResponse;
    }

    @NonNull
    @Override
    protected Promise<TokenResponse> retrieveTokenResponse() {
        return new Promise<TokenResponse>(new PromiseSolver<TokenResponse>() {
            @Override
            public void onCall(@NonNull final Solver<TokenResponse> solver) {
                Call<TokenResponse> call = service.getToken(Authentication.basicAuthHeaderValue(appId, secret), new GrandTypeEvent("client_credentials"));
                call.enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        Log.d(TAG, "onResponse: " + response.body() + " " + response.code());
                        // Any non-2xx status rejects; a successful response resolves with its body
                        // even when that body is null.
                        if (null != response && !response.isSuccessful()) {
                            try {
                                throw new IllegalStateException("Access refused");
                            } catch (Exception e) {
                                solver.reject(e);
                            }
                        } else {
                            solver.resolve(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t);
                        t.printStackTrace();

                        solver.reject(t);
                    }
                });
            }
        });
    }

    @NonNull
    @Override
    protected Request.Builder addHeader(@NonNull Request.Builder builder) {
        // The Basic value is built again on every request from the stored key and secret and
        // appended with addHeader.
        String value = Authentication.basicAuthHeaderValue(appId, secret);
        return builder.addHeader("Authorization", value);
    }
}
