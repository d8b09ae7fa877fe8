package com.calvofen.sdk.authent.user_agent;

import android.os.Build;
import androidx.annotation.NonNull;

import okhttp3.Request;

public final class UserAgentHelper {
    private final static String HEADER_USER_AGENT = "User-Agent";

    private UserAgentHelper(){}

    public static Request.Builder setUserAgent(@NonNull Request.Builder builder, @NonNull String versionName) {
        try {
            String device =  android.os.Build.MODEL + "/" + Build.DEVICE;
            // Spaces become underscores, so "Pixel 4/flame" yields "Pixel_4/flame".
            device = device.replaceAll(" ", "_");

            String sdkVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
            String user_agent = "Calvofen/" + versionName + " (" + device + ") Android " + sdkVersion;

            // Removing first leaves exactly one User-Agent header, replacing any set earlier.
            builder.removeHeader(HEADER_USER_AGENT)
                    .addHeader(HEADER_USER_AGENT, user_agent);
        } catch (Exception ex) {
            // On failure the builder comes back without the header.
            ex.printStackTrace();
        }

        return builder;
    }
}
