/*
 * Initializes Sentry with an Android client factory, then either keeps the uncaught-exception
 * handler Sentry installs or puts back the one set before, and tags the stored client. The static
 * enableOverride flag is read only inside the public constructor, so it must be set before
 * construction. onException first attaches the device's media codec list to the stored client as
 * extras, at most once per instance, then captures the throwable. Every setup or reporting error
 * is logged and swallowed.
 */
package com.calvofen.sentry;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

import java.util.ArrayList;

import org.webrtc.MediaCodecVideoHelperFactory;

public class CalvofenSentry {

    private final static String TAG = CalvofenSentry.class.getSimpleName();
    /**
     * Defaults to false, so unless enableOverride(true) is called first, the handler that was
     * installed before init stays in place.
     */
    private static boolean enableOverride = false;

    /**
     * Enable the override of the UncaughtExceptionHandler.
     * <br>
     *     !!! If you are using other UncaughtExceptionHandler of Crash reporting, you will have to set
     *     this value to false, before initialising the CalvofenSentry !!!
     */
    public static void enableOverride(boolean enable) {
        enableOverride = enable;
    }

    private CalvofenSentry() {

    }

    public CalvofenSentry(@NonNull Context context) {
        this();

        internalInit(context);
    }

    /**
     * Stays null until the codec list has been fetched, and so works as the once-per-instance
     * guard in onException.
     */
    private ArrayList<MediaCodecInfo> codecs;

    @NonNull
    private String toString(MediaCodecInfo info) {
        return info.getName() + " encoder? " + info.isEncoder();
    }

    public void onException(@NonNull Throwable throwable) {
        try {
            SentryClient client = Sentry.getStoredClient();
            // With no stored client, codecs stays null and the fetch is retried on the next call.
            if (null != client && null == codecs) {
                codecs = MediaCodecVideoHelperFactory.getCodecs();

                //add the codecs as an extra
                int i = 0;
                for (MediaCodecInfo info : codecs) {
                    client.addExtra("codec." + i, toString(info));
                    i++;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onException: initializising the codecs to dump :: error !");
            e.printStackTrace();
        }


        // Kept in its own try block so the throwable is still captured when collecting the codecs
        // fails.
        try {
            Sentry.capture(throwable);
        } catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(@NonNull Context context) {
        try {

                // Read before Sentry.init, since once init has run the default handler may already
                // be replaced.
                Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                final String DEEZ_KEY = "YOUR_SENTRY_DSN";

                Sentry.init(DEEZ_KEY, new AndroidSentryClientFactory(context));

                Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());
            String message = "internalInit: overriding the default thread uncaught handler ? " + enableOverride;
            Log.d(TAG, message);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the method CalvofenSentry.enableOverride(true/false)");

            //restore the handler that was set before Sentry installed its own
            if (!enableOverride) {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            }

            // Only reached if init did not throw.
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                client.addTag("sdk", "2.0.76");
            }
        } catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }
}
