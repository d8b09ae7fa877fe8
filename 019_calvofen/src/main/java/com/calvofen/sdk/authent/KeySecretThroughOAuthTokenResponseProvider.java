/*
 * Fetches an access token with the OAuth client-credentials grant and hands it to the shared
 * refresh logic of OAuthTokenResponseProvider. The provider registers itself as its own refresh
 * callback, so each refresh ends up in onRequired. onRequired makes an asynchronous Retrofit call
 * that sends a basic-auth header built from the app id and secret. It reports the outcome to the
 * given TokenCallback with either ok or error.
 */
package com.calvofen.sdk.authent;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.authent.endpoints.IOAuth;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.GrandTypeEvent;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.token.Authentication;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenCallback;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class KeySecretThroughOAuthTokenResponseProvider extends OAuthTokenResponseProvider implements RefreshTokenCallback {

    @NonNull
    private String appId;
    @NonNull
    private String secret;

    private final IOAuth oauth;
    private Retrofit retrofit;

    public KeySecretThroughOAuthTokenResponseProvider(@NonNull String appId, @NonNull String secret, @NonNull String version, @NonNull String serverUrl, @NonNull AuthentExceptionListener exceptionListener) {
        super(version, exceptionListener);
        // No initial access token is stored, and this instance becomes the refresh callback, so a
        // token is only obtained through onRequired.
        setOAuth(null, this);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final OkHttpClient oauthclient = builder.build();
        retrofit = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(serverUrl)
                .client(oauthclient)
                .build();
        oauth = retrofit.create(IOAuth.class);

        this.appId = appId;
        this.secret = secret;
    }

    @Override
    public void onRequired(final TokenCallback callback) {
        // The header carries appId and secret as basic credentials, and the request body names the
        // "client_credentials" grant type.
        final Call<TokenResponse> token = oauth.getToken(
                Authentication.basicAuthHeaderValue(appId, secret),
                new GrandTypeEvent("client_credentials"));

        // enqueue runs the call asynchronously, so onRequired returns at once and the result
        // arrives later through one of the two callbacks below.
        token.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response) {
                try {
                    TokenResponse body = response.body();
                    // Retrofit gives a null body for unsuccessful HTTP responses or an empty
                    // payload, and both are turned into an error.
                    if (null != body) {
                        callback.ok(body.access_token);
                    } else {
                        // the caller waits for either ok or error, never leave it pending
                        callback.error(new IllegalStateException("empty token response"));
                    }
                } catch (Exception e) {
                    callback.error(e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                callback.error(t);
            }
        });
    }
}
