/*
 * Authenticates the OkHttp traffic of the SDK. It holds an app-level access token and a per-user
 * token, and network interceptors write both into outgoing request headers. When a request is
 * refused, an OkHttp Authenticator gets a new token, and a scheduler on one shared HandlerThread
 * renews the token before it expires. Subclasses supply the token calls and extra headers.
 * initService must run before retrieve, logout, update or an identify inside the authenticator,
 * and setUserInfo must run before retrieve. The token fields and the per-user cache are shared by
 * OkHttp threads, the refresh thread and Retrofit callbacks.
 */
package com.calvofen.sdk.authent.token;

import android.os.Handler;
import android.os.HandlerThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.authent.endpoints.IAuthentServiceIdentified;
import com.calvofen.sdk.authent.endpoints.IAuthentServiceLogin;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.exceptions.InvalidKeySecretPairException;
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory;
import com.calvofen.sdk.authent.injector.RequestInjection;
import com.calvofen.sdk.authent.injector.SSLSocketInjectionFactory;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserInfoUpdateBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;
import com.calvofen.sdk.authent.models.UserTokenUpdatedResponse;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;
import com.calvofen.sdk.authent.user_agent.UserAgentInterceptor;
import com.calvofen.sdk.authent.utils.HttpAnswer;
import com.calvofen.sdk.authent.utils.HttpHelper;
import com.calvofen.sdk.log.factory.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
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

public abstract class TokenResponseProvider
{
    /**
     * Static, so one switch turns debug logging on or off for every instance through log().
     */
    public static boolean log = false;
    protected final static String HEADER_NAME_AUTHORIZATION = "Authorization";
    /**
     * Header that carries the opaque user token, sent only when that token is non-empty.
     */
    private final static String HEADER_CALVOFEN_TOKEN = "Calvofen-Token";
    private final static String HEADER_NAME_XTOKEN = "X-Token";
    public final String TAG = TokenResponseProvider.class.getSimpleName();

    /**
     * Created and started by the first constructor and reused by every later instance, so all
     * providers share one refresh looper.
     */
    private static HandlerThread REFRESH_THREAD = null;

    @NonNull
    protected final AuthentExceptionListener exceptionListener;

    protected IAuthentServiceLogin service;

    private IAuthentServiceLogin serviceSubAuthenticator;

    private IAuthentServiceIdentified serviceIdentified;

    @Nullable
    private TokenExpirationListener tokenExpirationListener;

    /**
     * Renews the access token ahead of its expiry, on the refresh thread.
     */
    @NonNull
    private final AccessTokenScheduler scheduler;

    /**
     * Static, so it is shared by all instances; it is taken around every access to responses,
     * together with the synchronized blocks.
     */
    private final static ReentrantLock lock = new ReentrantLock();

    @NonNull
    private final HashMap<String, UserTokenResponse> responses = new HashMap<>();
    private String versionName;

    /**
     * Both refreshTokenResponsePromise and the scheduler ticks post to this handler, so those
     * refreshes run one at a time on the refresh thread.
     */
    private Handler refreshHandler;

    @Nullable
    private UserInfoBody mUserInfo;

    /**
     * Sets up the shared refresh thread and this instance's scheduler. The services stay null
     * until initService is called.
     */
    public TokenResponseProvider(@NonNull String versionName, @NonNull AuthentExceptionListener exceptionListener)
    {
        if (null == REFRESH_THREAD)
        {
            REFRESH_THREAD = new HandlerThread("REFRESH_THREAD");
            REFRESH_THREAD.start();
        }

        this.refreshHandler = new Handler(REFRESH_THREAD.getLooper());
        // refreshHandler is assigned first because the scheduler posts its ticks to it, and each
        // tick calls onRefreshTick.
        this.scheduler = new AccessTokenScheduler(refreshHandler, this::onRefreshTick);
        this.versionName = versionName;
        this.exceptionListener = exceptionListener;
    }

    /**
     * Stores a marker that trySetAuthorizationToken puts in front of the access token in the
     * Bearer value. Requests carry it until reauthenticate sets the marker back to empty.
     */
    public void resetCalvofenHttp()
    {
        this.resetTokenValue = "resetting";
    }

    @Nullable
    private TokenResponse multipleRefreshTokenResponseTry() throws InvalidKeySecretPairException
    {
        TokenResponse answer = null;

        for (int i = 0; i < 5; i++)
        {
            try
            {
                answer = refreshTokenResponse(true);

                if (null != answer)
                    return answer;
            } catch (InvalidKeySecretPairException invalidKeys)
            {
                log("response token: invalid keys");
                // A key/secret rejection is rethrown instead of retried, because repeating the
                // same credentials cannot succeed.
                throw invalidKeys;
            } catch (Throwable e)
            {
                //bypassed, another use up wait try
            }

            //use up the wait time
            wait(i);
        }
        // Reached after five unsuccessful tries; reauthenticate then returns null as well.
        return null;
    }

    /**
     * Define the non authenticated call that will be hitting the identify service
     */
    @Nullable
    public Response executeIdentify(Interceptor.Chain chain, String tag) throws IOException
    {
        // Builds the request with the subclass headers, the access token and the user agent, but
        // no user tokens, so identify calls authenticate with the app token only.
        Request.Builder builder = chain.request().newBuilder();

        log("executeIdentify: it should be basic only := " + isHeaderBasicOnly(chain.request().headers()));
        log("executing for " + chain.request().url().toString());
        // A request carrying any header value that contains "basic" keeps its own authorization
        // and gets no Bearer token.
        builder = trySetAuthorizationToken(builder, isHeaderBasicOnly(chain.request().headers()));
        UserAgentHelper.setUserAgent(builder, this.versionName);

        return chain.proceed(builder.build());
    }

    /**
     * Define the standard authenticated call
     */
    @Nullable
    public Response execute(Interceptor.Chain chain) throws IOException
    {
        try
        {
            Request.Builder builder = chain.request().newBuilder();
            builder = trySetAuthorizationToken(builder, isHeaderBasicOnly(chain.request().headers()));

            // User tokens exist only after an identify result has been stored by retrieve or
            // reauthenticate; before that, only the access token is sent.
            if (null != mUserTokenResponse)
            {
                //if could be identifying here. so we'll remove any token previously set
                builder.removeHeader(HEADER_NAME_XTOKEN);
                // Calvofen-Token is only sent when non-empty. X-Token is only sent when non-null.
                if (false == TextUtils.isEmpty(mUserTokenResponse.getUserToken()))
                    builder.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());
                if (null != mUserTokenResponse.getJwtUserToken())
                    builder.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
            }

            UserAgentHelper.setUserAgent(builder, this.versionName);
            return chain.proceed(builder.build());
        } catch (Exception e)
        {
            if (null != chain.request())
            {
                log("execute: ISSUE WHILE EXECUTING " + chain.request().toString());
            } else
            {
                log("execute: ISSUE WHILE EXECUTING request (and chain.request() null)");
            }

            //rethrow IOException
            if (e instanceof IOException)
            {
                throw e;
            } else
            {
                e.printStackTrace();
            }

            // Other exceptions are wrapped because an OkHttp interceptor can only throw
            // IOException, or an unchecked exception, to its caller.
            throw new IOException(e);
        }
    }

    /**
     * An identify call will be sent using the previously retrieved {@link #retrieveTokenResponse()}'s {@link TokenResponse}.
     */
    @NonNull
    private Promise<UserTokenResponse> retrieveUserTokenResponse(
        @NonNull UserInfoBody userInfos
    )
    {
        // First makes sure an access token exists, refreshing one on the refresh thread if none is
        // held, and only then enqueues the identify call. Resolves with the response body, which
        // may be null.
        return new Promise<UserTokenResponse>(solver ->
        {
            // A full token refresh is needed if the token or its access token is missing.
            // Otherwise the held token is reused as-is.
            boolean need_initial_call =
                null == tokenResponse ||
                    null == tokenResponse.access_token;

            //call user info

            LogFactory.instance.identify(false);
            // The Call is built now but only sent inside the then, after the token is available,
            // because the interceptors read tokenResponse when the request leaves.
            Call<UserTokenResponse> user = service.identify(userInfos);

            //call token info
            Promise<TokenResponse> promise_token = need_initial_call ? refreshTokenResponsePromise() : Promise.resolve(tokenResponse);

            // If the token refresh fails, the promise is rejected and no identify request is sent.
            promise_token.then((ThenVoid<TokenResponse>) response -> {
                //we perform the identify call
                user.enqueue(new Callback<UserTokenResponse>()
                {
                    @Override
                    public void onResponse(@NonNull Call<UserTokenResponse> call, @NonNull retrofit2.Response<UserTokenResponse> response)
                    {
                        // Retrofit gives a null body for non-2xx answers; the promise then
                        // resolves with null instead of rejecting, and nothing is cached.
                        UserTokenResponse token = response.body();
                        if (null != token)
                        {
                            // A later identify for the same external id replaces the cached entry.
                            responses.put(userInfos.externalId, token);
                        }
                        solver.resolve(token);
                    }

                    @Override
                    public void onFailure(@NonNull Call<UserTokenResponse> call, @NonNull Throwable t)
                    {
                        solver.reject(t);
                    }
                });

            }).error(solver::reject);
        });
    }

    /**
     * Resolves true for any HTTP answer, error statuses included, and false only when the call
     * fails to complete; it never rejects. Local tokens are left in place; cleanUserSession clears
     * them.
     */
    public Promise<Boolean> logout()
    {
        return new Promise<Boolean>(solver ->
        {
            LogFactory.instance.logout();
            Call<ResponseBody> user = serviceIdentified.logout();

            user.enqueue(new Callback<ResponseBody>()
            {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response)
                {
                    solver.resolve(true);
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t)
                {
                    solver.resolve(false);
                }
            });
        });
    }

    private boolean isHeaderIdentifying(@NonNull Headers headers)
    {
        return hasHeader(headers, "identifying");
    }

    private boolean isHeaderBasicOnly(@NonNull Headers headers)
    {
        return hasHeader(headers, "basic");
    }

    /**
     * Scans header values, not names, lowercased, for the given substring. For example,
     * "Authorization: Basic abc" becomes "basic abc", so it matches "basic". Headers.get returns
     * the last value for a name, so repeated names are checked against that one value.
     */
    private boolean hasHeader(@NonNull Headers headers, @NonNull String headerName)
    {
        if (null != headers)
        {
            for (int i = 0; i < headers.size(); i++)
            {
                String name = headers.name(i);
                String header = headers.get(name);

                header = null != header ? header.toLowerCase() : header;

                if (null != header && header.contains(headerName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Empty except between resetCalvofenHttp and the next reauthenticate.
     */
    private String resetTokenValue = "";

    @Nullable
    private Request reauthenticate(@NonNull Route route, @NonNull Response response) throws InvalidKeySecretPairException
    {
        /**
         * reset the resetValue
         */
        resetTokenValue = "";
        // Both flags are read from the original request's headers, not from the challenge
        // response.
        boolean wasIdentifying = isHeaderIdentifying(response.request().headers());
        boolean wasBasicOnly = isHeaderBasicOnly(response.request().headers());
        Request.Builder builder = response.request().newBuilder();

        // This can block for about two seconds of sleep plus the time of five refresh calls.
        TokenResponse tokenResponseResult = multipleRefreshTokenResponseTry();

        //a new token was obtained, the call can be authenticated again
        if (null != tokenResponseResult)
        {
            this.tokenResponse = tokenResponseResult;
            // Restarts early renewal from the lifetime of the new token.
            scheduleRefresh(tokenResponseResult);

            log("reauthenticate: wasIdentifying:=" + wasIdentifying + " mUserInfos:=" + mUserInfo + " mUserTokenResponse:=" + mUserTokenResponse);

            //not when identifying, it's done on the standard call
            if (false == wasIdentifying && null != mUserInfo && null == mUserTokenResponse)
            {
                try
                {
                    //maybe already here ?
                    UserTokenResponse userTokenResponse = getUserTokenResponse(mUserInfo.externalId);

                    log("reauthenticate: already known := " + userTokenResponse);

                    if (null == userTokenResponse)
                    {
                        //identify
                        LogFactory.instance.identify(true);
                        // A synchronous call through the second login service, made on the
                        // authenticator's thread; an error status yields a null body and nothing
                        // is stored.
                        userTokenResponse = serviceSubAuthenticator.identify(mUserInfo).execute().body();
                    }

                    if (null != userTokenResponse)
                    {
                        log("reauthenticate: userTokenResponse storing");
                        responses.put(mUserInfo.externalId, userTokenResponse);

                        mUserTokenResponse = userTokenResponse;
                    }
                    log("reauthenticate: new token := " + mUserTokenResponse);
                } catch (Exception e)
                {
                    // Identify failures are only printed, and the request is still retried with
                    // the access token alone.
                    e.printStackTrace();
                }
            } else if (wasIdentifying)
            {
                log("reauthenticate: no identify in it since it was identifying the user B)");
            }
            //reauthenticate the call, adding the new token

            UserAgentHelper.setUserAgent(builder, this.versionName);
            // Uses the tokenResponse assigned just above, so the retried request carries the new
            // Bearer token.
            builder = trySetAuthorizationToken(builder, wasBasicOnly);

            if (false == wasIdentifying && null != mUserTokenResponse)
            {
                builder.removeHeader(HEADER_NAME_XTOKEN);
                if (false == TextUtils.isEmpty(mUserTokenResponse.getUserToken()))
                    builder.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());
                if (null != mUserTokenResponse.getJwtUserToken())
                    builder.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
            }else
            {
                log("authenticate: no jwt token or wasIdentifying:=" + wasIdentifying);
            }

            //returns the initial call with an adapted header
            return builder.build();
        }

        // A null result tells OkHttp to stop retrying and hand the refused response to the caller.
        return null;
    }

    /**
     * Current user tokens. Set by retrieve and reauthenticate, updated in place by update, and
     * cleared by cleanUserSession.
     */
    private UserTokenResponse mUserTokenResponse;

    @Nullable
    protected TokenResponse tokenResponse;

    /*interfaces*/
    /*************/
    /**
     * @param is_expired true when the held token no longer works, false when it is renewed early
     */
    @Nullable
    public abstract TokenResponse refreshTokenResponse(boolean is_expired) throws Throwable;

    @NonNull
    public Promise<TokenResponse> refreshTokenResponsePromise()
    {
        // Runs the refresh on the refresh thread and resolves with the field, not with the refresh
        // result. If the refresh returns null or no access_token, the caller gets the previously
        // held token, or null when none is held.
        return new Promise<>(solver ->
        {
            refreshHandler.post(() ->
            {
                TokenResponse tokenResponse = null;
                try
                {
                    tokenResponse = refreshTokenResponse(false);

                    if (null != tokenResponse)
                    {
                        if (null != tokenResponse.access_token)
                        {
                            TokenResponseProvider.this.tokenResponse = tokenResponse;
                            scheduleRefresh(tokenResponse);
                        }
                    }

                    solver.resolve(TokenResponseProvider.this.tokenResponse);
                } catch (Throwable throwable)
                {
                    solver.reject(throwable);
                }
            });
        });
    }

    @NonNull
    public Promise<UserTokenResponse> retrieve()
    {
        return new Promise<UserTokenResponse>(solver ->
        {

            Promise<TokenResponse> response = retrieveTokenResponse();
            response.then((ThenPromise<TokenResponse, UserTokenResponse>) value -> {
                log("onCall: solver 1 " + value);
                // Stored even when null, so a null app token clears the Bearer header on later
                // requests.
                tokenResponse = value;
                if (null != mUserInfo)
                    return retrieveUserTokenResponse(mUserInfo);
                else
                {
                    // With no user info set, the outer promise is rejected and identify is not
                    // attempted.
                    Promise.reject(solver,
                        new IllegalStateException("user info null, disconnected ?")
                    );
                    return null;
                }
            }).then((ThenVoid<UserTokenResponse>) value -> {
                log("onCall: solver 2 " + value);

                UserTokenResponse userTokenResponse = value;

                UserInfoBody userInfoBody = mUserInfo;
                //fall back on a previously stored response
                if (null == value &&
                    null != userInfoBody &&
                    null != userInfoBody.externalId
                )
                {
                    userTokenResponse = getUserTokenResponse(userInfoBody.externalId);
                    log("onCall: we have an info ?! " + userTokenResponse);
                }

                // Overwritten even with null, which removes the user-token headers from later
                // requests.
                mUserTokenResponse = userTokenResponse;

                solver.resolve(userTokenResponse);
            }).error(solver::reject);
        });
    }

    /**
     * Supplies the app-level token; retrieve stores whatever it resolves with as tokenResponse.
     */
    @NonNull
    protected abstract Promise<TokenResponse> retrieveTokenResponse();

    /**
     * Will be called with a generic Request builder whose content is not yet authentic. Feel free to add your own header here.
     */
    @NonNull
    protected abstract Request.Builder addHeader(@NonNull Request.Builder builder);
    /*************/
    /*interfaces*/


    private Request.Builder trySetAuthorizationToken(Request.Builder builder, boolean basicOnly)
    {
        // Clearing Authorization first keeps a header from an earlier attempt out of a rebuilt
        // request.
        builder = builder.removeHeader(HEADER_NAME_AUTHORIZATION);

        builder = addHeader(builder);

        // With access_token "abc" and an empty marker, the header becomes "Bearer abc"; an empty
        // or missing token leaves whatever addHeader set.
        if (false == basicOnly && null != tokenResponse && null != tokenResponse.access_token && tokenResponse.access_token.length() > 0)
        {
            String accessToken = tokenResponse.access_token;
            builder = builder.removeHeader(HEADER_NAME_AUTHORIZATION).addHeader(HEADER_NAME_AUTHORIZATION, "Bearer " + resetTokenValue + accessToken);
        }

        return builder;
    }

    /**
     * Sleeps 200*atrial ms, so attempt 0 does not wait at all. An interruption only ends the sleep
     * early.
     */
    private void wait(int atrial)
    {
        try
        {
            Thread.sleep(200 * atrial);
        } catch (Exception e)
        {

        }
    }

    /**
     * Read by retrieve and by reauthenticate; null makes retrieve reject and stops inline
     * identify.
     */
    public void setUserInfo(@Nullable UserInfoBody userInfo)
    {
        mUserInfo = userInfo;
    }

    @Nullable
    public UserInfoBody getUserInfo()
    {
        return mUserInfo;
    }

    @Nullable
    public TokenResponse getTokenResponse()
    {
        return tokenResponse;
    }

    /**
     * /!\ can be null if the user is not identified
     */
    @Nullable
    public String getToken()
    {
        // The opaque user token, as opposed to getJwtToken.
        return null != mUserTokenResponse ? mUserTokenResponse.getUserToken() : null;
    }

    @Nullable
    public String getJwtToken()
    {
        return null != mUserTokenResponse ? mUserTokenResponse.getJwtUserToken() : null;
    }

    /**
     * service sends identify from retrieve, serviceSubAuthenticator sends the synchronous identify
     * inside the authenticator, and serviceIdentified sends logout and update.
     */
    public void initService(IAuthentServiceLogin service, IAuthentServiceLogin serviceSubAuthenticator,
                            IAuthentServiceIdentified serviceIdentified)
    {
        this.service = service;
        this.serviceSubAuthenticator = serviceSubAuthenticator;
        this.serviceIdentified = serviceIdentified;
    }

    /**
     * Sends the participant's new name, avatar or conference, and keeps the user tokens the
     * backend reissues. Rejects when the backend refuses the update.
     */
    @NonNull
    public Promise<Boolean> update(@Nullable String name, @Nullable String avatarUrl, @Nullable String conferenceId)
    {
        return new Promise<Boolean>(solver ->
            new HttpHelper().promise(serviceIdentified.update(new UserInfoUpdateBody(name, avatarUrl, conferenceId)))
                .then((ThenVoid<HttpAnswer<UserTokenUpdatedResponse>>) answer -> {
                    UserTokenUpdatedResponse updated = answer.object;
                    UserTokenResponse current = mUserTokenResponse;
                    if (null != updated && null != current)
                    {
                        // Only reissued values replace the held ones, so an answer with just a new
                        // JWT keeps the old opaque token. With no held user tokens the answer is
                        // dropped, but the promise still resolves true.
                        if (null != updated.userToken) current.userToken = updated.userToken;
                        if (null != updated.jwtUserToken) current.jwtUserToken = updated.jwtUserToken;
                    }
                    solver.resolve(true);
                }).error(solver::reject));
    }

    /**
     * The socket server the backend assigned to the identified participant, null when none.
     */
    @Nullable
    public String getSocketUrl()
    {
        return null != mUserTokenResponse ? mUserTokenResponse.socketUrl : null;
    }

    /**
     * The listener is told when the token lifetime ends and no new token could be obtained. A new
     * registration replaces the previous one.
     */
    public void registerTokenExpirationListener(@Nullable TokenExpirationListener listener)
    {
        this.tokenExpirationListener = listener;
    }

    /**
     * Tokens without an access_token are not scheduled, so the previous schedule is left as it is.
     */
    private void scheduleRefresh(@NonNull TokenResponse response)
    {
        if (null != response.access_token) scheduler.start(AccessTokenFactory.from(response.access_token));
    }

    /**
     * Runs on the refresh thread. The early ticks try a renewal and leave the next ticks in place
     * when it fails; the last one, right before expiry, reports the expiration on failure.
     */
    private void onRefreshTick(boolean mandatory)
    {
        try
        {
            TokenResponse refreshed = refreshTokenResponse(mandatory);
            if (null != refreshed && null != refreshed.access_token)
            {
                this.tokenResponse = refreshed;
                scheduleRefresh(refreshed);
                return;
            }
        } catch (Throwable throwable)
        {
            exceptionListener.onException(throwable);
        }

        // The field is read once, so a registration made during the tick cannot change which
        // listener is called.
        TokenExpirationListener listener = tokenExpirationListener;
        if (mandatory && null != listener) listener.onTokenExpiration();
    }

    /**
     * Create the OkHttp client Authenticator
     */
    private Authenticator createAuthenticator()
    {
        // Each challenge is handled by reauthenticate on the OkHttp thread that received it.
        return (route, response) -> reauthenticate(route, response);
    }

    /**
     * @param type                a name for the client, passed to executeIdentify
     * @param injection           adds the caller's own headers to each request
     * @param useAuthenticator    retry refused requests with a new token
     * @param shouldSendUserToken add the user tokens (execute) rather than only the access token
     *                            (executeIdentify)
     */
    public void configureOkHttpClientBuilder(OkHttpClient.Builder builder, @NonNull String type,
                                             @NonNull RequestInjection injection,
                                             boolean useAuthenticator, boolean shouldSendUserToken)
    {
        if (useAuthenticator)
        {
            builder.authenticator(this.createAuthenticator());
        }

        // The caller's headers are added first, then the tokens of this provider.
        builder.addNetworkInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // The caller edits the request builder in place before the token interceptor runs.
            injection.onRequest(request);
            return chain.proceed(request.build());
        });
        // The flag is fixed per client: user-token clients use execute, and the others use
        // executeIdentify with the client name.
        builder.addNetworkInterceptor(chain -> shouldSendUserToken ? execute(chain) : executeIdentify(chain, type));

        log("configureOkHttpClientBuilder: interceptors ?");

        //attach the interceptors
        List<Interceptor> interceptors = InterceptorInjectionFactory.instance.interceptors();

        // These extra interceptors are added after the token interceptors, so they see requests
        // that already carry the tokens.
        log("configureOkHttpClientBuilder: interceptors := " + interceptors.size());
        for (Interceptor interceptor : interceptors)
            builder.addNetworkInterceptor(interceptor);

        // A pinner is attached only when the factory returns one.
        CertificatePinner optionalCertificatePinner = SSLSocketInjectionFactory.createPinner();
        //attach the certificate pinner
        if (null != optionalCertificatePinner)
            builder.certificatePinner(optionalCertificatePinner);

        SSLSocketInjectionFactory.SSLSocketAndX509Holder optionalSslSocketHolder = SSLSocketInjectionFactory.create();

        //attach the ssl socket factory
        if (null != optionalSslSocketHolder) {
            // A custom socket factory is set only when both the factory and its trust manager are
            // present.
            if (null != optionalSslSocketHolder.sslSocketFactory() && null != optionalSslSocketHolder.trustManager())
                builder.sslSocketFactory(optionalSslSocketHolder.sslSocketFactory(), optionalSslSocketHolder.trustManager());
        }


        // Applies to reads and writes only; the connect timeout keeps OkHttp's default.
        int timeout = 15;
        // Up to 5 idle connections stay pooled for 45 s each, and HTTP/2 and web socket
        // connections are pinged every 30 s. The user-agent interceptor is added last, after all
        // the other network interceptors set here.
        builder
            .connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
            .retryOnConnectionFailure(true)
            .pingInterval(30, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .addNetworkInterceptor(new UserAgentInterceptor(this.versionName));
    }

    @Nullable
    private UserTokenResponse getUserTokenResponse(@NonNull String userId)
    {
        lock();
        synchronized (responses)
        {
            if (responses.containsKey(userId))
            {
                unlock();
                return responses.get(userId);
            }
        }

        unlock();

        return null;
    }

    /**
     * Clears both the app and user tokens for every request, then removes the cache entry whose
     * stored id matches userId, as well as any entry keyed by userId itself. For example, key
     * "ext-1" holding id "42" is removed by cleanUserSession("42").
     */
    public void cleanUserSession(@NonNull String userId)
    {
        log("cleanUserSession: clean the information for user " + userId);
        log("cleanUserSession: clean the session information too");

        // These are cleared even when userId matches no cached entry.
        this.tokenResponse = null;
        this.mUserTokenResponse = null;

        lock();

        try
        {
            String foundExternalId = null;

            Set<String> keys = responses.keySet();
            for (String id : keys)
            {
                UserTokenResponse response = responses.get(id);
                if (null != response && userId.equals(response.getId()))
                {
                    foundExternalId = id;
                    log("cleanUserSession: user found " + userId + " " + foundExternalId);
                }
            }

            synchronized (responses)
            {
                // foundExternalId may be null; removing a missing or null key from a HashMap does
                // nothing.
                responses.remove(foundExternalId);
                responses.remove(userId);
            }
        } catch (Exception e)
        {
            Log.e(TAG, "cleanUserSession: error while removing user session := " + userId);
            e.printStackTrace();
        }

        unlock();
    }

    /**
     * Waits on the static lock shared by all instances.
     */
    private void lock()
    {
        try
        {
            lock.lock();
        } catch (Exception e)
        {

        }
    }

    /**
     * Releases the lock if any thread holds it. If another thread holds it, unlock throws
     * IllegalMonitorStateException, which is caught here.
     */
    public void unlock()
    {
        try
        {
            if (lock.isLocked())
                lock.unlock();
        } catch (Exception e)
        {
            //bypass
        }
    }

    /**
     * Writes to logcat only while the static log flag is true.
     */
    protected void log(@NonNull String string)
    {
        if (log)
            Log.d(TAG, string);
    }

}
