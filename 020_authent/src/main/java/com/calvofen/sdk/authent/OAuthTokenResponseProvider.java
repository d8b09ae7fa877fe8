/*
 * Supplies tokens to TokenResponseProvider from a stored access token and a refresh callback.
 * retrieveTokenResponse wraps the stored token as it is. refreshTokenResponse blocks the caller
 * until the callback answers or 60 seconds pass. Concurrent callers are merged into one request:
 * the first caller creates a latch and shared result slots under the object's lock and invokes the
 * callback, and later callers join it and wait on the same latch. Request headers are left
 * unchanged.
 */
package com.calvofen.sdk.authent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.TokenResponse;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenCallback;
import com.calvofen.sdk.authent.token.TokenResponseProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class OAuthTokenResponseProvider extends TokenResponseProvider {
    @Nullable
    private String tokenAccess;

    @Nullable
    private RefreshTokenCallback tokenRefresh;

    public OAuthTokenResponseProvider(@Nullable String accessToken,
                                      @NonNull RefreshTokenCallback tokenRefreshCallback,
                                      @NonNull String apiVersion,
                                      @NonNull AuthentExceptionListener listener) {
        // Runs the two-argument constructor first, then stores the token and the callback.
        this(apiVersion, listener);

        setOAuth(accessToken, tokenRefreshCallback);

    }

    public OAuthTokenResponseProvider(@NonNull String apiVersion,
                                      @NonNull AuthentExceptionListener listener) {
        super(apiVersion, listener);

        // tokenResponse is inherited from the parent and starts with a null token.
        tokenResponse = new TokenResponse(null);
    }

    /**
     * Replaces both values. Subclasses call it from their constructor.
     */
    protected final void setOAuth(@Nullable String token,
                                  @NonNull RefreshTokenCallback tokenRefreshCallback) {
        tokenAccess = token;
        tokenRefresh = tokenRefreshCallback;
    }

    /**
     * Non-null only while a refresh is in flight; the caller that created it sets it back to null
     * after waiting.
     */
    private CountDownLatch countDownLatch = null;

    /**
     * Result slots of the current refresh, shared by its creator and its waiters.
     */
    private String[] refreshedToken = null;
    private Throwable[] refreshError = null;

    @Nullable
    @Override
    public final TokenResponse refreshTokenResponse(boolean is_expired) throws Throwable {
        log("refreshTokenResponse: call...");

        // One-element arrays shared by every caller of the same refresh let the anonymous
        // callback write its result where all of them read it.
        final String[] tokenAccess;
        final Throwable[] errorObtained;
        final CountDownLatch latch;

        log("refreshTokenResponse: countdown creation required ? " + (null == this.countDownLatch));

        boolean countDownCreation = false;
        // If threads A and B call together, A finds no latch and creates one, then B reuses A's
        // latch and slots, so both wait for one request.
        synchronized (this) {
            if (null == countDownLatch) {
                countDownLatch = new CountDownLatch(1);
                refreshedToken = new String[]{null};
                refreshError = new Throwable[]{null};
                countDownCreation = true;
            }
            latch = countDownLatch;
            tokenAccess = refreshedToken;
            errorObtained = refreshError;
        }
        // Only the creator invokes the callback, and it does so outside the lock so that other
        // callers can still join meanwhile.
        if (countDownCreation) {

            if (null != tokenRefresh) {
                tokenRefresh.onRequired(is_expired, new TokenCallback() {
                    @Override
                    public void ok(@NonNull String callable) {
                        log("ok: refreshTokenResponse response OK " + callable);
                        tokenAccess[0] = callable;
                        // Counts down only the latch of its own request, so an answer arriving
                        // after the timeout cannot release a later refresh.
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
                // With no callback registered, the latch is released at once and the result is
                // null.
                tokenAccess[0] = null;
                latch.countDown();
            }
        }

        log("refreshTokenResponse: waiting for countdown latch");

        boolean interrupted = false;
        try {
            // The boolean result of await is ignored, so a timeout falls through with empty slots
            // and returns null without an error.
            latch.await(60, TimeUnit.SECONDS);
        } catch (@NonNull final InterruptedException e) {
            e.printStackTrace();
            interrupted = true;
        }

        // Once this is cleared, the next call starts a new refresh, while current waiters keep
        // reading their own slots.
        if (countDownCreation) {
            log("refreshTokenResponse: releasing");
            synchronized (this) {
                countDownLatch = null;
            }
        }

        if (interrupted) {
            log("refreshTokenResponse: INTERRUPTED");
            // An interrupted wait yields null instead of throwing.
            return null;
        }

        log("refreshTokenResponse: tokenAccess := " + tokenAccess[0]);
        //checking for error
        if (null != errorObtained[0]) {
            // An error takes precedence and is rethrown to every caller that shared this refresh.
            throw errorObtained[0];
        }

        //create our token response
        if (null != tokenAccess[0]) {
            return new TokenResponse(tokenAccess[0]);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    protected final Promise<TokenResponse> retrieveTokenResponse() {
        // Wraps the value last passed to setOAuth, which may be null; refreshTokenResponse does
        // not change that field.
        return Promise.resolve(new TokenResponse(tokenAccess));
    }

    @NonNull
    @Override
    protected final Request.Builder addHeader(@NonNull Request.Builder builder) {
        // Adds no header and returns the same builder.
        return builder;
    }
}
