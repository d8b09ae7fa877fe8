package com.calvofen.sdk.authent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenCallback;
import com.calvofen.sdk.authent.token.TokenResponseProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * Token provider that starts from an optional fixed access token and gets new ones through a
 * RefreshTokenCallback. It adds no request header of its own.
 */
public class OAuthTokenResponseProvider extends TokenResponseProvider {

    @Nullable
    private String tokenAccess;

    @Nullable
    private RefreshTokenCallback tokenRefresh;

    //region CalvofenTokenResponseHeaderProvider

    @NonNull
    @Override
    protected final Request.Builder addHeader(@NonNull Request.Builder newRequest) {
        // no header is added
        return newRequest;
    }

    //endregion

    protected final void setOAuth(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh) {
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;
    }

    public OAuthTokenResponseProvider(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh, @NonNull String versionName, @NonNull AuthentExceptionListener authentExceptionListener) {
        this(versionName, authentExceptionListener);
        setOAuth(tokenAccess, tokenRefresh);
    }

    public OAuthTokenResponseProvider(@NonNull String versionName, @NonNull AuthentExceptionListener authentExceptionListener) {
        super(versionName, authentExceptionListener);
        // Placeholder with both access and refresh token null until a token is obtained.
        tokenResponse = new TokenResponse(null, null);
    }

    /**
     * Non-null only while a refresh is in flight. Callers arriving during that time wait on it
     * instead of starting another refresh.
     */
    private CountDownLatch countDownLatch = null;

    /**
     * Result holders of the refresh in flight, shared with the callers waiting on its latch.
     */
    private String[] pendingTokenAccess = null;
    private Throwable[] pendingError = null;

    /**
     * Refresh the token through the refresh callback, waiting up to 60 seconds for its answer
     * @return the refresh OAuth token, or null
     */
    @Nullable
    @Override
    public final TokenResponse refreshTokenResponse() throws Throwable {
        log("refreshTokenResponse: call...");

        // One-element arrays, shared by every caller of the same refresh, let the anonymous
        // callback store its result where all of them read it.
        final String[] tokenAccess;
        final Throwable[] errorObtained;
        boolean interrupted = false;

        //only the caller creating the latch triggers the refresh, others wait on it
        final CountDownLatch latch;
        boolean creator = false;
        synchronized (this) {
            log("refreshTokenResponse: countdown creation required ? " + (null == countDownLatch));
            if (countDownLatch == null) {
                countDownLatch = new CountDownLatch(1);
                pendingTokenAccess = new String[]{null};
                pendingError = new Throwable[]{null};
                creator = true;
            }
            latch = countDownLatch;
            tokenAccess = pendingTokenAccess;
            errorObtained = pendingError;
        }
        if (creator) {
            //the refresh token is defined on the application side so it can automatically be refreshed, otherwise no token is obtained
            if (null != tokenRefresh) {
                tokenRefresh.onRequired(new TokenCallback() {
                    @Override
                    public void ok(@NonNull String callable) {
                        log("ok: refreshTokenResponse response OK");
                        tokenAccess[0] = callable;
                        // A late answer after a 60 s timeout only releases this call's own latch,
                        // so it is dropped.
                        latch.countDown();
                    }

                    @Override
                    public void error(@NonNull Throwable error) {
                        log("ok: refreshTokenResponse response KO " + error);
                        tokenAccess[0] = null;
                        errorObtained[0] = error;

                        error.printStackTrace();

                        latch.countDown();
                    }
                });
            } else {
                // With no refresh callback, release the latch at once so the wait below returns
                // immediately with no token.
                tokenAccess[0] = null;
                latch.countDown();
            }
        }

        log("refreshTokenResponse: waiting for countdown latch");
        try {
            // The result of await is ignored. A timeout with no answer leaves both token and error
            // null, so null is returned.
            latch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            interrupted = true; //interrupted not to return the value yet
        }

        // Only the creator clears the latch, so the next call after this one starts a fresh
        // refresh.
        if (creator) {
            log("refreshTokenResponse: releasing");
            synchronized (this) {
                countDownLatch = null;
                pendingTokenAccess = null;
                pendingError = null;
            }
        }

        if (interrupted) {
            log("refreshTokenResponse: INTERRUPTED");
            return null;
        }
        log("refreshTokenResponse: tokenAccess obtained ? " + (null != tokenAccess[0]));

        //an exception has been thrown, lets throw it again
        if (null != errorObtained[0]) {
            // A reported error takes priority and is rethrown to the caller as is.
            throw errorObtained[0];
        }

        //refresh happened
        if (null != tokenAccess[0]) {
            // Only the access token is carried; the refresh token stays null.
            return new TokenResponse(tokenAccess[0], null);
        }

        //no token was obtained
        return null;
    }

    /**
     * Called only once so the token can be retrieved and reused
     */
    @NonNull
    @Override
    protected final Promise<TokenResponse> retrieveTokenResponse() {
        // Resolves with the token given to setOAuth, which is null for key/secret providers.
        return Promise.resolve(new TokenResponse(tokenAccess, null));
    }
}
