/*
 * Writes a User-Agent header built from the app version, the device model and codename, and the
 * Android SDK level onto an OkHttp request builder, and returns that same builder so calls can
 * chain.
 */
package com.calvofen.authent.user_agent;

import android.os.Build;
import android.support.annotation.NonNull;

import okhttp3.Request;

public final class UserAgentHelper {

    private static final String HEADER_USER_AGENT = "User-Agent";

    private UserAgentHelper() {
    }

    public static Request.Builder setUserAgent(@NonNull Request.Builder builder, @NonNull String version_name) {
        try {
            String device_info_user_agent = Build.MODEL + "/" + Build.DEVICE;
            // Spaces become underscores so the device part stays one token; a model "Pixel 5"
            // gives "Pixel_5/…".
            device_info_user_agent = device_info_user_agent.replaceAll(" ", "_");

            String android_os_version = Integer.toString(Build.VERSION.SDK_INT);

            // Removing first keeps exactly one User-Agent header instead of appending beside an
            // existing one.
            builder
                    .removeHeader(HEADER_USER_AGENT)
                    .addHeader(HEADER_USER_AGENT,
                               "Calvofen/" + version_name + " (" + device_info_user_agent + ") Android " + android_os_version
                              );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }
}
