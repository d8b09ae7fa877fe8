/*
 * Supplies authentication headers to OkHttp requests and recovers when the server rejects them.
 * Subclasses decide how the access token is first obtained and how it is refreshed. This class
 * keeps the current token in tokenResponse and the identified user's token in mUserTokenResponse.
 * retrieve needs initService and setUserInfo first: it fetches the access token, identifies the
 * user and caches the result per external id. execute and executeIdentify rewrite outgoing
 * requests with these values. The Authenticator installed by configureOkHttpClientBuilder calls
 * reauthenticate, which refreshes with retries and rebuilds the rejected request.
 */
package com.calvofen.sdk.authent.token;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.authent.endpoints.ICalvofenRService;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;
import com.calvofen.sdk.authent.user_agent.UserAgentInterceptor;
import com.calvofen.sdk.log.factory.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class TokenResponseProvider {
    public final String TAG = TokenResponseProvider.class.getSimpleName();
    /**
     * Should we log ?
     */
    public static boolean log = false;

    /**
     * Static, so all provider instances share this one lock around the responses cache.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private static final String HEADER_CALVOFEN_TOKEN = "Calvofen-Token";
    private static final String HEADER_NAME_XTOKEN = "X-Token";
    protected static final String HEADER_NAME_AUTHORIZATION = "Authorization";

    protected final AuthentExceptionListener exceptionListener;
    /**
     * Volatile because retrieve, reauthenticate and cleanUserSession write it while OkHttp threads
     * read it in trySetAuthorizationToken.
     */
    @Nullable
    protected volatile TokenResponse tokenResponse;

    /**
     * service is used for the asynchronous identify and logout calls; serviceSubAuthenticator is
     * called with a blocking execute() from inside reauthenticate.
     */
    protected ICalvofenRService service;
    private ICalvofenRService serviceSubAuthenticator;
    private volatile boolean alreadyInAuthentication = false;

    @NonNull
    private final HashMap<String, UserTokenResponse> responses = new HashMap<>();

    private String versionName;
    @Nullable
    private UserInfoBody mUserInfo;
    /**
     * The identify result currently attached to requests as the Calvofen-Token and X-Token
     * headers; null until retrieve or reauthenticate sets it.
     */
    private volatile UserTokenResponse mUserTokenResponse;
    /**
     * Inserted between "bearer " and the access token. It is empty normally and "resetting" after
     * resetCalvofenHttp until the next reauthenticate, e.g. "bearer abc" versus "bearer
     * resettingabc".
     */
    private volatile String resetTokenValue = "";

    public TokenResponseProvider(@NonNull String libraryVersion, @NonNull AuthentExceptionListener exceptionListener) {
        versionName = libraryVersion;
        this.exceptionListener = exceptionListener;
    }

    public void resetCalvofenHttp() {
        // Every bearer header built from now on reads "bearer resetting<token>" until
        // reauthenticate clears the value.
        resetTokenValue = "resetting";
    }

    @Nullable
    private TokenResponse multipleRefreshTokenResponseTry() {
        // Up to five attempts with a growing pause after each failure: 0, 200, 400, 600 and 800
        // ms, so five failures cost about 2 seconds of sleeping plus the refresh calls themselves.
        for (int i = 0; i < 5; i++) {
            TokenResponse answer = refreshTokenResponse();

            if (null != answer)
                return answer;
            else {
                wait(i);
            }
        }

        return null;
    }

    @Nullable
    public Response executeIdentify(Interceptor.Chain chain, String body) throws IOException {
        // Copies the outgoing request so headers can be replaced without touching the original.
        Request.Builder builder = chain.request().newBuilder();

        Log.d(TAG, "executeIdentify: it should be basic only := " + isHeaderBasicOnly(chain.request().headers()));
        // When a header value contains "basic", the bearer token is not added and only the
        // subclass header hook applies.
        builder = trySetAuthorizationToken(builder, isHeaderBasicOnly(chain.request().headers()));

        UserAgentHelper.setUserAgent(builder, versionName);

        return chain.proceed(builder.build());
    }

    @Nullable
    public Response execute(Interceptor.Chain chain) throws IOException {
        try {
            Request.Builder builder = chain.request()
                    .newBuilder();

            // Same authorization handling as executeIdentify; execute also adds the user token
            // headers below.
            builder = trySetAuthorizationToken(builder, isHeaderBasicOnly(chain.request().headers()));

            //we internally have set the userInfo object in the manager when we connected (or reconnected)
            if (null != mUserTokenResponse) {
                // Removing X-Token first leaves a single X-Token header, even if the request
                // already carried one.
                builder.removeHeader(HEADER_NAME_XTOKEN);
                if (!TextUtils.isEmpty(mUserTokenResponse.getUserToken())) {
                    builder.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());
                }

                if (null != mUserTokenResponse.getJwtUserToken()) {
                    builder.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
                }
            }

            UserAgentHelper.setUserAgent(builder, versionName);

            return chain.proceed(builder.build());
        } catch (Exception e ) {
            // Runs for any failure, including one thrown by chain.proceed itself.
            if (null != chain.request()) {
                log("execute: ISSUE WHILE EXECUTING " + chain.request().toString());
            } else {
                log("execute: ISSUE WHILE EXECUTING request (and chain.request() null)");
            }

            //do not care for not IOException since the retrofit one are forwarded this way
            if (!(e instanceof IOException)) {
                e.printStackTrace();
                // Any other exception is logged and rethrown wrapped in an IOException.
                throw new IOException(e);
            }

            throw e;
        }
    }

    @NonNull
    private Promise<UserTokenResponse> retrieveUserTokenResponse(@NonNull UserInfoBody body) {
        // Marks the identify as a normal, non-retry identify in the log factory before sending it.
        return new Promise<>(solver -> {
            LogFactory.instance.identify(false);
            Call<UserTokenResponse> user = service.identify(body);
            user.enqueue(new Callback<UserTokenResponse>() {
                @Override
                public void onResponse(@NonNull Call<UserTokenResponse> call, @NonNull retrofit2.Response<UserTokenResponse> response) {
                    UserTokenResponse result = response.body();

                    // A response without a body is not cached but is still resolved as null, and
                    // retrieve then falls back to the cache.
                    if (null != result) {
                        lock();
                        try {
                            responses.put(body.externalId, result);
                        } finally {
                            unlock();
                        }
                    }

                    solver.resolve(result);
                }

                @Override
                public void onFailure(@NonNull Call<UserTokenResponse> call, @NonNull Throwable t) {
                    solver.reject(t);
                }
            });
        });
    }

    @NonNull
    public Promise<Boolean> logout() {
        // Resolves true on any HTTP response and false on a network failure; it never rejects.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull Solver<Boolean> solver) {
                LogFactory.instance.logout();
                Call<ResponseBody> user = service.logout();
                user.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                        solver.resolve(true);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        solver.resolve(false);
                    }
                });
            }
        });
    }

    private boolean isHeaderIdentifying(@NonNull Headers headers) {
        return hasHeader(headers, "identifying");
    }

    private boolean isHeaderBasicOnly(@NonNull Headers headers) {
        return hasHeader(headers, "basic");
    }

    /**
     * Matches on header values containing the given text, not on header names; a null Headers
     * gives false.
     */
    private boolean hasHeader(@NonNull Headers headers, @NonNull String header) {
        if (null != headers) {
            for (int i = 0; i < headers.size(); i++) {
                String key = headers.name(i);
                String value = headers.get(key);

                if (null != value && value.contains(header)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    private Request reauthenticate(@NonNull Route route, @NonNull Response response) {
        log("reauthenticate the user, in authentication ? " + alreadyInAuthentication);
        // it can happen than multiple request need to be refreshed
        // always return null in this case
        synchronized (this) {
            if (alreadyInAuthentication) {
                try {
                    throw new IllegalStateException("reauthentication use while being already in reauthenticate mode");
                } catch (IllegalStateException exception) {
                    exceptionListener.onException(exception);
                    return null;
                }
            }
            this.alreadyInAuthentication = true;
        }

        // Clears the marker set by resetCalvofenHttp, so the rebuilt request carries a plain
        // "bearer <token>".
        resetTokenValue = "";

        // we need to reauthenticate the user
        // first check if the call was to a scope different than identify and ask for a oauth2 refresh
        TokenResponse tokenResponse = null;

        // Markers are read from the rejected request's headers.
        boolean wasIdentifying = isHeaderIdentifying(response.request().headers());

        // Read from the rejected request, because the rebuilt request must keep the same kind of
        // authorization.
        boolean wasBasicOnly = isHeaderBasicOnly(response.request().headers());
        Request.Builder builder = response.request()
                .newBuilder();

        // Blocks for up to five refresh attempts, while other rejected requests give up
        // immediately.
        tokenResponse = multipleRefreshTokenResponseTry();

        //we release the reauthenticate here.
        alreadyInAuthentication = false;

        // alreadyInAuthentication is cleared before the identify step below, so another rejected
        // request can start a refresh while this thread identifies the user.
        if (null != tokenResponse) {
            this.tokenResponse = tokenResponse;

            log("reauthenticate: wasIdentifying:=" + wasIdentifying + " mUserInfos:=" + mUserInfo + " mUserTokenResponse:=" + mUserTokenResponse);

            //when the failed call was not the identify call itself and no user token is known yet,
            //reuse a stored user token or identify the user again
            if (!wasIdentifying && null != mUserInfo && null == mUserTokenResponse) {
                try {
                    // Checks the cache first; a network identify is made only when no entry exists
                    // for this external id.
                    UserTokenResponse jwtUserToken = getUserTokenResponse(mUserInfo.externalId);

                    log("reauthenticate: already known := " + jwtUserToken);

                    if (null == jwtUserToken) {
                        LogFactory.instance.identify(true);
                        // Synchronous call on the authenticator thread, flagged as a
                        // re-identification for the log factory.
                        jwtUserToken = serviceSubAuthenticator.identify(mUserInfo).execute().body();
                    }

                    if (null != jwtUserToken) {
                        log("reauthenticate: userTokenResponse storing");
                        lock();
                        try {
                            responses.put(mUserInfo.externalId, jwtUserToken);
                        } finally {
                            unlock();
                        }
                        mUserTokenResponse = jwtUserToken;
                    }

                    log("reauthenticate: new token := " + mUserTokenResponse);
                } catch (Exception e) {
                    // An identify failure is only printed; the request is still rebuilt with the
                    // refreshed token.
                    e.printStackTrace();
                }
            } else if (wasIdentifying) {
                log("reauthenticate: no identify in it since it was identifying the user B)");
            }

            UserAgentHelper.setUserAgent(builder, versionName);

            // Applies the token just stored in this.tokenResponse, unless the rejected request was
            // basic-only.
            builder = trySetAuthorizationToken(builder, wasBasicOnly);

            // Local copy of the volatile field, so the null check and the header values come from
            // the same object.
            UserTokenResponse userTokenResponse = mUserTokenResponse;
            if (!wasIdentifying && null != userTokenResponse) {
                builder.removeHeader(HEADER_NAME_XTOKEN);
                if (!TextUtils.isEmpty(userTokenResponse.getUserToken())) {
                    builder.addHeader(HEADER_CALVOFEN_TOKEN, userTokenResponse.getUserToken());
                }
                if (null != userTokenResponse.getJwtUserToken()) {
                    builder.addHeader(HEADER_NAME_XTOKEN, userTokenResponse.getJwtUserToken());
                }
            } else {
                // identify call or no user token : no calvofen-token to add here
                log("authenticate: no jwt token or wasIdentifying:=" + wasIdentifying);
            }

            // OkHttp retries the rejected call with this request; returning null instead makes
            // OkHttp hand the failed response back to the caller.
            return builder.build();
        }

        return null;
    }

    /**
     * Retrieves a refreshed TokenResponse
     * Thread blocking
     */
    @Nullable
    public abstract TokenResponse refreshTokenResponse();

    /**
     * Retrieves the TokenResponse for the user and then calls the identify service to connect the user
     */
    @NonNull
    public Promise<UserTokenResponse> retrieve() {
        // Chains two steps: obtain the access token, then identify the user; any rejection along
        // the chain rejects the outer promise.
        return new Promise<>(solver -> {
            Promise<TokenResponse> response = retrieveTokenResponse();

            response.then(result -> {
                log("onCall: solver 1 " + result);
                tokenResponse = (TokenResponse) result;

                if (null != mUserInfo) {
                    return retrieveUserTokenResponse(mUserInfo);
                } else {
                    // Rejects the outer promise directly and returns null to the chain instead of
                    // a promise.
                    Promise.reject(solver, new IllegalStateException("user info null, disconnected ?"));
                    return null;
                }
            }).then(result -> {
                UserTokenResponse userTokenResponse = (UserTokenResponse) result;
                log("onCall: solver 2 " + userTokenResponse);

                UserInfoBody info = mUserInfo;
                // A null identify result with a known external id falls back to the cached
                // response for that id.
                if (null == userTokenResponse && null != info && null != info.externalId) {
                    userTokenResponse = getUserTokenResponse(info.externalId);

                    log("onCall: we have an info ?! " + userTokenResponse);
                }

                // Assigned even when null, which clears any previous user token.
                mUserTokenResponse = userTokenResponse;

                solver.resolve(userTokenResponse);
            }).error(error -> {
                solver.reject(error);
            });
        });
    }

    @NonNull
    protected abstract Promise<TokenResponse> retrieveTokenResponse();

    @NonNull
    protected abstract Request.Builder addHeader(@NonNull Request.Builder builder);

    private void wait(int tries) {
        try {
            // tries is the zero-based attempt index, so the first pause is 0 ms; an interruption
            // simply ends the pause early.
            Thread.sleep(tries * 200);
        } catch (Exception e) {

        }
    }

    public void setUserInfo(@Nullable UserInfoBody userInfo) {
        mUserInfo = userInfo;
    }

    @Nullable
    public TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    @Nullable
    public String getToken() {
        return (mUserTokenResponse != null) ? mUserTokenResponse.getUserToken() : null;
    }

    @Nullable
    public String getJwtToken() {
        return (mUserTokenResponse != null) ? mUserTokenResponse.getJwtUserToken() : null;
    }

    /**
     * Must run before retrieve, logout or reauthenticate, which dereference these services.
     */
    public void initService(ICalvofenRService service, ICalvofenRService authenticators) {
        this.service = service;
        this.serviceSubAuthenticator = authenticators;
    }

    private Authenticator createAuthenticator() {
        return new Authenticator() {
            @Override
            public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
                // OkHttp calls this after an authentication challenge response, such as 401.
                return reauthenticate(route, response);
            }
        };
    }

    public void configureOkHttpClientBuilder(OkHttpClient.Builder builder, boolean hasAuthenticator) {
        if (hasAuthenticator) {
            // Without an authenticator, rejected requests are returned as they are and no refresh
            // happens.
            builder.authenticator(createAuthenticator());
        }

        Log.d(TAG, "configureOkHttpClientBuilder: interceptors ?");
        // Injected interceptors are added as network interceptors, so they see each request after
        // OkHttp's own redirect and retry handling.
        List<Interceptor> interceptors = InterceptorInjectionFactory.instance.interceptors();
        Log.d(TAG, "configureOkHttpClientBuilder: interceptors := " + interceptors.size());

        for (Interceptor interceptor : interceptors) {
            builder.addNetworkInterceptor(interceptor);
        }

        // Keeps at most 5 idle connections for 45 seconds, pings every 30 seconds, and fails a
        // read or write that stalls for 15 seconds.
        builder.connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(new UserAgentInterceptor(versionName));
    }

    @Nullable
    private UserTokenResponse getUserTokenResponse(@NonNull String userId) {
        // Takes the shared static lock and then the map's monitor; the lock is released on both
        // the found and not-found paths before returning.
        lock();

        synchronized (responses) {
            if (responses.containsKey(userId)) {
                unlock();

                return responses.get(userId);
            }
        }

        unlock();

        return null;
    }

    public void cleanUserSession(@NonNull String userId) {
        log("cleanUserSession: clean the information for user " + userId);

        log("cleanUserSession: clean the session information too");
        // Clears the access and user tokens for the whole provider, not just for userId.
        tokenResponse = null;
        mUserTokenResponse = null;

        lock();
        try {
            String foundExternalId = null;

            // userId is compared with each cached response's id; if several match, the last one
            // seen in iteration order wins.
            Set<String> keys = responses.keySet();
            for (String key : keys) {
                UserTokenResponse response = responses.get(key);
                if (null != response && userId.equals(response.getId())) {
                    foundExternalId = key;
                    log("cleanUserSession: user found " + userId + " " + foundExternalId);
                }
            }

            synchronized (responses) {
                // When no response matched, foundExternalId stays null and this lookup finds
                // nothing unless a null key was stored.
                if (responses.containsKey(foundExternalId)) {
                    responses.remove(foundExternalId);
                }

                //additional check in case of a mistake in the external id
                if (responses.containsKey(userId)) {
                    responses.remove(userId);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "cleanUserSession: error while removing user session := " + userId);
            e.printStackTrace();
        }
        // Reached after the catch as well, so the lock is released even when removal throws.
        unlock();
    }

    private void lock() {
        try {
            // lock() blocks until acquired; any exception is swallowed, and callers carry on
            // regardless.
            lock.lock();
        } catch (Exception e) {

        }
    }

    public void unlock() {
        try {
            // isLocked is true if any thread holds the lock; a thread that does not own it gets
            // IllegalMonitorStateException, which the catch absorbs.
            if (lock.isLocked()) {
                lock.unlock();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Always strips Authorization, runs the subclass hook, then sets a bearer header when allowed.
     * For example, with token "abc", onlyBasic false and no reset pending, the result is "bearer
     * abc".
     */
    private Request.Builder trySetAuthorizationToken(Request.Builder builder, boolean onlyBasic) {
        log("trySetAuthorizationToken: ------------------------------------------------------------------------------------------");
        log("trySetAuthorizationToken: entering set authorization. First removing any authorization");

        String accessToken = null;
        builder = builder.removeHeader(HEADER_NAME_AUTHORIZATION);

        log("trySetAuthorizationToken: addHeader call - " + this.getClass().getSimpleName());
        // Runs after the removal, so a subclass header survives unless the bearer step below
        // replaces Authorization.
        builder = addHeader(builder);

        log("trySetAuthorizationToken: having tokenResponse ? " + tokenResponse + " has access token ? " + (null != tokenResponse && null != tokenResponse.access_token));
        // A null or empty access token leaves only what the subclass hook added.
        if (!onlyBasic && null != tokenResponse && null != tokenResponse.access_token) {
            if (tokenResponse.access_token.length() > 0) {
                accessToken = tokenResponse.access_token;

                log("trySetAuthorizationToken: removing previous authorization to set the current tokenResponse " + accessToken.substring(0, Math.min(accessToken.length() - 1, 5)) + "...");

                // The reset marker goes between "bearer " and the token, e.g. "bearer
                // resettingabc" after resetCalvofenHttp.
                builder = builder.removeHeader(HEADER_NAME_AUTHORIZATION)
                        .addHeader(HEADER_NAME_AUTHORIZATION, "bearer " + resetTokenValue + accessToken);
            }
        }

        log("trySetAuthorizationToken: setting authorization for request done ");
        log("trySetAuthorizationToken: ------------------------------------------------------------------------------------------");
        return builder;
    }

    /**
     * Output depends on the static flag, so enabling it affects every instance.
     */
    protected void log(@NonNull String text) {
        if (log) {
            Log.d(TAG, text);
        }
    }

}
