/*
 * Attaches app and user credentials to OkHttp requests and renews them when a request is rejected;
 * subclasses supply how the app token is fetched, refreshed and what base header is added.
 * configureOkHttpClientBuilder installs an Authenticator (optional) plus network interceptors, and
 * execute/executeIdentify rebuild an intercepted request's headers from the current state. On an
 * authentication challenge, reauthenticate refreshes the app token with retries, identifies the
 * user synchronously if needed, and returns a re-signed copy of the failed request. retrieve()
 * performs the same two steps asynchronously: app token first, then user identification. The
 * shared state is tokenResponse, mUserTokenResponse, mUserInfo and a cache of user tokens keyed by
 * external id, and initService must run before any call that reaches the services.
 */
package com.calvofen.sdk.authent.token;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.promise.Promise;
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
    /**
     * Static, so one switch turns debug output from log() on or off for every instance.
     */
    public static boolean log = false;

    public final String TAG = TokenResponseProvider.class.getSimpleName();
    /**
     * Only bearer values built after this call change; the stored app token, user tokens and cache
     * are left as they are.
     */
    public void resetCalvofenHttp() {
        resetTokenValue = "resetting";
    }

    protected static final String HEADER_NAME_AUTHORIZATION = "Authorization";
    private static final String HEADER_CALVOFEN_TOKEN = "Calvofen-Token";
    private static final String HEADER_NAME_XTOKEN = "X-Token";
    /**
     * Static, so every instance shares one lock around the responses cache; always taken through
     * lock()/unlock(), which swallow their exceptions.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    protected final AuthentExceptionListener exceptionListener;
    private String versionName;
    /**
     * Test-and-set inside synchronized(this) in reauthenticate, so only one authenticator call
     * refreshes at a time; a concurrent second call gets null back.
     */
    private volatile boolean alreadyInAuthentication = false;

    /**
     * Calls refreshTokenResponse up to 5 times, sleeping 200*i ms after failed attempt i: 0, 200,
     * 400, 600, 800 ms, so an all-null run blocks about 2 s plus the refresh calls themselves
     * before returning null.
     */
    @Nullable
    private TokenResponse multipleRefreshTokenResponseTry() {
        for (int i = 0; i < 5; ++i) {
            TokenResponse answer = refreshTokenResponse();

            if (null != answer) {
                return answer;
            }

            wait(i);
        }

        return null;
    }

    /**
     * Used for the asynchronous identify and logout calls; serviceSubAuthenticator is used for the
     * blocking identify inside reauthenticate. Both stay null until initService.
     */
    protected ICalvofenRService service;
    private ICalvofenRService serviceSubAuthenticator;

    /**
     * External id to user token, filled by retrieveUserTokenResponse and reauthenticate, read by
     * getUserTokenResponse as a fallback, and pruned by cleanUserSession.
     */
    @NonNull
    private final HashMap<String, UserTokenResponse> responses = new HashMap<>();

    @Nullable
    private UserInfoBody mUserInfo;

    private String resetTokenValue = "";

    /**
     * App-level token set by retrieve and reauthenticate; a non-empty access_token becomes the
     * Bearer value.
     */
    @Nullable
    protected TokenResponse tokenResponse;

    /**
     * Source of the Calvofen-Token and X-Token headers and of getToken/getJwtToken.
     */
    private UserTokenResponse mUserTokenResponse;

    public TokenResponseProvider(@NonNull String versionName, @NonNull AuthentExceptionListener exceptionListener) {
        this.versionName = versionName;
        this.exceptionListener = exceptionListener;
    }

    /**
     * Sets Authorization and User-Agent but never the user token headers. Log.d here is not gated
     * by the log flag.
     */
    @Nullable
    public Response executeIdentify(Interceptor.Chain chain, String tag) throws IOException {
        Request.Builder request = chain.request().newBuilder();

        Log.d(TAG, "executeIdentify: it should be basic only := "+isHeaderBasicOnly(chain.request().headers()));
        request = trySetAuthorizationToken(request, isHeaderBasicOnly(chain.request().headers()));

        UserAgentHelper.setUserAgent(request, versionName);

        return chain.proceed(request.build());
    }

    /**
     * Any non-IOException is printed and turns into a null response; IOExceptions are rethrown so
     * OkHttp sees the network failure.
     */
    @Nullable
    public Response execute(Interceptor.Chain chain) throws IOException {
        try {
            Request.Builder request = chain.request().newBuilder();

            request = trySetAuthorizationToken(request, isHeaderBasicOnly(chain.request().headers()));

            if (null != mUserTokenResponse) {
                // X-Token is removed first so the request carries only the stored JWT.
                // Calvofen-Token is added only when non-empty, X-Token whenever non-null.
                request.removeHeader(HEADER_NAME_XTOKEN);

                if (!TextUtils.isEmpty(mUserTokenResponse.getUserToken()))
                    request.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());

                if (null != mUserTokenResponse.getJwtUserToken())
                    request.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
            }

            UserAgentHelper.setUserAgent(request, versionName);

            return chain.proceed(request.build());
        } catch (Exception e) {
            if (null != chain.request())
                log("execute: ISSUE WHILE EXECUTING " + chain.request().toString());
            else
                log("execute: ISSUE WHILE EXECUTING request (and chain.request() null)");

            if (e instanceof IOException)
                throw ((IOException) e);
            else
                e.printStackTrace();

            return null;
        }
    }

    /**
     * Body of a non-successful Retrofit response is null; such results are not cached but still
     * resolve, with null. Only transport failures reject.
     */
    @NonNull
    private Promise<UserTokenResponse> retrieveUserTokenResponse(@NonNull UserInfoBody userInfoBody) {
        return new Promise<>(solver -> {
            LogFactory.instance.identify(false);
            Call<UserTokenResponse> call = service.identify(userInfoBody);
            call.enqueue(new Callback<UserTokenResponse>() {
                @Override
                public void onResponse(@NonNull Call<UserTokenResponse> call, @NonNull retrofit2.Response<UserTokenResponse> response) {
                    UserTokenResponse token = response.body();

                    if (null != token) {
                        lock();
                        try {
                            responses.put(userInfoBody.externalId, token);
                        } finally {
                            unlock();
                        }
                    }

                    solver.resolve(token);
                }

                @Override
                public void onFailure(@NonNull Call<UserTokenResponse> call, @NonNull Throwable t) {
                    solver.reject(t);
                }
            });
        });
    }

    /**
     * Resolves true for any HTTP response, error statuses included, and false on transport
     * failure; it never rejects.
     */
    public Promise<Boolean> logout() {
        return new Promise<>(solver -> {
            LogFactory.instance.logout();
            Call<ResponseBody> call = service.logout();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                    solver.resolve(true);
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    solver.resolve(false);
                }
            });
        });
    }

    private boolean isHeaderIdentifying(@NonNull Headers headers) {
        return hasHeader(headers, "identifying");
    }

    private boolean isHeaderBasicOnly(@NonNull Headers headers) {
        return hasHeader(headers, "basic");
    }

    /**
     * Scans header values, not names, for a case-sensitive substring. "Authorization: Basic abc"
     * does not match "basic". headers.get(name) returns the last value for that name, so earlier
     * duplicates are never checked.
     */
    private boolean hasHeader(@NonNull Headers headers, @NonNull String headerName) {
        if (null != headers)
            for (int i = 0; i < headers.size(); ++i) {
                String name = headers.name(i);
                String header = headers.get(name);

                if (null != header && header.contains(headerName))
                    return true;
            }

        return false;
    }

    /**
     * Called by OkHttp through the Authenticator; returning null makes OkHttp give up and hand the
     * original response back to the caller.
     */
    @Nullable
    private Request reauthenticate(@NonNull Route route, @NonNull Response response) {
        //in case two requests pass has, do it only for one = 401 code
        log("reauthenticate the user, in authentication ? " + alreadyInAuthentication);

        boolean inAuthentication;
        synchronized (this) {
            inAuthentication = alreadyInAuthentication;
            alreadyInAuthentication = true;
        }
        // The exception is only built to be reported through the listener; this call does not
        // retry.
        if (inAuthentication) {
            try {
                throw new IllegalStateException("reauthentication use while being already in reauthenticate mode");
            } catch (IllegalStateException exception) {
                exceptionListener.onException(exception);
                return null;
            }
        } else {
            // Clears the "resetting" prefix so the rebuilt request carries the bare refreshed
            // token.
            resetTokenValue = "";
            // These flags are read from the headers of the request that was sent.
            boolean wasIdentifying = isHeaderIdentifying(response.request().headers());
            boolean wasBasicOnly = isHeaderBasicOnly(response.request().headers());

            Request.Builder request = response.request().newBuilder();

            // Blocks the OkHttp thread through all refresh attempts and their sleeps.
            TokenResponse tokenResponse = multipleRefreshTokenResponseTry();

            // Cleared right after the refresh, before user identification, so another challenge
            // may start a new refresh while this one is still identifying.
            alreadyInAuthentication = false;

            if (null != tokenResponse) {
                this.tokenResponse = tokenResponse;

                log("reauthenticate: wasIdentifying:=" + wasIdentifying + " mUserInfos:=" + mUserInfo + " mUserTokenResponse:=" + mUserTokenResponse);

                // Identifies only when the failed call was not an identify call, a user is set and
                // no user token is held; the cache is checked before the blocking network call.
                if (!wasIdentifying && null != mUserInfo && null == mUserTokenResponse) {
                    try {
                        UserTokenResponse userTokenResponse = getUserTokenResponse(mUserInfo.externalId);

                        log("reauthenticate: already known := " + userTokenResponse);

                        if (null == userTokenResponse) {
                            LogFactory.instance.identify(true);
                            userTokenResponse = serviceSubAuthenticator.identify(mUserInfo).execute().body();
                        }

                        if (null != userTokenResponse) {
                            log("reauthenticate: userTokenResponse storing");
                            responses.put(mUserInfo.externalId, userTokenResponse);
                            mUserTokenResponse = userTokenResponse;
                        }

                        log("reauthenticate: new token := " + mUserTokenResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (wasIdentifying) {
                    log("reauthenticate: no identify in it since it was identifying the user B)");
                }

                UserAgentHelper.setUserAgent(request, versionName);

                // wasBasicOnly keeps the bearer off requests whose headers contained "basic",
                // matching what execute did for the first attempt.
                request = trySetAuthorizationToken(request, wasBasicOnly);

                // Calls flagged as identifying never get Calvofen-Token or X-Token from this path.
                if (!wasIdentifying && null != mUserTokenResponse) {
                    request.removeHeader(HEADER_NAME_XTOKEN);

                    if (null != mUserTokenResponse.getUserToken())
                        request.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());

                    if (null != mUserTokenResponse.getJwtUserToken())
                        request.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
                } else {
                    log("authenticate: no jwt token or wasIdentifying:=" + wasIdentifying);
                }

                return request.build();
            } else {
                // Null once all refresh attempts returned null, so OkHttp stops retrying this
                // request.
                return null;
            }
        }
    }

    /**
     * Synchronous refresh run on the authenticator thread; null counts as a failed attempt and
     * triggers the next retry.
     */
    @Nullable
    public abstract TokenResponse refreshTokenResponse();

    @NonNull
    protected abstract Promise<TokenResponse> retrieveTokenResponse();

    /**
     * The first step stores the app token and needs mUserInfo; without it the returned promise is
     * rejected. The second step falls back to the cache when identification resolved null, then
     * publishes the result in mUserTokenResponse.
     */
    @NonNull
    public Promise<UserTokenResponse> retrieve() {
        return new Promise<>(solver -> {
            Promise<TokenResponse> promise = retrieveTokenResponse();

            promise.then((TokenResponse value) -> {
                log("onCall: solver 1 " + value);
                tokenResponse = value;

                if (null != mUserInfo) {
                    return retrieveUserTokenResponse(mUserInfo);
                } else {
                    Promise.reject(solver, new IllegalStateException("user info null, disconnected ?"));
                    return null;
                }
            }).then((UserTokenResponse value) -> {
                log("onCall: solver 2 " + value);

                UserTokenResponse userTokenResponse = value;

                // Read once into a local so a concurrent setUserInfo(null) cannot change it
                // between the null checks and the lookup.
                UserInfoBody saved = mUserInfo;
                if (null == userTokenResponse && null != saved && null != saved.externalId) {
                    userTokenResponse = getUserTokenResponse(saved.externalId);

                    log("onCall: we have an info ?! " + userTokenResponse);
                }

                mUserTokenResponse = userTokenResponse;
                solver.resolve(userTokenResponse);
            }).error(error -> {
                solver.reject(error);
            });
        });
    }

    /**
     * Hook run after Authorization is removed; what it adds stays unless the bearer step in
     * trySetAuthorizationToken replaces it.
     */
    @NonNull
    protected abstract Request.Builder addHeader(@NonNull Request.Builder builder);

    /**
     * An interrupted sleep just ends early and the retry loop goes on.
     */
    private void wait(int i) {
        try {
            Thread.sleep(200 * i);
        } catch (Exception e) {
            //do not care too much here
        }
    }

    /**
     * Null makes retrieve reject and skips user identification in reauthenticate.
     */
    public void setUserInfo(@Nullable UserInfoBody info) {
        this.mUserInfo = info;
    }

    @Nullable
    public TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    @Nullable
    public String getToken() {
        return null != mUserTokenResponse ? mUserTokenResponse.getUserToken() : null;
    }


    @Nullable
    public String getJwtToken() {
        return null != mUserTokenResponse ? mUserTokenResponse.getJwtUserToken() : null;
    }

    /**
     * Must run before retrieve, logout or a reauthentication that needs to identify the user.
     */
    public void initService(ICalvofenRService service, ICalvofenRService serviceSubAuthenticator) {
        this.service = service;
        this.serviceSubAuthenticator = serviceSubAuthenticator;
    }

    private Authenticator createAuthenticator() {
        return new Authenticator() {
            @Override
            public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
                return reauthenticate(route, response);
            }
        };
    }

    /**
     * The factory interceptors are added before UserAgentInterceptor, so OkHttp runs them first.
     * The pool keeps up to 5 idle connections for 45 s. Pings go every 30 s, and reads and writes
     * time out after 15 s.
     */
    public void configureOkHttpClientBuilder(OkHttpClient.Builder client, boolean authenticator) {
        Authenticator authenticatorResource = createAuthenticator();
        if (authenticator) {
            client.authenticator(authenticatorResource);
        }

        Log.d(TAG, "configureOkHttpClientBuilder: interceptors ?");

        List<Interceptor> interceptors = InterceptorInjectionFactory.instance.interceptors();
        Log.d(TAG, "configureOkHttpClientBuilder: interceptors := "+interceptors.size());
        for (Interceptor interceptor : interceptors) {
            client.addNetworkInterceptor(interceptor);
        }

        client.connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
        .retryOnConnectionFailure(true)
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addNetworkInterceptor(new UserAgentInterceptor(versionName));
    }

    /**
     * Takes both the static lock and the map's monitor, releasing the lock on each return path;
     * null when the id is unknown.
     */
    @Nullable
    private UserTokenResponse getUserTokenResponse(@NonNull String externalId) {
        lock();

        synchronized (responses) {
            if (responses.containsKey(externalId)) {
                unlock();
                return responses.get(externalId);
            }
        }

        unlock();
        return null;
    }

    //clean the information to the information related to the UserInfo
    public void cleanUserSession(@NonNull String related_external_id) {

        // Matches cache entries by the stored token's getId, not by key. With key "u1" holding id
        // "abc", cleanUserSession("abc") removes "u1" and also any entry keyed "abc"; if several
        // match, only the last key found is removed.
        log("cleanUserSession: clean the information for user "+related_external_id);
        String extId = related_external_id;
        log("cleanUserSession: clean the session information too");

        // With both tokens cleared, later requests get no bearer or user headers until retrieve or
        // reauthenticate runs again.
        tokenResponse = null;
        mUserTokenResponse = null;

        lock();
        try {
            String foundExternalId = null;
            Set<String> keys = responses.keySet();
            for(String key : keys)
            {
                UserTokenResponse response = responses.get(key);

                if(null != response && related_external_id.equals(response.getId()))
                {
                    foundExternalId = key;
                    log("cleanUserSession: user found "+extId+ " " + foundExternalId);
                }
            }
            synchronized (responses) {
                responses.remove(foundExternalId);

                //by default give the external id if nothing has been found
                if(null != extId) {
                    responses.remove(extId);
                }

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "cleanUserSession: error while removing user session := "+extId);
            e.printStackTrace();
        }
        // Runs after the catch too, so a failure during removal still releases the lock.
        unlock();
    }

    private void lock() {
        try {
            lock.lock();
        } catch (Exception e) {
            //we dont care here.
        }
    }

    /**
     * isLocked is true when any thread holds the lock; unlocking from a non-owner throws
     * IllegalMonitorStateException, which is swallowed here.
     */
    public void unlock() {
        try {
            if(lock.isLocked())
                lock.unlock();
        } catch (Exception e) {
            //we dont care here.
        }
    }
    /**
     * Order matters: Authorization is cleared, the subclass header is added, then a non-empty
     * access token replaces it with a Bearer value unless the request is basic-only.
     */
    private Request.Builder trySetAuthorizationToken(@NonNull Request.Builder request, boolean isBasicHeader) {
        log("trySetAuthorizationToken: ------------------------------------------------------------------------------------------");
        log("trySetAuthorizationToken: entering set authorization. First removing any authorization");

        request = request.removeHeader(HEADER_NAME_AUTHORIZATION);

        log("trySetAuthorizationToken: addHeader call - "+getClass().getSimpleName());
        request = addHeader(request);

        log("trySetAuthorizationToken: having tokenResponse ? " + (null != tokenResponse) + " has access token ? " + (null != tokenResponse && null != tokenResponse.access_token));

        if (!isBasicHeader && null != tokenResponse && null != tokenResponse.access_token && tokenResponse.access_token.length() > 0) {
            String access_token = tokenResponse.access_token;

            // Logs at most 5 leading characters and always drops the last. "abcdefgh" logs
            // "abcde", "abc" logs "ab", and a one-character token logs nothing.
            log("trySetAuthorizationToken: removing previous authorization to set the current tokenResponse " + access_token.substring(0, Math.min(access_token.length() - 1, 5)) + "...");
            // resetTokenValue is prefixed to the access token, so after resetCalvofenHttp() the
            // bearer value is "resetting" plus the token rather than the bare token;
            // reauthenticate clears the prefix to "" before refreshing.
            request = request.removeHeader(HEADER_NAME_AUTHORIZATION).addHeader(HEADER_NAME_AUTHORIZATION, "Bearer " + resetTokenValue + access_token);
        }
        log("trySetAuthorizationToken: setting authorization for request done ");
        log("trySetAuthorizationToken: ------------------------------------------------------------------------------------------");
        return request;
    }

    /**
     * Gated by the static log flag, unlike the direct Log.d calls in this class.
     */
    protected void log(@NonNull String string) {
        if (log) {
            Log.d(TAG, string);
        }
    }


}
