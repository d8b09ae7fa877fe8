/*
 * Fetches OAuth access tokens with the client_credentials grant, sending the consumer key and
 * secret as a Basic Authorization header. The constructor hands a refresh callback to the parent
 * with no initial token. It then builds an OkHttp client from the injected interceptors, the
 * optional certificate pinner and the optional TLS setup, and a Retrofit instance on that client
 * that produces the IOAuth endpoint. When the parent asks for a token, the callback enqueues the
 * request and reports the access token or an error through the TokenCallback it was given.
 */
package com.calvofen.sdk.authent;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.authent.endpoints.IOAuth;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.exceptions.InvalidKeySecretPairException;
import com.calvofen.sdk.authent.exceptions.OAuthAnswerException;
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory;
import com.calvofen.sdk.authent.injector.SSLSocketInjectionFactory;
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
    private String consumerKey;

    @NonNull
    private String consumerSecret;

    private IOAuth oauth;

    private Retrofit retrofit;

    /**
     * Runs each time the parent needs a refresh, and is_expired is not read here. Each call sends
     * a new token request and delivers its result asynchronously through callback rather than
     * returning it.
     */
    private RefreshTokenCallback refreshTokenCallback = (is_expired, callback) -> {
        log("onRequired: refreshing...");

        // The header value comes from Authentication.basicAuthHeaderValue over the key and secret,
        // and the form field grant_type is client_credentials.
        Call<TokenResponse> token
                = oauth.getToken(
                Authentication.basicAuthHeaderValue(consumerKey, consumerSecret),
                "client_credentials");

        token.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response) {
                try {
                    // Any status outside 200..299, for example 401 or 500, is reported as a bad
                    // key/secret pair and not as a server failure.
                    if (response.code() < 200 || response.code() > 299) {
                        throw new InvalidKeySecretPairException("Please check your keys");
                    }
                    //success
                    TokenResponse body = response.body();

                    if (null == body) {
                        throw new OAuthAnswerException("Invalid body answer, content is null");
                    }

                    // A 2xx answer that parses but has no access_token is also treated as bad
                    // credentials.
                    if (null == body.access_token) {
                        throw new InvalidKeySecretPairException("No access token obtained, please check");
                    }

                    log("onResponse: expires in " + body.expires_in);

                    //invoke ok with the access token
                    callback.ok(body.access_token);
                } catch (Exception e) {
                    // Every exception thrown above lands here, so each response ends in exactly
                    // one of callback.ok or callback.error.
                    callback.error(e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                // Transport errors and body conversion errors reach the caller unchanged.
                callback.error(t);
            }
        });
    };

    public KeySecretThroughOAuthTokenResponseProvider(
            @NonNull String consumerKey,
            @NonNull String consumerSecret,
            @NonNull String version,
            @NonNull String basePath,
            @NonNull AuthentExceptionListener exceptionListener) {
        super(version, exceptionListener);

        // Field initializers run after super() and before this line, so refreshTokenCallback is
        // already set here; the token starts as null.
        setOAuth(null, refreshTokenCallback);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The factory returns a copy, so interceptors registered after this point are not added to
        // this client.
        List<Interceptor> interceptors = InterceptorInjectionFactory.instance.interceptors();
        for (Interceptor interceptor : interceptors) {
            builder.addNetworkInterceptor(interceptor);
        }

        CertificatePinner pinner = SSLSocketInjectionFactory.createPinner();
        if (null != pinner) {
            builder.certificatePinner(pinner);
        }

        SSLSocketInjectionFactory.SSLSocketAndX509Holder holder = SSLSocketInjectionFactory.create();
        if (null != holder) {
            // A custom TLS setup is applied only when both the socket factory and the trust
            // manager are present; the hostname verifier is applied on its own.
            if (null != holder.sslSocketFactory()
                    && null != holder.trustManager()) {
                builder.sslSocketFactory(holder.sslSocketFactory(), holder.trustManager());
            }
            if (null != holder.hostNameVerifier()) {
                builder.hostnameVerifier(holder.hostNameVerifier());
            }
        }

        // The pool keeps up to 5 idle connections for 45 seconds. The user agent interceptor is
        // added after the injected interceptors.
        OkHttpClient okHttpClient = builder
                .connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(new UserAgentInterceptor(version))
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(basePath)
                .client(okHttpClient)
                .build();
        oauth = retrofit.create(IOAuth.class);

        // The callback reads these fields and oauth only when it runs, so a refresh depends on the
        // constructor having finished.
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
