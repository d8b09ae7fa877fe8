/*
 * Builds and owns the SDK's HTTP stack. A TokenResponseProvider is chosen from the credentials
 * given, three OkHttpClients share one cookie jar, and three Retrofit instances use the same base
 * URL. The constructor must run initClient, initRetrofit and initService in that order, because
 * each step reads fields set by the one before. The identify and sub-identify Retrofit instances
 * go to the provider for its own authentication calls, while the main client and Retrofit are
 * exposed to services through getClient and getRetrofit. identifyChain and logout wrap the
 * provider's promises, update CalvofenPreferences and report to the listener.
 */
package com.calvofen.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.authent.KeySecretTokenResponseProvider;
import com.calvofen.authent.OAuthTokenResponseProvider;
import com.calvofen.authent.endpoints.ICalvofenRService;
import com.calvofen.authent.exceptions.AuthentExceptionListener;
import com.calvofen.authent.models.DeviceType;
import com.calvofen.authent.models.UserInfoBody;
import com.calvofen.authent.models.UserTokenResponse;
import com.calvofen.authent.token.RefreshTokenCallback;
import com.calvofen.authent.token.TokenResponseProvider;
import com.calvofen.log.factory.LogFactory;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.calvofen.sdk.utils.converter.JacksonConverterFactory;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;

public class CalvofenHttp {
    private static final String TAG = CalvofenHttp.class.getSimpleName();

    /**
     * identifyChain calls these: success after a non-null token response, network error for
     * UnknownHostException, and identify error for any other failure.
     */
    public interface CalvofenServiceListener {
        void onIdentifySuccess(CalvofenHttp client);

        void onIdentifyError(String message);

        void onNetworkError(UnknownHostException e);
    }

    private final CalvofenSdk sdk;

    private String serverUrl;

    private String serverPort;

    private Retrofit retrofit;

    private OkHttpClient client;

    private Context appContext;

    /**
     * identifyChain uses the listener without a null check, so it must be set before
     * identification.
     */
    private CalvofenServiceListener listener;

    private boolean debug = false;

    /**
     * Set only when appId and password are both given, or when tokenRefresh is given; initClient
     * uses it unconditionally, so one of those credential sets must be supplied.
     */
    private TokenResponseProvider tokenResponseProvider;

    private OkHttpClient clientIdentify;

    /**
     * Identify and sub-identify clients exist only to back the Retrofit instances handed to the
     * provider in initService.
     */
    private OkHttpClient clientSubIdentify;
    private Retrofit retrofitIdentify;

    private Retrofit retrofitSubIdentify;
    /**
     * A single jar shared by all three clients, so cookies set during identification are sent by
     * the main client, and identifyChain reads them back.
     */
    private CalvofenCookieJar cookieJar;

    private CalvofenHttp(Context appContext, CalvofenSdk sdk, String serverUrl, String serverPort, String appId, String password,
                       CalvofenServiceListener listener, String tokenAccess, RefreshTokenCallback tokenRefresh, boolean debug) {
        this.sdk = sdk;
        this.serverUrl = serverUrl;
        this.serverPort = serverPort;
        this.appContext = appContext;
        this.debug = debug;
        this.listener = listener;

        // Key and secret take priority when both kinds of credential are given; tokenAccess is
        // used only in the OAuth branch.
        if (null != appId && null != password) {
            Log.d(TAG, "CalvofenHttp: initializing using appId/password");
            tokenResponseProvider = new KeySecretTokenResponseProvider(appId, password, sdk.getCalvofenEnvironmentHolder().getVersionName(), new AuthentExceptionListener() {
                public void onException(@NonNull Throwable exception) {
                    // Exceptions raised inside the provider are forwarded to ExceptionManager
                    // rather than thrown back to the caller.
                    com.calvofen.sdk.exceptions.ExceptionManager.sendException(exception);
                }
            });
        } else if (null != tokenRefresh) {
            Log.d(TAG, "CalvofenHttp: initializing using access/refresh");
            tokenResponseProvider = new OAuthTokenResponseProvider(tokenAccess, tokenRefresh, sdk.getCalvofenEnvironmentHolder().getVersionName(), new AuthentExceptionListener() {
                @Override
                public void onException(@NonNull Throwable exception) {
                    ExceptionManager.sendException(exception);
                }
            });
        }

        // Order is required: Retrofit needs the built clients, and initService needs the identify
        // Retrofit instances.
        initClient();
        initRetrofit();
        initService();
    }

    private void initClient() {
        // The jar is created for the built URL, the same one identifyChain later uses to look
        // cookies up.
        cookieJar = new CalvofenCookieJar(getBuiltServerUrl());

        OkHttpClient.Builder builderIdentify = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Log.d(TAG, "intercept: builderIdentify");
                        // Identify traffic goes through executeIdentify, tagged with the builder
                        // name so the provider can tell the two identify clients apart.
                        return tokenResponseProvider.executeIdentify(chain, "builderIdentify");
                    }
                });
        OkHttpClient.Builder builderSubIdentify = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Log.d(TAG, "intercept: builderSubIdentify");
                        return tokenResponseProvider.executeIdentify(chain, "builderSubIdentify");
                    }
                });
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(cookieJar)

                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Log.d(TAG, "intercept: builder");
                        // The main client uses execute instead of executeIdentify, so ordinary
                        // service calls take the provider's regular token path.
                        return tokenResponseProvider.execute(chain);
                    }
                });

        // The provider configures each builder before build(); only the sub-identify builder gets
        // false for the flag.
        tokenResponseProvider.configureOkHttpClientBuilder(builder, true);
        tokenResponseProvider.configureOkHttpClientBuilder(builderIdentify, true);
        tokenResponseProvider.configureOkHttpClientBuilder(builderSubIdentify, false);

        client = builder.build();
        clientIdentify = builderIdentify.build();
        clientSubIdentify = builderSubIdentify.build();
    }

    private void initRetrofit() {
        // Each Retrofit gets its own Jackson mapper with FAIL_ON_UNKNOWN_PROPERTIES disabled, so
        // extra response fields are ignored instead of failing deserialization.
        retrofit = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(client)
                .build();
        retrofitIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(clientIdentify)
                .build();
        retrofitSubIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(clientSubIdentify)
                .build();
    }

    @SuppressWarnings("ConstantConditions")
    private void initService() {
        // Both endpoints come from the same interface but are bound to different clients, so the
        // provider's calls pass through the matching identify interceptor.
        tokenResponseProvider.initService(
                retrofitIdentify.create(ICalvofenRService.class),
                retrofitSubIdentify.create(ICalvofenRService.class)
        );
    }

    //TODO improve this design as it can only accept one way to identify
    public Promise<Boolean> identifyChain(final UserInfo userInfo) {
        // Resolves true on a non-null token response and false on a null one, and rejects with the
        // provider's error.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> final_solver) {
                LogFactory.instance.connect();

                // Built from the caller's UserInfo, then given to the provider before the device
                // fields are added.
                final UserInfoBody userInfoBody = new UserInfoBody(userInfo.getName(), userInfo.getExternalId(), userInfo.getAvatarUrl());
                tokenResponseProvider.setUserInfo(userInfoBody);

                CalvofenPreferences.setExternalUserInfo(userInfo);
                userInfoBody.setDeviceIdentifier(CalvofenPreferences.deviceIdentifier());
                userInfoBody.setDeviceType(DeviceType.ANDROID);

                final INotificationTokenProvider provider = NotificationTokenHolderFactory.provider;
                // A push token is attached only when a provider exists, token upload is allowed,
                // and the token is non-null.
                if (null != provider && provider.isTokenUploadAllowed()) {
                    final String token = provider.getToken();
                    if (token != null) {
                        Log.d(TAG, "onCall: token obtained");
                        userInfoBody.setDevicePushToken(token);
                    }
                }

                tokenResponseProvider.retrieve()
                        .then(new PromiseExec<UserTokenResponse, Object>() {
                            @Override
                            public void onCall(@Nullable final UserTokenResponse result, @NonNull final Solver<Object> solver) {
                                if (null != result) {
                                    Log.d(TAG, "Successful login with id " + result.getId());

                                    CalvofenPreferences.setId(result.getId());
                                    CalvofenPreferences.saveLoginCookie(result.getUserToken());

                                    // The listener runs before final_solver resolves, so its
                                    // callback sees the stored id before the caller's promise
                                    // continues.
                                    listener.onIdentifySuccess(CalvofenHttp.this);

                                    List<Cookie> cookies = cookieJar.getCookies(getBuiltServerUrl());

                                    if (cookies != null && cookies.size() > 0) {
                                        // Only the first cookie is kept; with two cookies in the
                                        // jar, the first one's toString value is saved and the
                                        // second is ignored.
                                        CalvofenPreferences.saveLoginCookie(cookies.get(0).toString());
                                    }
                                    final_solver.resolve(true);
                                } else {
                                    final_solver.resolve(false);
                                }
                            }
                        }).error(new ErrorPromise() {
                            @Override
                            public void onError(@NonNull Throwable error) {
                                error.printStackTrace();

                                // Each failure reaches the listener exactly once, as a network
                                // error for unknown hosts or otherwise as an identify error with
                                // the message, and then rejects the outer promise.
                                if (error instanceof UnknownHostException) {
                                    listener.onNetworkError((UnknownHostException) error);
                                } else {
                                    listener.onIdentifyError(error.getMessage());
                                }

                                final_solver.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * The session for id is cleaned only after the provider's logout succeeds; on failure nothing
     * is cleaned and the promise rejects.
     */
    public Promise<Boolean> logout(@NonNull String id) {
        return new Promise<Boolean>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                tokenResponseProvider.logout()
                        .then(new PromiseExec<Boolean, Object>() {
                            @Override
                            public void onCall(@Nullable Boolean result, @NonNull Solver<Object> internal_solver) {

                                cleanUserSession(id);

                                // Passes the provider's result through unchanged, which may be
                                // null.
                                solver.resolve(result);
                            }
                        }).error(new ErrorPromise() {
                            @Override
                            public void onError(@NonNull Throwable error) {
                                solver.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * The main client whose interceptor calls tokenResponseProvider.execute; services build on
     * this one, not on the identify clients.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Package-private, read by AbstractCalvofenService when it builds its default holder.
     */
    Retrofit getRetrofit() {
        return retrofit;
    }

    @Nullable
    String getToken() {
        return tokenResponseProvider.getToken();
    }

    @Nullable
    public String getJwtToken() {
        return tokenResponseProvider.getJwtToken();
    }

    /**
     * Reset the token response provider
     */
    public void resetCalvofenHttp() {
        tokenResponseProvider.resetCalvofenHttp();
    }

    /**
     * Clean the session of the given user in the token response provider
     */
    public void cleanUserSession(@NonNull String id) {
        tokenResponseProvider.cleanUserSession(id);
    }

    /**
     * serverPort must be non-null; a leading colon is added only when missing, so "8443" and
     * ":8443" both give serverUrl + ":8443".
     */
    String getBuiltServerUrl() {
        String port = serverPort;
        if (!port.startsWith(":")) {
            port = ":" + port;
        }
        return serverUrl + port;
    }

    /**
     * The package-private constructor limits creation to this package; build passes every value
     * unchecked, and unset fields stay null or false.
     */
    public static final class Builder {
        private Context _application;
        private CalvofenSdk _sdk;
        private String _server_url;
        private String _server_port;
        private String _app_id;
        private String _password;
        private boolean _debug;
        private CalvofenServiceListener _listener;
        private String _tokenAccess;
        private RefreshTokenCallback _tokenRefresh;

        Builder() {
        }

        public Builder setApplication(Context application) {
            this._application = application;
            return this;
        }

        public Builder setCalvofenSDK(CalvofenSdk sdk) {
            this._sdk = sdk;
            return this;
        }

		/**
		 * Package-private, unlike most setters, so the server URL can only be set from inside this
		 * package.
		 */
		Builder setServerUrl(String serverUrl) {
			this._server_url = serverUrl;
			return this;
		}

        public Builder setServerPort(String serverPort) {
            this._server_port = serverPort;
            return this;
        }

        public Builder setAppId(String appId) {
            this._app_id = appId;
            return this;
        }

        public Builder setPassword(String password) {
            this._password = password;
            return this;
        }

        public Builder setCalvofenServiceListener(CalvofenServiceListener listener) {
            this._listener = listener;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this._debug = debug;
            return this;
        }

        public Builder setTokenAccess(String token) {
            this._tokenAccess = token;
            return this;
        }

        public Builder setTokenRefresh(RefreshTokenCallback token) {
            this._tokenRefresh = token;
            return this;
        }

        public CalvofenHttp build() {
            // Creating the instance runs the full init sequence, so missing credentials or a
            // missing port fail here rather than later.
            return new CalvofenHttp(_application, _sdk, _server_url, _server_port, _app_id, _password, _listener, _tokenAccess, _tokenRefresh, _debug);
        }
    }
}
