/*
 * Wraps Sentry error reporting for an Android app. Constructing an instance starts Sentry with an
 * Android client factory, may restore the earlier default uncaught-exception handler, and tags the
 * client with an sdk version. onException sends a throwable to Sentry, first attaching the media
 * codec list as extra data. Failures in either path are logged and swallowed rather than rethrown.
 * The static override flag is read only during init, so it must be set before an instance is
 * built.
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

    private static final String TAG = CalvofenSentry.class.getSimpleName();

    /**
     * When true, the uncaught exception handler installed by Sentry replaces the previous default one
     * <p>
     * When false, the previous default handler is restored after init
     */
    private static boolean enableOverride = false;

    /**
     * Set this before calling the constructor, because internalInit reads the flag only once.
     */
    public static void enableOverride(boolean enable) {
        enableOverride = enable;
    }

    /**
     * Stays null until codecs are fetched; once it holds a non-null list, later exceptions do not
     * dump the codecs again.
     */
    private ArrayList<MediaCodecInfo> codecs;

    @NonNull
    private String toString(MediaCodecInfo info) {
        return info.getName() + " encoder? " + info.isEncoder();
    }

    public void onException(@NonNull Throwable exception) {
        try {
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                if (null == codecs) {
                    //now dumping the codecs
                    codecs = MediaCodecVideoHelperFactory.getCodecs();

                    // The index gives each codec its own key, so the third codec is stored as
                    // "codec.2".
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
        // A separate try block means a failure while dumping codecs still lets the exception be
        // captured.
        try {
            Sentry.capture(exception);
        } catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(@NonNull Context context) {
        try {
            // Saved before Sentry.init, which may install its own handler, so it can be put back
            // below.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            final String sentryDsn = "https://<SENTRY_PUBLIC_KEY>@sentry.io/<SENTRY_PROJECT_ID>";
            Sentry.init(sentryDsn, new AndroidSentryClientFactory(context));
            Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());
            Log.d(TAG, "internalInit: overriding the default thread uncaught handler ? " + enableOverride);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the method CalvofenSentry.enableOverride(true/false)");

            // Undoes any handler replacement made by init; with override enabled, the handler left
            // by init stays.
            if (!enableOverride)
                Thread.setDefaultUncaughtExceptionHandler(handler);

            // The tag is added only if init stored a client; otherwise it is skipped.
            SentryClient client = Sentry.getStoredClient();
            if (null != client) {
                String version = "2.2.0";
                client.addTag("sdk", version);
            }
        } catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }

    /**
     * Only reached through the public constructor, so every instance goes through init.
     */
    private CalvofenSentry() {

    }

    public CalvofenSentry(@NonNull Context context) {
        this();
        internalInit(context);
    }
}
