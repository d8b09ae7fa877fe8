/*
 * Obtains tokens for an app id and secret pair through the inherited service, using a
 * client_credentials grant. refreshTokenResponse works synchronously: it first tries the stored
 * refresh token, then falls back to a new client_credentials request, and reports each failure to
 * the exception listener instead of throwing. retrieveTokenResponse makes the same
 * client_credentials request asynchronously and wraps it in a Promise. addHeader puts the same
 * credential value on every request it is given, so the token calls and ordinary calls share one
 * credential.
 */
package com.calvofen.authent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.authent.exceptions.AuthentExceptionListener;
import com.calvofen.authent.models.GrandTypeEvent;
import com.calvofen.authent.models.RefreshTokenBody;
import com.calvofen.authent.models.TokenResponse;
import com.calvofen.authent.token.Authentication;
import com.calvofen.authent.token.TokenResponseProvider;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeySecretTokenResponseProvider extends TokenResponseProvider {

    /**
     * Defaults to the empty string so the field is non-null before the public constructor assigns
     * it.
     */
    @NonNull
    private String appId = "";

    @NonNull
    private String secret = "";

    /**
     * Private, so instances come only from the public constructor, which always supplies both
     * credentials.
     */
    private KeySecretTokenResponseProvider(@NonNull String versionName, @NonNull AuthentExceptionListener authentExceptionListener) {
        super(versionName, authentExceptionListener);
    }

    public KeySecretTokenResponseProvider(@NonNull String appId, @NonNull String secret, @NonNull String versionName, @NonNull AuthentExceptionListener authentExceptionListener) {
        this(versionName, authentExceptionListener);
        this.appId = appId;
        this.secret = secret;
    }

    @Override
    @Nullable
    public TokenResponse refreshTokenResponse() {
        Log.d(TAG, "refreshTokenResponse: calling refreshing token");
        // Snapshot of the inherited tokenResponse, so the null checks and the refresh body read
        // the same object.
        final TokenResponse previous = tokenResponse;

        TokenResponse new_token_response = null;
        Call<TokenResponse> token = null;

        final String tokenizedCredentials = Authentication.basicAuthHeaderValue(appId, secret);

        try {
            // With no stored refresh token no call is built and token stays null, so control goes
            // straight to the fallback.
            if (null != previous && null != previous.getRefreshToken()) {
                token = service.refreshToken(tokenizedCredentials, new RefreshTokenBody(previous.getRefreshToken()));
            }

            if (null != token) {
                new_token_response = token.execute().body();
            }
        } catch (Exception e) {
            Log.d(TAG, "authenticate: error on refresh token " + e.getMessage());
            exceptionListener.onException(e);
            e.printStackTrace();
        }

        // A refresh answer counts only if it carries an access token; a body whose access token is
        // null falls through as if the call had failed.
        if (null != new_token_response && null != new_token_response.getAccessToken())
            return new_token_response;

        // refresh failed or was not possible, fall back to a new client credentials token
        try {
            token = service.getToken(tokenizedCredentials, new GrandTypeEvent("client_credentials"));

            final Response<TokenResponse> response = token.execute();
            final TokenResponse body = response.body();

            // A null body or a 503 status is reported to the listener as an IllegalStateException,
            // but the body, possibly null, is still returned.
            if (null == body || response.code() == 503) {
                try {
                    throw new IllegalStateException("Access refused in callback :: embargoed ?");
                } catch (Exception e) {
                    exceptionListener.onException(e);
                }
            }

            return body;
        } catch (Exception e) {
            Log.d(TAG, "refreshTokenResponse: second token attempt error");
            exceptionListener.onException(e);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    @NonNull
    protected Promise<TokenResponse> retrieveTokenResponse() {
        return new Promise<>(new PromiseSolver<TokenResponse>() {
            @Override
            public void onCall(@NonNull final Solver<TokenResponse> solver) {
                final Call<TokenResponse> token = service.getToken(Authentication.basicAuthHeaderValue(appId, secret), new GrandTypeEvent("client_credentials"));

                // enqueue keeps the request off the calling thread; the Solver is completed from
                // Retrofit's callback.
                token.enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        Log.d(TAG, "onResponse: " + response.code());

                        if (null != response && response.code() == 503) {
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
    protected Request.Builder addHeader(@NonNull Request.Builder request) {
        // Uses the same Authorization value that the token calls send.
        return request.addHeader("Authorization", Authentication.basicAuthHeaderValue(appId, secret));
    }
}
