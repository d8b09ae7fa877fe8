/*
 * Schedules refresh ticks on an Android Handler from a token's exp claim. start clears earlier
 * ticks, then posts two optional ticks and one mandatory tick before expiry; cancel removes any
 * pending ones.
 */
package com.calvofen.sdk.authent.token;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.calvofen.sdk.utils.Opt;

public class AccessTokenScheduler
{
    private static final long TICK_END = 5;

    public interface TickCallback
    {
        void onTick(boolean mandatory);
    }

    @NonNull
    private final Handler handler;

    @NonNull
    private Runnable tick_non_mandatory;

    @NonNull
    private Runnable tick_mandatory;

    public AccessTokenScheduler(@NonNull Handler handler, @NonNull TickCallback callback)
    {
        this.handler = handler;
        this.tick_non_mandatory = () -> callback.onTick(false);
        this.tick_mandatory = () -> callback.onTick(true);
    }

    public boolean start(@NonNull AccessToken accessToken)
    {
        cancel();

        // exp is in seconds and is scaled to milliseconds. A missing body gives -1 before scaling,
        // so end is negative and nothing is scheduled.
        long end = Opt.of(accessToken)
                    .then(AccessToken::getBody)
                    .then(accessTokenBody -> accessTokenBody.exp)
                    .or(-1L) * 1000L;
        long begin = System.currentTimeMillis();
        long diff = end - begin;

        // A token that expires in under TICK_END milliseconds, or has already expired, schedules
        // nothing and returns false.
        if (end >= 0L && diff >= TICK_END)
        {
            // ticks at half, three quarters and right before the remaining lifetime
            long first_attempt = diff / 2L;
            long second_attempt = 3L * diff / 4L;

            long third_attempt = diff - TICK_END;
            // Example: diff 10000 gives ticks at 5000, 7500 and 9995. For diff 12 the ticks are 6
            // and 9, and the third moves from 7 to 12.
            if (third_attempt < second_attempt) third_attempt = diff;

            handler.postDelayed(tick_non_mandatory, first_attempt);
            handler.postDelayed(tick_non_mandatory, second_attempt);
            handler.postDelayed(tick_mandatory, third_attempt);

            return true;
        }

        return false;
    }

    public void cancel()
    {
        handler.removeCallbacks(tick_mandatory);
        handler.removeCallbacks(tick_non_mandatory);
    }
}
