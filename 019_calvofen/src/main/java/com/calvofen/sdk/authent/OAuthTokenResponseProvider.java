/*
 * Turns an asynchronous refresh callback into a blocking refresh and keeps concurrent refreshes
 * down to one request. The first caller of refreshTokenResponse creates a latch and a result slot,
 * then asks the RefreshTokenCallback for a token. Threads that arrive while that latch exists wait
 * on the same latch and read the same slot. When the latch is released, the first caller clears
 * it, so the next call starts a new refresh. retrieveTokenResponse returns only the token given to
 * setOAuth.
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
    /**
     * Null when no refresh source was set, and then refreshTokenResponse returns null at once.
     */
    @Nullable
    private RefreshTokenCallback tokenRefresh;

    /**
     * Non-null only while a refresh is in flight; reads and writes happen under the instance lock.
     */
    private CountDownLatch countDownLatch = null;

    // Result slot shared by every caller waiting on the current latch.
    private String[] latchTokenAccess = null;

    @Nullable
    private String tokenAccess;

    public OAuthTokenResponseProvider(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh,
                                      @NonNull String version,
                                      @NonNull AuthentExceptionListener exceptionListener) {
        this(version, exceptionListener);
        setOAuth(tokenAccess, tokenRefresh);
    }

    public OAuthTokenResponseProvider(@NonNull String version,
                                      @NonNull AuthentExceptionListener exceptionListener) {
        super(version, exceptionListener);
        // Starts with an empty response holding neither an access nor a refresh token.
        tokenResponse = new TokenResponse(null, null);
    }

    protected final void setOAuth(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh) {
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;
    }

    @Override
    @Nullable
    final public TokenResponse refreshTokenResponse() {
        log("refreshTokenResponse: call...");
        final boolean[] interrupted = new boolean[]{false};
        boolean needRelease = false;
        final String[] tokenAccess;
        final CountDownLatch latch;
        log("refreshTokenResponse: countdown created");
        // Example: thread A finds no latch, creates one and becomes the releaser; thread B
        // arrives, takes the same latch and slot, and waits without starting a second request.
        synchronized (this) {
            if (countDownLatch == null) {
                needRelease = true;
                countDownLatch = new CountDownLatch(1);
                latchTokenAccess = new String[]{null};
            }
            latch = countDownLatch;
            tokenAccess = latchTokenAccess;
        }
        if (needRelease) {

            if (null != tokenRefresh) {
                tokenRefresh.onRequired(new TokenCallback() {
                    @Override
                    public void ok(@NonNull String callable) {
                        log("ok: refreshTokenResponse response OK");
                        tokenAccess[0] = callable;
                        // Reads the field rather than the local latch; the releaser clears it only
                        // after await returns, which needs this countDown first.
                        if (null != countDownLatch) {
                            countDownLatch.countDown();
                        }
                    }

                    @Override
                    public void error(@NonNull Throwable error) {
                        log("ok: refreshTokenResponse response KO " + error);
                        tokenAccess[0] = null;
                        error.printStackTrace();
                        if (null != countDownLatch) {
                            countDownLatch.countDown();
                        }
                    }
                });
            } else {
                // With no refresh callback the latch is released at once, so the caller gets null
                // and does not block.
                tokenAccess[0] = null;
                latch.countDown();
            }
        }

        log("refreshTokenResponse: waiting for countdown latch");
        try {
            // Blocks until ok or error counts down; a callback that never answers leaves every
            // waiter blocked.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            interrupted[0] = true;
        }

        // Only the creating thread clears the latch, so waiters that joined late still hold their
        // own reference to it.
        if (needRelease) {
            log("refreshTokenResponse: releasing");
            synchronized (this) {
                countDownLatch = null;
            }
        }

        if (interrupted[0]) {
            Log.e(TAG, "refreshTokenResponse: INTERRUPTED");
            return null;
        }

        log("refreshTokenResponse: tokenAccess := " + (null != tokenAccess[0] ? "<redacted>" : null));

        // For example, ok("abc") gives every waiter TokenResponse("abc", null); an error or a
        // missing callback gives null.
        if (null != tokenAccess[0]) {
            return new TokenResponse(tokenAccess[0], null);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    final protected Promise<TokenResponse> retrieveTokenResponse() {
        // Resolves at once with the token passed to setOAuth; refreshed tokens are not stored
        // here.
        return Promise.resolve(new TokenResponse(tokenAccess, null));
    }

    @NonNull
    @Override
    protected final Request.Builder addHeader(@NonNull Request.Builder builder) {
        // Returns the builder unchanged, adding no header.
        return builder;
    }
}
