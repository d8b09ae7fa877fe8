/*
 * Runs the foreground service that screen capture needs and tells waiting callers whether it came
 * up. startService needs an Activity set through register; without one, the caller's solver is
 * rejected at once. Otherwise the solver waits in a shared static list. onStartCommand resolves
 * every queued solver with true. If the foreground start throws a SecurityException in onCreate,
 * or the service is destroyed first, whatever is still queued is rejected. On API 29 and later the
 * service enters the foreground with the media projection type.
 */
package com.calvofen.sdk.services.screenshare;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.R;
import com.calvofen.sdk.exceptions.ScreenCapturerServiceStartException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.push.utils.NotificationHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenCapturerService extends Service {

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    private static final int NOTIFICATION_ID = 11;

    /**
     * Held weakly so the service does not keep the Activity alive. Once the Activity is collected
     * or unregistered, startService rejects and stopService does nothing.
     */
    private static WeakReference<Activity> registered_activity = new WeakReference<>(null);
    /**
     * Static, so solvers outlive any single service instance. A solver queued while the service
     * already runs is resolved by the onStartCommand that its own startService call triggers.
     */
    private static CopyOnWriteArrayList<Solver<Boolean>> callbacks = new CopyOnWriteArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public static void register(@NonNull Activity activity) {
        registered_activity = new WeakReference<>(activity);
    }

    public static void unregisterActivity() {
        registered_activity = new WeakReference<>(null);
    }

    public static void startService(Solver<Boolean> started) {
        Activity activity = registered_activity.get();
        if (null != activity) {
            callbacks.add(started);
            Intent intent = new Intent(activity, ScreenCapturerService.class);
            activity.startService(intent);
        } else {
            started.reject(new ScreenCapturerServiceStartException());
        }
    }

    /**
     * Does nothing when no Activity is registered, so a capture stopped after unregisterActivity
     * leaves the service running.
     */
    public static void stopService() {
        Activity activity = registered_activity.get();
        if (null != activity) {
            Intent intent = new Intent(activity, ScreenCapturerService.class);
            activity.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.createNotificationChannel(this, getString(R.string.screenshare_session_channel_name_channel_id), getString(R.string.screenshare_session_channel_name), getString(R.string.screenshare_session_channel_name_description), Color.RED);
        start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void start() {
        PendingIntent pendingIntent = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.screenshare_session_channel_name_channel_id))
                .setSmallIcon(R.drawable.ic_stat_screenshare)
                .setContentTitle(getString(R.string.screenshare_session_started))
                .setContentText(getString(R.string.screenshare_session_content));

        if (null != pendingIntent) builder.setContentIntent(pendingIntent);

        // workaround if permission was removed before starting the service
        // this is a crash that can be captured
        try {
            // API 29 is the first level with the three-argument startForeground that takes a
            // service type. Older levels use the two-argument form.
            int mediaProjectionSdk = 29; /*Build.VERSION_CODES.Q*/
            //noinspection ConstantConditions limit lint against multiple SDKs
            if (mediaProjectionSdk <= Build.VERSION.SDK_INT) {
                int mediaProjection = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                startForeground(ScreenCapturerService.NOTIFICATION_ID, builder.build(), mediaProjection);
            } else {
                startForeground(ScreenCapturerService.NOTIFICATION_ID, builder.build());
            }
        } catch (SecurityException security) {
            logger.d("start screenshare impossible, the permission to create the foreground notification was not set");
            reject();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drains the list from the front, resolving each waiting solver with true.
        // ScreenCapturerForegroundAndroid only begins capturing once its solver resolves.
        while (0 < callbacks.size()) {
            callbacks.get(0).resolve(true);
            callbacks.remove(0);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A solver still queued when the service dies, for example one added after onStartCommand
        // ran, is rejected rather than left pending.
        reject();
    }

    private void reject() {
        while (0 < callbacks.size()) {
            Promise.reject(callbacks.get(0), new IllegalStateException("ScreenshareService stopped right after started"));
            callbacks.remove(0);
        }
    }
}
