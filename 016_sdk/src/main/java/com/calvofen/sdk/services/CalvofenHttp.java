/*
 * Builds and owns the SDK's HTTP stack: a token provider chosen from the backend access holder,
 * three OkHttp clients that share one cookie jar, and four Retrofit instances built on them. init
 * runs in a fixed order (authenticators, clients, Retrofit, service) because each step reads
 * fields set by the one before it. It runs once in the constructor and again each time the
 * environment holder invokes the registered callback, clearing cached service proxies first.
 * identifyChain and logout wrap the token provider's asynchronous calls in promises, and get hands
 * out Retrofit service proxies cached per interface class.
 */
package com.calvofen.sdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.KeySecretThroughOAuthTokenResponseProvider;
import com.calvofen.sdk.authent.OAuthTokenResponseProvider;
import com.calvofen.sdk.authent.endpoints.ICalvofenRService;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenResponseProvider;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.BackendAccessHolder;
import com.calvofen.sdk.utils.Callback;
import com.calvofen.sdk.utils.converter.JacksonConverterFactory;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

public class CalvofenHttp implements AuthentExceptionListener {
    private static final String TAG = CalvofenHttp.class.getSimpleName();

    @NonNull
    private final AbstractCalvofenEnvironmentHolder environment_holder;

    @NonNull
    private final BackendAccessHolder holder;

    /**
     * Kept in a field so one callback instance is registered with the environment holder; it
     * forwards to the private onRegion method, which rebuilds the whole stack.
     */
    private Callback<AbstractCalvofenEnvironmentHolder> onRegion = environment_holder ->
            onRegion(environment_holder);

    private boolean debug = false;
    private OkHttpClient client;
    private OkHttpClient clientIdentify;
    private OkHttpClient clientSubIdentify;


    private Retrofit retrofit;
    private Retrofit retrofitTelemetry;
    private Retrofit retrofitIdentify;
    private Retrofit retrofitSubIdentify;

    private CalvofenCookieJar cookieJar;

    private TokenResponseProvider tokenResponseProvider;
    /**
     * Retrofit proxies keyed by interface class; cleared at the start of every init so proxies
     * bound to a previous Retrofit instance are not handed out again.
     */
    private HashMap<Class, Object> services = new HashMap<>();

    private void onRegion(AbstractCalvofenEnvironmentHolder environment_holder) {
        Log.d(TAG, "onRegion: check that no user are currently logged in!");
        // Rebuilding reassigns client and retrofit, so callers that already took references
        // through getClient or getRetrofit keep the old instances.
        init();
    }

    public CalvofenHttp(CalvofenSDK sdkAnchor, @NonNull BackendAccessHolder holder) {
        this.holder = holder;
        this.environment_holder = sdkAnchor.getCalvofenEnvironmentHolder();

        // Registered before the first init, so an environment change after this line rebuilds with
        // the new server URL.
        this.environment_holder.register(onRegion);

        init();
    }

    private void init() {
        // The telemetry proxy is put back eagerly by initRetrofit, and every other proxy is
        // recreated lazily by get.
        services.clear();
        initAuthenticators();
        initClient();
        initRetrofit();
        initService();
    }

    private void initAuthenticators() {
        String appId = this.holder.appId;
        String password = this.holder.password;
        String access = this.holder.tokenAccess;
        RefreshTokenCallback refresh = this.holder.tokenRefresh;


        // appId/password takes precedence; when both it and a refresh callback are set, the
        // key/secret provider is used. When neither is set, no branch runs and the field keeps its
        // current value.
        if (null != appId && null != password) {
            Log.d(TAG, "CalvofenHttp: initializing using appId/password");
            this.tokenResponseProvider = new KeySecretThroughOAuthTokenResponseProvider(appId, password, environment_holder.getVersionName()
                    , environment_holder.getServerUrl(), this);
        } else if (null != refresh) {
            Log.d(TAG, "CalvofenHttp: initializing using access/refresh");
            this.tokenResponseProvider = new OAuthTokenResponseProvider(access, refresh
                    , environment_holder.getVersionName(), this);
        }

    }


    private void initClient() {
        // One jar scoped to the built server URL is shared by all three clients, so cookies set
        // during identification are sent by the main client and can be read back in identifyChain.
        this.cookieJar = new CalvofenCookieJar(getBuiltServerUrl());
        OkHttpClient.Builder builderIdentify = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builderIdentify");
                    // The identify clients go through executeIdentify with a label naming the
                    // builder; the main client below goes through execute instead.
                    return tokenResponseProvider.executeIdentify(chain, "builderIdentify");
                });

        OkHttpClient.Builder builderSubIdentify = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builderSubIdentify");
                    return tokenResponseProvider.executeIdentify(chain, "builderSubIdentify");
                });


        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builder");
                    return tokenResponseProvider.execute(chain);
                });


        tokenResponseProvider.configureOkHttpClientBuilder(builder, true);
        tokenResponseProvider.configureOkHttpClientBuilder(builderIdentify, true);
        // The sub-identify builder is the only one configured with false; the main and identify
        // builders both pass true.
        tokenResponseProvider.configureOkHttpClientBuilder(builderSubIdentify, false);

        if (debug) {
            HostnameVerifier hostnameVerifier = (hostname, session) -> {
                return true;
            };

            builder = builder.hostnameVerifier(hostnameVerifier);
            builderIdentify = builderIdentify.hostnameVerifier(hostnameVerifier);
            builderSubIdentify = builderSubIdentify.hostnameVerifier(hostnameVerifier);
        }

        client = builder.build();
        clientIdentify = builderIdentify.build();
        clientSubIdentify = builderSubIdentify.build();
    }

    private void initRetrofit() {
        // Every Retrofit here disables failing on unknown properties, so extra fields in server
        // JSON are ignored instead of aborting deserialization.
        retrofit = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(client)
                .build();

        // Uses the main client, so telemetry calls get the same interceptor and cookie jar, but
        // with the telemetry base URL instead of the server URL.
        retrofitTelemetry = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltTelemetryServerUrl())
                .client(client)
                .build();


        IRestApiTelemetry restApiTelemetry = retrofitTelemetry.create(IRestApiTelemetry.class);
        // Cached eagerly so get(IRestApiTelemetry.class) returns this proxy rather than building
        // one on the main Retrofit and its server URL.
        services.put(IRestApiTelemetry.class, restApiTelemetry);

        retrofitIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(clientIdentify)
                .build();

        retrofitSubIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(clientSubIdentify)
                .build();
    }

    private void initService() {

        // Both proxies implement the same interface and base URL; they differ only in which client
        // and interceptor carry the request.
        tokenResponseProvider.initService(retrofitIdentify.create(ICalvofenRService.class),
                retrofitSubIdentify.create(ICalvofenRService.class));
    }

    public Promise<Boolean> identifyChain(ParticipantInfo userInfo) {
        return new Promise<>((solver) -> {

            LogFactory.instance.connect();

            UserInfoBody userInfoBody = new UserInfoBody(userInfo.getName(), userInfo.getExternalId(), userInfo.getAvatarUrl());

            // Device fields are filled after setUserInfo, on the same body object.
            tokenResponseProvider.setUserInfo(userInfoBody);
            CalvofenPreferences.setExternalUserInfo(userInfo);

            userInfoBody.deviceIdentifier = CalvofenPreferences.deviceIdentifier();
            userInfoBody.deviceType = DeviceType.ANDROID;

            INotificationTokenProvider notificationTokenHolderFactory
                    = NotificationTokenHolderFactory.provider;
            // The push token is attached only when a provider exists and allows upload; a null
            // token leaves devicePushToken unset.
            if (null != notificationTokenHolderFactory &&
                    notificationTokenHolderFactory.isTokenUploadAllowed()) {
                String token = notificationTokenHolderFactory.getToken();
                if (null != token) {
                    Log.d(TAG, "onCall: token obtained");
                    userInfoBody.devicePushToken = token;
                }
            }

            tokenResponseProvider.retrieve()
                    .then((result) -> {

                        if (null != result) {
                            Log.d(TAG, "Successful login with id " + result.getId());
                            CalvofenPreferences.setId(result.getId());
                            // Saved first so a login cookie is stored even when the jar holds no
                            // cookie for the server URL.
                            CalvofenPreferences.saveLoginCookie(result.getUserToken());

                            // the first cookie of the session replaces the user token as login cookie
                            List<Cookie> cookies = cookieJar.getCookies(getBuiltServerUrl());
                            if (null != cookies && cookies.size() > 0) {
                                CalvofenPreferences.saveLoginCookie(cookies.get(0).toString());
                            }

                            // The promise resolves before the socket connection is requested.
                            solver.resolve(true);

                            CalvofenSDK.session().connectSocket();
                        } else {
                            // A null result counts as failure: listeners see the socket as CLOSED
                            // and the promise is rejected, the same as in the error branch below.
                            EventBus.getDefault().post(new SocketStateChangeEvent(WebSocketState.CLOSED));
                            Promise.reject(solver, new NullPointerException("The token is empty"));
                        }
                    }).error(error -> {
                        error.printStackTrace();
                        EventBus.getDefault().post(new SocketStateChangeEvent(WebSocketState.CLOSED));
                        Promise.reject(solver, error);
                    });
        });
    }

    public Promise<Boolean> logout(@NonNull String id) {
        // The participant session is cleaned only after a successful provider logout; errors are
        // passed to reject with no cleanup.
        return new Promise<>(solver -> tokenResponseProvider.logout()
                .then((result) -> {
                    cleanParticipantSession(id);
                    solver.resolve(result);
                }).error(solver::reject));
    }

    public OkHttpClient getClient() {
        return client;
    }

    public Retrofit getRetrofit() {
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

    public void resetCalvofenHttp() {
        tokenResponseProvider.resetCalvofenHttp();
    }

    public void cleanParticipantSession(@NonNull String id) {
        tokenResponseProvider.cleanUserSession(id);
    }

    String getBuiltServerUrl() {
        String tmpPort = environment_holder.getServerPort();
        if (!tmpPort.startsWith(":")) tmpPort = ":" + tmpPort;

        return environment_holder.getServerUrl() + tmpPort;
    }

    String getBuiltTelemetryServerUrl() {
        return environment_holder.getTelemetryServerUrl();
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS get(@NonNull Class<RETROFIT_SERVICE_KLASS> rclass) {
        if (services.containsKey(rclass)) {
            RETROFIT_SERVICE_KLASS service = (RETROFIT_SERVICE_KLASS) services.get(rclass);
            if (null != service) return service;
        }
        RETROFIT_SERVICE_KLASS service = retrofit.create(rclass);
        services.put(rclass, service);
        return service;
    }

    @Override
    public void onException(@NonNull Throwable exception) {
        // Exceptions reported by the token provider are only printed; nothing is rethrown or
        // passed to callers.
        exception.printStackTrace();
    }
}
