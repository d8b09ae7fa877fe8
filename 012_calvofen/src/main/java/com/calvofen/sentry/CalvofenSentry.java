/*
 * Sets up Sentry error reporting in an Android app and sends exceptions to it. Building an
 * instance with a Context runs internalInit, which starts Sentry, may put back the previous
 * uncaught-exception handler, and tags the client with the SDK version. onException then adds the
 * device codec list as extras once per instance and captures the throwable. Failures in each step
 * are logged, not rethrown. enableOverride must be set before construction to have any effect.
 */
package com.calvofen.sentry;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calvofen.sdk.sentry.BuildConfig;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

import java.util.ArrayList;

import org.webrtc.MediaCodecVideoHelperFactory;

public class CalvofenSentry {
    private static final String TAG = CalvofenSentry.class.getSimpleName();

    /**
     * Static and shared by all instances; only internalInit reads it.
     */
    private static boolean enableOverride = false;

    // set true if you want to override the default
    public static void enableOverride(boolean enableOverride) {
        CalvofenSentry.enableOverride = enableOverride;
    }

    /**
     * Stays null until the first onException that finds a stored client, so the codec extras are
     * added at most once per instance.
     */
    private ArrayList<MediaCodecInfo> codecs;

    private CalvofenSentry() {

    }

    public CalvofenSentry(@NonNull Context context) {
        this();
        internalInit(context);
    }

    @NonNull
    private String toString(MediaCodecInfo info) {
        return info.getName() + " encoder? " + info.isEncoder();
    }

    public void onException(@NonNull Throwable t) {
        try {
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                // the codec list is only dumped once, on the first reported exception
                if (null == codecs) {
                    codecs = MediaCodecVideoHelperFactory.getCodecs();

                    // Extras are keyed codec.0, codec.1 and so on, in list order.
                    int i = 0;
                    for (MediaCodecInfo info : codecs) {
                        client.addExtra("codec." + i, toString(info));
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onException: initializising the codecs to dump :: error !");
            e.printStackTrace();
        }

        // A separate try block, so the throwable is still captured if the codec dump failed.
        try {
            Sentry.capture(t);
        } catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(@NonNull Context context) {
        try {
            // Read before Sentry.init, which may install its own handler, so it can be restored
            // below.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            String DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID";
            Sentry.init(DSN, new AndroidSentryClientFactory(context));
            Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());
            Log.d(TAG, "internalInit: overriding the default thread uncaught handler ? " + enableOverride);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the method CalvofenSentry.enableOverride(true/false)");
            // With override off, the handler saved earlier goes back in place of whatever init
            // set.
            if (!enableOverride)
                Thread.setDefaultUncaughtExceptionHandler(previousHandler);

            // The tag is added after init, so later events carry the SDK version.
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                client.addTag("sdk", BuildConfig.VERSION_NAME);
            }
        } catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }
}
