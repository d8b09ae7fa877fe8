package com.calvofen.sentry;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calvofen.sdk.sentry.BuildConfig;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.dsn.Dsn;

import java.util.ArrayList;

import org.webrtc.MediaCodecVideoHelperFactory;

public class CalvofenSentry {

    private static final String TAG = CalvofenSentry.class.getSimpleName();

    /**
     * Static and read only during construction, so it must be set before a CalvofenSentry is created
     * to take effect.
     */
    private static boolean enableOverride = false;

    /**
     * By default, the watcher will not interfer with other monitoring software
     *
     * If however you want to override the behaviour and centralize all of the crashes
     * for yourself, set this method to true
     *
     * @param override true to keep the uncaught exception handler installed by Sentry
     */
    public static void enableOverride(boolean override) {
        CalvofenSentry.enableOverride = override;
    }

    private ArrayList<MediaCodecInfo> codecs;

    private CalvofenSentry() {
    }

    public CalvofenSentry(@NonNull Context context) {
        this();
        internalInit(context);
    }

    @NonNull
    private String toString(MediaCodecInfo codecInfo) {
        return codecInfo.getName()+" encoder? "+codecInfo.isEncoder();
    }

    public void onException(@NonNull Throwable throwable) {
        try {
            SentryClient sentryClient = Sentry.getStoredClient();
            if (null != sentryClient) {
                // Codecs are dumped only on the first exception per instance; later calls reuse
                // the extras already added to the client.
                if (null == codecs){
                    codecs = MediaCodecVideoHelperFactory.getCodecs();
                    int i = 0;
                    for(MediaCodecInfo mci : codecs) {
                        // Keys run codec.0, codec.1, and so on, in list order.
                        sentryClient.addExtra("codec." + i++, toString(mci));
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onException: initializising the codecs to dump :: error !");
            e.printStackTrace();
        }
        // Kept in its own try so a failed codec dump never prevents the throwable from being
        // captured.
        try {
            Sentry.capture(throwable);
        } catch (Exception e) {
            Log.d(TAG, "onException: having exception raised while capturing exception...");
            e.printStackTrace();
        }
    }

    private void internalInit(@NonNull Context context) {
        try {
            // Captured before Sentry.init, which installs its own default uncaught handler; this
            // is the handler restored below unless override is enabled.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // The DSN ("https://PUBLIC_KEY@sentry.io/PROJECT_ID") is Sentry's "dsn" setting:
            // sentry.properties, -Dsentry.dsn or SENTRY_DSN; without one Sentry sends nothing.
            final String sentryDSN = Dsn.dsnLookup();

            Sentry.init(sentryDSN, new AndroidSentryClientFactory(context));

            Log.d(TAG, "internalInit: handler ? " + Thread.getDefaultUncaughtExceptionHandler());
            Log.d(TAG, "internalInit: overriding the default thread uncaught handler ? " + enableOverride);
            Log.d(TAG, "internalInit: if it's not the intended behaviour, please use the method CalvofenSentry.enableOverride(true/false)");

            // restore the handler that was installed before Sentry took over
            if (!this.enableOverride) {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }

            SentryClient sentryClient = Sentry.getStoredClient();
            if (null != sentryClient) {
                // Tags every event with this library's version name.
                sentryClient.addTag("sdk", BuildConfig.VERSION_NAME);
            }

        } catch (Exception e) {
            Log.d(TAG, "internalInit: init calvofen sentry ... failed");
            e.printStackTrace();
        }
    }
}
