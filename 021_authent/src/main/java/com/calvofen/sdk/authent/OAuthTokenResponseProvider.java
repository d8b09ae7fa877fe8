/*
 * Wraps an access token supplied by the caller and obtains a new one on demand through a
 * RefreshTokenCallback, blocking until that callback answers. refreshTokenResponse lets concurrent
 * callers share one pending refresh through countDownLatch: the first caller creates the latch and
 * starts the request, and the others wait on the same latch. retrieveTokenResponse only hands back
 * the token given to the constructor, and no extra request header is added.
 */
package com.calvofen.sdk.authent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenCallback;
import com.calvofen.sdk.authent.token.TokenResponseProvider;

import java.util.concurrent.CountDownLatch;

import okhttp3.Request;

public class OAuthTokenResponseProvider extends TokenResponseProvider {
    @Nullable
    private final String tokenAccess;

    @NonNull
    private final RefreshTokenCallback tokenRefresh;
    /**
     * Non-null only while a refresh started by some caller is pending; other callers wait on it
     * instead of starting their own refresh.
     */
    private CountDownLatch countDownLatch = null;

    public OAuthTokenResponseProvider(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh, @NonNull String libraryVersion, @NonNull AuthentExceptionListener exceptionListener) {
        super(libraryVersion, exceptionListener);
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;
        // Seeds the base class's current token, so requests can carry a bearer token before any
        // retrieve or refresh has run.
        tokenResponse = new TokenResponse(tokenAccess, null);
    }

    @Nullable
    @Override
    public TokenResponse refreshTokenResponse() {
        log("refreshTokenResponse: call...");
        // One-element array so the anonymous callback can write the result into this call's local
        // state.
        final String[] tokenAccess = {null};
        boolean interrupted = false;

        log("refreshTokenResponse: countdown created");
        boolean creator = false;
        if (null == countDownLatch) {
            countDownLatch = new CountDownLatch(1);
            creator = true;

            // The callback may answer on another thread or synchronously inside onRequired; in the
            // synchronous case the count is already zero and await returns at once.
            tokenRefresh.onRequired(new TokenCallback() {
                @Override
                public void ok(@NonNull String token) {
                    log("ok: refreshTokenResponse response OK");
                    tokenAccess[0] = token;
                    if (null != countDownLatch)
                        countDownLatch.countDown();
                }

                @Override
                public void error(@NonNull Throwable error) {
                    log("ok: refreshTokenResponse response KO " + error);
                    tokenAccess[0] = null;
                    error.printStackTrace();
                    if (null != countDownLatch)
                        countDownLatch.countDown();
                }
            });
        }

        log("refreshTokenResponse: waiting for countdown latch");
        try {
            // Blocks the calling thread, typically an OkHttp thread, until ok or error counts the
            // latch down.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            interrupted = true;
        }

        //we internally use the countDownLatch as a mutex. If is not null, we were not the first one to stand disconnected,
        //we also do not release the countdownLatch
        if (creator) {
            log("refreshTokenResponse: releasing");
            countDownLatch = null;
        }

        // The creator has already cleared the latch above even when interrupted, so a later call
        // starts a fresh refresh.
        if (interrupted) {
            Log.e(TAG, "refreshTokenResponse: INTERRUPTED");
            return null;
        }

        log("refreshTokenResponse: tokenAccess received := " + (null != tokenAccess[0]));
        // Only the creator's callback writes into its own array, so a caller that merely waited on
        // someone else's latch sees null here and returns null.
        if (null != tokenAccess[0]) {
            return new TokenResponse(tokenAccess[0], null);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    protected Request.Builder addHeader(@NonNull Request.Builder builder) {
        //no extra header to add here
        return builder;
    }

    @NonNull
    @Override
    protected Promise<TokenResponse> retrieveTokenResponse() {
        // Resolves immediately with the constructor token and performs no network call.
        return new Promise<>(solver -> {
            solver.resolve(new TokenResponse(tokenAccess, null));
        });
    }

}
