/*
 * Reports throwables to Sentry and attaches the device's media codec list as extras. The
 * constructor initializes the Sentry client, so enableOverride must be called before it, because
 * the flag is read only during that init. onException collects the codecs once per instance and
 * then captures the throwable. Each stage is wrapped in its own try block, so a failure in one
 * does not stop the next.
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

/**
 * This class is used to catch any exception type
 */

public class CalvofenSentry {
    private static final String TAG = CalvofenSentry.class.getSimpleName();
    /**
     * Static, so it applies to every instance created afterwards; false keeps the default
     * uncaught-exception handler that was in place before init.
     */
    private static boolean enableOverride = false;

    public static void enableOverride(boolean enableOverride) {
        CalvofenSentry.enableOverride = enableOverride;
    }

    /**
     * Stays null until the codecs are dumped; once it is non-null, later calls no longer add the
     * extras.
     */
    private ArrayList<MediaCodecInfo> codecs;

    private CalvofenSentry(){
    }

    public CalvofenSentry(@NonNull Context context) {
        this();
        internalInit(context);
    }

    @NonNull
    private String toString(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo.getName() + " encoder? " + String.valueOf(mediaCodecInfo.isEncoder());
    }

    public void onException(@NonNull Throwable exception) {
        try {
            SentryClient client = Sentry.getStoredClient();
            // If getCodecs throws, codecs stays null and the dump is tried again on the next
            // exception.
            if (null != client && codecs ==  null) {
                codecs = MediaCodecVideoHelperFactory.getCodecs();

                int index = 0;
                for (MediaCodecInfo info : codecs) {
                    // Keys are numbered by list position, so two codecs give codec.0 and codec.1.
                    client.addExtra("codec." + index, toString(info));
                    index++;
                }
            }
        }catch (Exception e) {
            Log.d(TAG, "onException: initializising the codecs to dump :: error !");
            e.printStackTrace();
        }

        // any before calls have the chance to fail, skip the exception and send it to sentry
        try {
            Sentry.capture(exception);
        }catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(@NonNull Context context) {
        try {
            // Saved before Sentry.init, so it can be put back if init installs a handler of its
            // own.
            final Thread.UncaughtExceptionHandler originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            final String sentryDsn = "https://PUBLIC_KEY@sentry.io/PROJECT_ID";
            // Initialize the Sentry client.
            // keep reference to the Android Sentry singleton
            Sentry.init(sentryDsn, new AndroidSentryClientFactory(context));
            Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());
            Log.d(TAG, "internalInit: overriding the default thread uncaught handler ? " + enableOverride);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the " +
                    "method CalvofenSentry.enableOverride(true/false)");
            if (!enableOverride) {
                // Puts back the handler saved before init, undoing any replacement made during
                // Sentry.init.
                Thread.setDefaultUncaughtExceptionHandler(originalExceptionHandler);
            }
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                client.addTag("sdk", "2.1");
            }
        }catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }
}
