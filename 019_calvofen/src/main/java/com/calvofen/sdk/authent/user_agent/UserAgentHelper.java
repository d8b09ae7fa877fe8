/*
 * Builds a User-Agent string from the SDK version name, the device model and codename, the Android
 * API level and, once registered, the host application's identity. It then writes that string onto
 * an OkHttp request builder as its only User-Agent header.
 */
package com.calvofen.sdk.authent.user_agent;

import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.Request;

public final class UserAgentHelper {
    private final static String HEADER_USER_AGENT = "User-Agent";

    /**
     * The host application, as the SDK provider registers it: package/versionName(versionCode).
     */
    @Nullable
    private static String applicationInformation = null;

    private UserAgentHelper(){}

    /**
     * Every User-Agent set afterwards ends with the host application's package and version.
     */
    public static void registerApplicationInformation(@NonNull String packageName, @NonNull String versionName, long versionCode) {
        // With package "a.b", versionName "3.2" and versionCode 41 this stores "a.b/3.2(41)".
        applicationInformation = packageName + "/" + versionName + "(" + versionCode + ")";
    }

    public static Request.Builder setUserAgent(@NonNull Request.Builder builder, @NonNull String versionName) {
        try {
            String device =  android.os.Build.MODEL + "/" + Build.DEVICE;
            // Spaces become underscores, so model "Model X" on device "dev" gives "Model_X/dev"
            // inside the parentheses.
            device = device.replaceAll(" ", "_");

            String sdkVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
            String user_agent = "Calvofen/" + versionName + " (" + device + ") Android " + sdkVersion;
            if (null != applicationInformation) user_agent += " " + applicationInformation;

            // Removing before adding leaves exactly one User-Agent header and replaces any value
            // the request already carried.
            builder.removeHeader(HEADER_USER_AGENT)
                    .addHeader(HEADER_USER_AGENT, user_agent);
        } catch (Exception ex) {
            // Failures are only printed, and the builder is still returned so the request goes
            // ahead.
            ex.printStackTrace();
        }

        return builder;
    }
}
