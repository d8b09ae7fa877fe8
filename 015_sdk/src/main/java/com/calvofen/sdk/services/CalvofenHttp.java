/*
 * Builds and holds the SDK's HTTP stack. When init receives a BackendAccessHolder, it picks a
 * token provider from the holder's credentials, builds a shared cookie jar and a fallback OkHttp
 * client, and then builds Retrofit instances whose authentication service proxies are handed back
 * to the provider. These steps must run in that order, because each one reads
 * tokenResponseProvider, cookieJar and the environment URLs set by the steps before it. A region
 * change reported by the environment holder reruns init with the last holder. The public methods
 * identify, update and log out a participant through the provider, and hand out lazily created
 * fallback REST services.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.authent.KeySecretThroughOAuthTokenResponseProvider;
import com.calvofen.sdk.authent.OAuthTokenResponseProvider;
import com.calvofen.sdk.authent.endpoints.IAuthentServiceIdentified;
import com.calvofen.sdk.authent.endpoints.IAuthentServiceLogin;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.exceptions.IdentifyUserTokenException;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenExpirationListener;
import com.calvofen.sdk.authent.token.TokenResponseProvider;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.BackendAccessHolder;
import com.calvofen.sdk.utils.Callback;
import com.calvofen.sdk.utils.Execute;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.StringUtils;
import com.calvofen.sdk.utils.converter.ConverterFactoryInjector;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

/**
 * Passed as the AuthentExceptionListener to every token provider built in initAuthenticators, so
 * errors those providers report end up in onException.
 */
public class CalvofenHttp implements AuthentExceptionListener {

    /**
     * Header added by clients from createClient whenever their access-token supplier returns a
     * non-null value.
     */
    private static final String HEADER_CONFERENCE_ACCESS_TOKEN = "X-conf-access-token";

    /**
     * Supplies the server, telemetry and socket URLs and the version name; this instance registers
     * with it once, in the constructor.
     */
    @NonNull
    private final AbstractCalvofenEnvironmentHolder environment_holder;

    /**
     * Last holder passed to init. Being non-null is all isInitialized checks, so it counts as
     * initialized even when no token provider could be built.
     */
    @Nullable
    private BackendAccessHolder holder;

    /**
     * Kept in a field so the same callback object is registered, since each evaluation of a method
     * reference may create a new object.
     */
    private Callback<AbstractCalvofenEnvironmentHolder> onRegion = this::onRegion;

    /**
     * Rebuilds the provider, clients, Retrofits and services against the environment's current
     * URLs; before the first init there is no holder, so nothing happens.
     */
    private void onRegion(AbstractCalvofenEnvironmentHolder environmentHolder) {
        logger.d("onRegion: check that no user are currently logged in!");
        if (null != holder) init(holder);
    }

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    /**
     * Service proxies keyed by interface class. The telemetry one is created eagerly in
     * initRetrofit and the others on demand in getServiceFallback; the map is cleared on each
     * successful rebuild.
     */
    private HashMap<Class, Object> servicesFallback = new HashMap<>();
    /**
     * REST and telemetry Retrofit pair over clientFallback; stays null until initRetrofit
     * succeeds.
     */
    private Clientretrofit retrofitsFallback;

    /**
     * Every Retrofit.Builder in this class goes through it, so all instances get the same
     * converter factory registration.
     */
    @NonNull
    private final ConverterFactoryInjector converterFactoryInjector = new ConverterFactoryInjector();

    /**
     * These three Retrofits are used only in initService, to create the authentication service
     * proxies given to the provider.
     */
    @Nullable
    private Retrofit retrofitIdentifyWithAuthenticator;
    @Nullable
    private Retrofit retrofitIdentifyWithoutAuthenticator;
    @Nullable
    private Retrofit retrofitIdentified;

    /**
     * One jar shared by every client built here, so cookies received by login calls are visible to
     * the other clients and can be read back in identifyChain.
     */
    private CalvofenCookieJar cookieJar;

    private boolean debug = false;

    /**
     * Chosen by initAuthenticators. Most public methods either do nothing or reject while it is
     * null.
     */
    @Nullable
    private TokenResponseProvider tokenResponseProvider;
    /**
     * Client whose conference access-token supplier always returns null; built by initClient.
     */
    @Nullable
    private OkHttpClient clientFallback;


    /**
     * Registering here means region changes reach this instance even before init, but onRegion
     * ignores them until a holder is set.
     */
    public CalvofenHttp(AbstractCalvofenEnvironmentHolder env_holder) {
        this.environment_holder = env_holder;

        this.environment_holder.register(onRegion);
    }

    /**
     * Calling init again, for example from onRegion, rebuilds everything, including a new cookie
     * jar. It stops right after provider selection when there is still no provider, leaving
     * clients and Retrofits unbuilt.
     */
    public void init(@NonNull BackendAccessHolder holder) {
        this.holder = holder;

        this.initAuthenticators();
        if (null == tokenResponseProvider) {
            logger.d("init: no credentials or refresh callback, clients not built");
            return;
        }

        this.initClient();
        this.initRetrofit();
        this.initService();
    }

    /**
     * A consumer key/secret pair takes priority over a refresh callback. If the holder has
     * neither, the existing provider is kept unchanged, so a later init without credentials reuses
     * the earlier provider.
     */
    private void initAuthenticators() {
        if (null == holder) return;

        String consumerKey = holder.consumerKey;
        String consumerSecret = holder.consumerSecret;
        String accessToken = holder.tokenAccess;
        RefreshTokenCallback refreshTokenProvider = holder.tokenRefresh;
        TokenResponseProvider previous = tokenResponseProvider;

        if (null != consumerKey && null != consumerSecret) {
            logger.d("CalvofenHttp: initializing using consumerKey/consumerSecret");
            tokenResponseProvider = new KeySecretThroughOAuthTokenResponseProvider(
                    consumerKey,
                    consumerSecret,
                    environment_holder.getVersionName(),
                    environment_holder.getServerUrl(),
                    this
            );
        } else if (null != refreshTokenProvider) {
            logger.d("CalvofenHttp: initializing using access/refresh");
            tokenResponseProvider = new OAuthTokenResponseProvider(accessToken, refreshTokenProvider, environment_holder.getVersionName(), this);
        }

        // A participant identified through the previous provider is identified again by the new one.
        if (null != previous && previous != tokenResponseProvider) {
            tokenResponseProvider.setUserInfo(previous.getUserInfo());
        }
    }

    /**
     * Replaces any earlier jar with a new one for the current server URL before the fallback
     * client is built on it.
     */
    private void initClient() {
        String url = getBuiltServerUrl();

        if (null == url) {
            logger.d("initClient: unexpected null url in initClient");
            return;
        }

        cookieJar = new CalvofenCookieJar(url);

        // Because the supplier returns null, the fallback client never sends the conference
        // access-token header.
        clientFallback = createClient(() -> null);
    }

    /**
     * The type label and both flags are forwarded to the provider, which configures the builder.
     * The per-request callback is empty, so no conference header is added. This reads cookieJar
     * and tokenResponseProvider, so initClient must have run first.
     */
    private Retrofit createInternalRetrofit(String type, boolean isIdentifyUser, boolean shouldSendUserToken) {
        OkHttpClient.Builder builderIdentifyWithAuthenticator =
                new OkHttpClient.Builder()
                        .cookieJar(cookieJar);

        tokenResponseProvider.configureOkHttpClientBuilder(
                builderIdentifyWithAuthenticator,
                type,
                (okhttpbuilder) -> {
                },
                isIdentifyUser,
                shouldSendUserToken
        );

        if (debug) {
            HostnameVerifier hostnameVerifier = (hostname, session) -> true;
            builderIdentifyWithAuthenticator.hostnameVerifier(hostnameVerifier);
        }

        return converterFactoryInjector.manageConverterFactoryRegistration(
                new Retrofit.Builder()
                ).baseUrl(getBuiltServerUrl())
                .client(builderIdentifyWithAuthenticator.build()).build();
    }

    /**
     * Lets callers build clients bound to their own access-token supplier. It creates the cookie
     * jar lazily if none exists yet, and it needs a non-null tokenResponseProvider, which exists
     * only after init found credentials.
     */
    public OkHttpClient createClient(Execute<String> accessTokenProvider) {
        String url = getBuiltServerUrl();

        if (null == cookieJar) {
            cookieJar = new CalvofenCookieJar(url);
        }

        OkHttpClient.Builder clientBuilder =
                new OkHttpClient
                        .Builder()
                        .cookieJar(cookieJar);


        tokenResponseProvider.configureOkHttpClientBuilder(
                clientBuilder,
                "defaultClient",
                (okhttpbuilder) -> {
                    // The supplier is asked again each time the provider runs this callback, and
                    // the header is added only for a non-null token.
                    String conferenceAccessToken = accessTokenProvider.call();
                    if (null != conferenceAccessToken) {
                        okhttpbuilder.header(HEADER_CONFERENCE_ACCESS_TOKEN, conferenceAccessToken);
                    }
                },
                true,
                true
        );

        if (debug) {
            HostnameVerifier hostnameVerifier = (hostname, session) -> true;
            clientBuilder.hostnameVerifier(hostnameVerifier);
        }

        return clientBuilder.build();
    }


    /**
     * Returns null when either URL is missing. Both Retrofits share the given client and differ
     * only in base URL.
     */
    public Clientretrofit createClientRetrofits(OkHttpClient client) {
        String url = getBuiltServerUrl();
        String urlTelemetry = getBuiltTelemetryServerUrl();

        if (null == url) {
            logger.d("initRetrofit: unexpected null url");
            return null;
        }

        if (null == urlTelemetry) {
            logger.d("initRetrofit: unexpected null urlTelemetry");
            return null;
        }

        Clientretrofit instance = new Clientretrofit();

        instance.restapi = converterFactoryInjector.manageConverterFactoryRegistration(new Retrofit.Builder())
                .baseUrl(url)
                .client(client)
                .build();

        instance.telemetry = converterFactoryInjector.manageConverterFactoryRegistration(new Retrofit.Builder())
                .baseUrl(getBuiltTelemetryServerUrl())
                .client(client)
                .build();

        return instance;
    }

    /**
     * Each guard returns before any field is reassigned, so a failed rebuild leaves the previous
     * Retrofits and services in place.
     */
    private void initRetrofit() {
        String url = getBuiltServerUrl();
        String urlTelemetry = getBuiltTelemetryServerUrl();

        if (null == url) {
            logger.d("initRetrofit: unexpected null url");
            return;
        }

        if (null == urlTelemetry) {
            logger.d("initRetrofit: unexpected null urlTelemetry");
            return;
        }

        if (null == clientFallback) {
            logger.d("initRetrofit: unexpected null client");
            return;
        }

        if(getBuiltServerUrl() == null){
            logger.d("initRetrofit: unexpected null built server url");
        }

        //fallback client
        retrofitsFallback = createClientRetrofits(clientFallback);
        // A null pair would leave the previous services cached; the URL checks above prevent that
        // case here.
        if (null != retrofitsFallback) {
            // Only the telemetry service is created eagerly. REST services are created on demand
            // in getServiceFallback; those of the previous clients (another region's) are dropped.
            servicesFallback.clear();
            servicesFallback.put(IRestApiTelemetry.class, retrofitsFallback.telemetry.create(IRestApiTelemetry.class));
        }

        // Flag pairs (isIdentifyUser, shouldSendUserToken) are (true,false), (false,false) and
        // (false,true), giving the provider three differently configured clients.
        retrofitIdentifyWithAuthenticator = createInternalRetrofit("builderIdentifyWithAuthenticator", true, false);
        retrofitIdentifyWithoutAuthenticator = createInternalRetrofit("builderIdentifyWithoutAuthenticator", false, false);
        retrofitIdentified = createInternalRetrofit("builderIdentifyWithoutAuthenticator", false, true);
    }

    /**
     * All three Retrofits must exist, because the provider receives the proxies as a fixed triple:
     * login with authenticator, login without it, and the identified service.
     */
    private void initService() {

        //check the other services
        if(null == retrofitIdentifyWithAuthenticator
                || null == retrofitIdentifyWithoutAuthenticator
                || null == retrofitIdentified) {
            logger.d("initService: unexpected null retrofit items");
            return;
        }

        tokenResponseProvider.initService(
                retrofitIdentifyWithAuthenticator.create(IAuthentServiceLogin.class),
                retrofitIdentifyWithoutAuthenticator.create(IAuthentServiceLogin.class),
                retrofitIdentified.create(IAuthentServiceIdentified.class)
                );
    }

    /**
     * Rejects before any work if init was never called; otherwise the returned promise settles
     * only after the whole token chain below finishes.
     */
    @NonNull
    public Promise<Boolean> identifyChain(ParticipantInfo participantInfo) {
        if (!isInitialized())
            return Promise.reject(
                    new IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize"));

        UserInfoBody userInfoBody = new UserInfoBody(
                participantInfo.getName(),
                participantInfo.getExternalId(),
                participantInfo.getAvatarUrl(),
                environment_holder.getVersionName()
        );

        // The provider receives the body before its device fields are filled in; deviceIdentifier,
        // deviceType and the push token are then set on this same object.
        tokenResponseProvider.setUserInfo(userInfoBody);

        //prepare the local prefs settings, since we have the user_info_body
        CalvofenPreferences.setExternalUserInfo(participantInfo);
        userInfoBody.deviceIdentifier = CalvofenPreferences.deviceIdentifier();
        userInfoBody.deviceType = DeviceType.ANDROID;

        Promise<Boolean> identifyPromise = new
                Promise<>((PromiseSolver<Boolean>) finalSolver -> {
            // Steps run in order: fetch the push token (this never fails), store it on the body,
            // ask the provider for a user token, then persist the login state.
            getNotificationToken()
                    .then((ThenVoid<String>) token -> userInfoBody.devicePushToken = token)
                    .then(tokenResponseProvider.retrieve())
                    .then((ThenVoid<UserTokenResponse>) token -> {
                                // A null token counts as a failure, so the chain goes to the error
                                // branch instead of resolving true.
                                if (null == token) {
                                    throw new IdentifyUserTokenException("The token is empty");
                                }
                                logger.d("Successful login with id " + token.getId());
                                CalvofenPreferences.setId(token.getId());
                                // The user token is saved first; if the shared jar holds cookies
                                // for the server URL, the first one replaces it.
                                CalvofenPreferences.saveLoginCookie(token.getUserToken());
                                final List<Cookie> cookies = cookieJar.getCookies(getBuiltServerUrl());
                                if (cookies != null && cookies.size() > 0) {
                                    CalvofenPreferences.saveLoginCookie(cookies.get(0).toString());
                                }
                                finalSolver.resolve(true);
                            }
                    )
                    .error(error -> {
                        // Failure is announced as a closed socket state before the error is handed
                        // to the outer solver.
                        EventBus.getDefault().post(new SocketStateChangeCommsEvent(WebSocketState.CLOSED));
                        Promise.reject(finalSolver, error);
                    });
        });

        return identifyPromise;
    }

    /**
     * Always resolves and never rejects: it gives null when there is no provider, when upload is
     * not allowed, or when fetching fails, so identification goes ahead without a push token.
     */
    @NonNull
    private Promise<String> getNotificationToken() {

        Promise<String> inner_promise = new Promise<String>((PromiseSolver<String>) solver -> {

            /*
             * Notification token
             */
            INotificationTokenProvider provider = NotificationTokenHolderFactory.provider;

            if (null != provider && provider.isTokenUploadAllowed()) {

                provider.getToken()
                        .then((ThenVoid<String>) notification_token -> {
                            logger.d("onCall: notification token obtained");
                            solver.resolve(notification_token);
                        }).error(error -> {
                    logger.d("onCall: notification token error");
                    solver.resolve((String) null);
                });
            } else {
                solver.resolve((String) null);
            }
        });

        return inner_promise;
    }

    /**
     * The field is read once into a local, and that same reference is checked and then used.
     */
    public Promise<Boolean> update(@Nullable String name, @Nullable String avatarUrl, @Nullable String conferenceId) {
        TokenResponseProvider provider =  tokenResponseProvider;
        if (!isInitialized() || null == provider) {
            return Promise.reject(
                    new IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize"));
        }

        return provider.update(name, avatarUrl, conferenceId);
    }

    /**
     * The participant's session is cleaned whether logout succeeds or fails, before the promise
     * settles with the provider's outcome.
     */
    public Promise<Boolean> logout(@NonNull String participantId) {
        if (!isInitialized()) {
            return Promise.reject(
                    new IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize"));
        }

        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            tokenResponseProvider.logout()
                    .then((ThenVoid<Boolean>) result -> {
                        cleanParticipantSession(participantId);
                        solver.resolve(result);
                    }).error(err -> {
                        cleanParticipantSession(participantId);
                        solver.reject(err);
                    });
        });
    }

    /**
     * Get the access token of the current token response.
     *
     * @return the access token, or null if none is available.
     */
    @Nullable
    String getTokenResponse() {
        if (null == tokenResponseProvider) return null;

        // Gives null when the provider has no current token response, as well as when it has no
        // access token.
        return Opt.of(tokenResponseProvider.getTokenResponse())
                .then(tokenResponse -> tokenResponse.access_token)
                .orNull();
    }

    /**
     * Delegates to the provider; null only when no provider has been built.
     */
    @Nullable
    String getToken() {
        if (null == tokenResponseProvider) return null;

        return tokenResponseProvider.getToken();
    }

    @Nullable
    public String getJwtToken() {
        if (null == tokenResponseProvider) return null;

        return tokenResponseProvider.getJwtToken();
    }

    /**
     * Reset the state of the token provider.
     */
    public void resetCalvofenHttp() {
        if (null == tokenResponseProvider) return;

        tokenResponseProvider.resetCalvofenHttp();
    }

    /**
     * Clean the session of the given participant in the token provider.
     */
    public void cleanParticipantSession(@NonNull String participantId) {
        if (null == tokenResponseProvider) return;

        tokenResponseProvider.cleanUserSession(participantId);
    }

    /**
     * Null until init has set a holder; afterwards it reflects the environment's current server
     * URL, which may change with region.
     */
    @Nullable
    String getBuiltServerUrl() {
        if (!isInitialized()) {
            return null;
        }

        return environment_holder.getServerUrl();
    }

    @Nullable
    private String getBuiltTelemetryServerUrl() {
        if (!isInitialized()) {
            return null;
        }

        return environment_holder.getTelemetryServerUrl();
    }

    /**
     * A non-empty provider URL gets only the environment's suffix appended; for example, a
     * provider value P becomes P followed by that suffix. An empty one falls back to the
     * environment's full socket URL.
     */
    @NonNull
    public String getSocketUrl() {
        if (!isInitialized()) {
            return null;
        }

        String providerUrl = tokenResponseProvider.getSocketUrl();

        if (StringUtils.isEmpty(providerUrl)) {
            providerUrl = environment_holder.getSocketUrl();
        } else {
            providerUrl += environment_holder.getSocketUrlSuffixOnly();
        }

        return providerUrl;
    }

    /**
     * Returns null until initRetrofit has built the fallback pair. Proxies are created once per
     * interface on the REST Retrofit and cached. IRestApiTelemetry is the exception: it is
     * pre-cached from the telemetry Retrofit.
     */
    @Nullable
    public <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS getServiceFallback(@NonNull Class<RETROFIT_SERVICE_KLASS> service) {
        if (!isInitialized() || null == retrofitsFallback || null == retrofitsFallback.restapi) return null;

        // A key mapped to null is treated as absent, and a fresh proxy is created and stored
        // below.
        if (servicesFallback.containsKey(service)) {
            RETROFIT_SERVICE_KLASS result = (RETROFIT_SERVICE_KLASS) servicesFallback.get(service);

            if (null != result) {
                return result;
            }//else continue and try to provide a new one
        }

        //lazyloading here
        Object instance = retrofitsFallback.restapi.create(service);
        servicesFallback.put(service, instance);
        return (RETROFIT_SERVICE_KLASS) instance;
    }

    /**
     * Exceptions from token providers are only printed here; nothing is rethrown and no state
     * changes.
     */
    @Override
    public void onException(@NonNull Throwable error) {
        //exceptions reported by the token providers flow through here
        error.printStackTrace();
    }

    /**
     * The listener is silently dropped when no provider exists. initAuthenticators carries only
     * user info over to a replacement provider, so it must be registered again after a rebuild
     * that swaps providers.
     */
    public void registerTokenExpirationListener(TokenExpirationListener listener) {
        if (null == tokenResponseProvider) return;

        tokenResponseProvider.registerTokenExpirationListener(listener);
    }

    /**
     * Inner pair filled by createClientRetrofits: restapi uses the server URL and telemetry uses
     * the telemetry URL, both over the same client.
     */
    public class Clientretrofit {
        public Retrofit restapi;
        public Retrofit telemetry;
    }

    /**
     * True from the first init onward, even when no provider, client or Retrofit could be built.
     */
    public boolean isInitialized() {
        return null != holder;
    }

    /**
     * Null before initClient has run, which happens only once init has found a provider and a
     * server URL.
     */
    public OkHttpClient getClientFallback() {
        return clientFallback;
    }
}
