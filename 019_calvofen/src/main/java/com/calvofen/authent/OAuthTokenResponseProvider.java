/*
 * Gets access tokens from an outside RefreshTokenCallback rather than from its own server call.
 * The constructor seeds tokenResponse with the given token, and retrieveTokenResponse resolves
 * with that same initial token. refreshTokenResponse coalesces concurrent refreshes: under the
 * lock, the first caller creates a latch and a result slot and calls onRequired, and every caller
 * then blocks on that latch until ok or error counts it down. addHeader returns the builder
 * unchanged.
 */
package com.calvofen.authent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.authent.exceptions.AuthentExceptionListener;
import com.calvofen.authent.models.TokenResponse;
import com.calvofen.authent.token.RefreshTokenCallback;
import com.calvofen.authent.token.TokenCallback;
import com.calvofen.authent.token.TokenResponseProvider;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.concurrent.CountDownLatch;

import okhttp3.Request;

public class OAuthTokenResponseProvider extends TokenResponseProvider {
    /**
     * Non-null only while a refresh is pending; it is shared by every waiting thread and cleared
     * by the thread that created it.
     */
    private CountDownLatch countDownLatch = null;

    /**
     * One-element array so the anonymous TokenCallback can write the result that waiting threads
     * read once the latch opens.
     */
    private String[] pendingTokenAccess = null;

    private final Object lock = new Object();

    @NonNull
    private final RefreshTokenCallback tokenRefresh;

    @Nullable
    private final String tokenAccess;

    public OAuthTokenResponseProvider(@Nullable String accessToken,
                                      @NonNull RefreshTokenCallback tokenRefresh,
                                      @NonNull String versionName,
                                      @NonNull AuthentExceptionListener authentExceptionListener) {
        super(versionName, authentExceptionListener);

        this.tokenAccess = accessToken;
        this.tokenRefresh = tokenRefresh;

        // Seeds the inherited tokenResponse with no refresh token.
        this.tokenResponse = new TokenResponse(accessToken, null);
    }

    @Override
    @Nullable
    public TokenResponse refreshTokenResponse() {
        Log.d(TAG, "refreshTokenResponse: call...");
        final String[] tokenAccess;
        final CountDownLatch latch;

        boolean creator = false;
        boolean interrupted = false;
        Log.d(TAG, "refreshTokenResponse: countdown created");
        // only the first caller asks for a new token, others wait on the same latch
        synchronized (lock) {
            if (null == countDownLatch) {
                countDownLatch = new CountDownLatch(1);
                pendingTokenAccess = new String[]{null};
                creator = true;
            }
            latch = countDownLatch;
            tokenAccess = pendingTokenAccess;
        }

        // Only the creator calls onRequired, so the callback runs once for each group of
        // overlapping callers.
        if (creator) {
            tokenRefresh.onRequired(new TokenCallback() {
                @Override
                public void ok(@NonNull String accessToken) {
                    Log.d(TAG, "ok: refreshTokenResponse response OK");
                    tokenAccess[0] = accessToken;

                    latch.countDown();
                }

                @Override
                public void error(@NonNull Throwable error) {
                    Log.d(TAG, "ok: refreshTokenResponse response KO " + error);
                    tokenAccess[0] = null;

                    error.printStackTrace();

                    latch.countDown();
                }
            });
        }

        Log.d(TAG, "refreshTokenResponse: waiting for countdown latch");
        try {
            // Waits outside the lock so other callers can still join the same latch meanwhile.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            interrupted = true;
        }

        // The creator clears the shared state after its wait, so the next call starts a fresh
        // refresh instead of reusing a finished latch.
        if (creator) {
            Log.d(TAG, "refreshTokenResponse: releasing");
            synchronized (lock) {
                countDownLatch = null;
                pendingTokenAccess = null;
            }
        }

        // An interrupted thread returns null without reading the result slot.
        if (interrupted) {
            Log.e(TAG, "refreshTokenResponse: INTERRUPTED");
            return null;
        }

        Log.d(TAG, "refreshTokenResponse: tokenAccess received := " + (null != tokenAccess[0]));
        if (null != tokenAccess[0])
            return new TokenResponse(tokenAccess[0], null);

        return null;
    }

    @Override
    @NonNull
    protected Promise<TokenResponse> retrieveTokenResponse() {
        return new Promise<TokenResponse>(new PromiseSolver<TokenResponse>() {
            @Override
            public void onCall(@NonNull Solver<TokenResponse> solver) {
                solver.resolve(new TokenResponse(tokenAccess, null));
            }
        });
    }

    @NonNull
    @Override
    protected Request.Builder addHeader(@NonNull Request.Builder request) {
        return request;
    }
}
