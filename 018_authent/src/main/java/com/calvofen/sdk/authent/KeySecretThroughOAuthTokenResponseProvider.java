/*
 * Obtains OAuth access tokens with the client-credentials grant, using the application id and
 * secret as HTTP basic authentication. The constructor registers refreshTokenCallback with the
 * base class and no initial token, so the first usable token comes from a refresh. It then builds
 * one OkHttp client from the injected interceptors, the optional pinner and TLS factory and fixed
 * pool and timeout settings, and wraps it in a Retrofit IOAuth service. Each refresh sends one
 * asynchronous token request and reports either the access token or an error through the given
 * TokenCallback.
 */
package com.calvofen.sdk.authent;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.authent.endpoints.IOAuth;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.exceptions.InvalidKeySecretPairException;
import com.calvofen.sdk.authent.exceptions.OAuthAnswerException;
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory;
import com.calvofen.sdk.authent.injector.SSLSocketInjectionFactory;
import com.calvofen.sdk.authent.models.GrandTypeEvent;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.token.Authentication;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.user_agent.UserAgentInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class KeySecretThroughOAuthTokenResponseProvider extends OAuthTokenResponseProvider {

    @NonNull
    private String appId;

    @NonNull
    private String secret;

    /**
     * The library retrofit
     */
    private Retrofit retrofit;

    /**
     * The OAuth service
     */
    private IOAuth oauth;

    /**
     * The refresh token callback listener
     */
    private RefreshTokenCallback refreshTokenCallback = callback -> {
        // The lambda reads oauth, appId and secret only when it runs, so it relies on the
        // constructor having assigned them before any refresh is requested.
        log("onRequired: refreshing...");

        // request a token using the client credentials
        Call<TokenResponse> tokenResponseCall = oauth.getToken(Authentication.basicAuthHeaderValue(KeySecretThroughOAuthTokenResponseProvider.this.appId, KeySecretThroughOAuthTokenResponseProvider.this.secret), new GrandTypeEvent("client_credentials"));
        tokenResponseCall.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response) {
                try {
                    // Any status outside 200–299, for example 401 or 500, is reported the same way
                    // as a wrong id and secret pair.
                    if (response.code() < 200 || response.code() > 299) {
                        throw new InvalidKeySecretPairException("Please check your keys");
                    } else {
                        TokenResponse answer = response.body();
                        if (null == answer) {
                            throw new OAuthAnswerException("Invalid body answer, content is null");
                        } else if (null == answer.access_token) {
                            throw new InvalidKeySecretPairException("No access token obtained, please check");
                        }

                        // The expiry is only logged; only the access token string is handed to the
                        // callback.
                        log("onResponse: expires in " + answer.expires_in);

                        callback.ok(answer.access_token);
                    }
                } catch (Exception e) {
                    // Every exception thrown above ends here, so the waiting caller always gets an
                    // answer instead of the exception escaping on the Retrofit callback thread.
                    callback.error(e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                // Transport failures such as a lost connection or a read timeout are forwarded
                // unchanged.
                callback.error(t);
            }
        });
    };

    /**
     * Generate the object token provider based on the server URL and having the applicationId and secret
     */
    public KeySecretThroughOAuthTokenResponseProvider(@NonNull String appId, @NonNull String secret, @NonNull String versionName, @NonNull String serverUrl, @NonNull AuthentExceptionListener authentExceptionListener) {
        super(versionName, authentExceptionListener);
        // A null access token means the base class starts with an empty TokenResponse until the
        // callback supplies one.
        setOAuth(null, refreshTokenCallback);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // They are added as network interceptors, so they see each request as actually sent,
        // including retries.
        List<Interceptor> interceptors = InterceptorInjectionFactory.instance.interceptors();
        for (Interceptor interceptor : interceptors) {
            builder.addNetworkInterceptor(interceptor);
        }

        CertificatePinner pinner = SSLSocketInjectionFactory.createPinner();
        // The pinner is null when no listener is registered or when the listener throws, and
        // OkHttp then applies no pinning.
        if (null != pinner) builder.certificatePinner(pinner);

        SSLSocketInjectionFactory.SSLSocketAndX509Holder sslSocketFactoryAndTrustManager = SSLSocketInjectionFactory.create();
        // The custom TLS setup is used only when the holder and both of its parts are non-null;
        // otherwise OkHttp keeps its default TLS setup.
        if (null != sslSocketFactoryAndTrustManager && null != sslSocketFactoryAndTrustManager.sslSocketFactory() && null != sslSocketFactoryAndTrustManager.trustManager()) {
            builder.sslSocketFactory(sslSocketFactoryAndTrustManager.sslSocketFactory(), sslSocketFactoryAndTrustManager.trustManager());
        }

        // The pool keeps at most 5 idle connections for 45 seconds each, and the user-agent
        // interceptor runs after the injected ones.
        builder
                .connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(new UserAgentInterceptor(versionName));

        OkHttpClient oauthClient = builder.build();

        // create retrofit client and associate the client to the remote server URL
        this.retrofit =
                new Retrofit.Builder()
                        .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                        .baseUrl(serverUrl)
                        .client(oauthClient)
                        .build();

        // generate the service to find
        this.oauth = retrofit.create(IOAuth.class);

        this.appId = appId;
        this.secret = secret;
    }
}
