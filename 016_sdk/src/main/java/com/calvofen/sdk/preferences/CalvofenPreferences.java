/*
 * Static store for SDK settings and user data, kept in one shared IPreferencesProvider. init()
 * must run first: it records the environment holder, installs a caching wrapper over the private
 * SharedPreferences file "main", and stores a random UUID as the device id if none exists yet.
 * Most getters return null or false without a provider, and the private save helpers do nothing.
 * deviceIdentifier() and getLoginCookie() read the provider with no check, so they need a provider
 * to be set. onLogout() blanks the credentials and external user fields, after which
 * getSavedUserInfo() returns null.
 */
package com.calvofen.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import java.util.UUID;

public class CalvofenPreferences {

    private static final String TAG = CalvofenPreferences.class.getSimpleName();
    private static IPreferencesProvider preferences;

    private static AbstractCalvofenEnvironmentHolder CalvofenEnvironmentHolder;

    private static final String ACCOUNT_TYPE = "acct_type";

    private static final String ID = "id";

    private static final String DEVICE_ID = "device_id";

    private static final String UPLOAD_TOKEN = "upload_token";

    private static final String LOGIN = "login";

    private static final String COOKIE = "cookie";

    private static final String PASSWORD = "password";

    private static final String APP_VERSION = "app_version";

    private static final String DEFAULT_VIDEO_ON = "default_video_on";

    private static final String DEFAULT_BUILT_IN_SPEAKER_ON = DEFAULT_VIDEO_ON;

    private static final String MANIFEST_URL = "manifest_url";

    private static final String SDK_EXTERNAL_ID = "SDK_INTERNAL_ID";
    private static final String SDK_EXTERNAL_NAME = "SDK_EXTERNAL_NAME";
    private static final String SDK_EXTERNAL_AVATARURL = "SDK_EXTERNAL_AVATARURL";



    private CalvofenPreferences() {
    }

    /**
     * Initialise Calvofen Preferences
     *
     * @param context app context to be used
     * @param holder environment holder
     */
    public static void init(@NonNull Context context, AbstractCalvofenEnvironmentHolder holder) {

        CalvofenEnvironmentHolder = holder;

        // MODE_PRIVATE keeps the "main" preferences file readable only by this app.
        SharedPreferences mSharedPreferences =
                context.getSharedPreferences("main", Context.MODE_PRIVATE);


        // get access to the wrapper
        CalvofenPreferences.setCustomPreferencesProvider(context, new SharedPreferencesCacheWrapper(mSharedPreferences));

        // check if a device id already exists
        if (null == deviceIdentifier()) {
            // A new UUID is written only when none is stored, so later init calls keep the same
            // device id. The check works here because the provider was installed on the line
            // above.
            CalvofenPreferences.save(DEVICE_ID, UUID.randomUUID().toString());
        }

    }

    /**
     * Each call writes the app version code into the new provider. The version code stays 0 if the
     * package lookup fails.
     */
    public static void setCustomPreferencesProvider(@NonNull Context context, @NonNull IPreferencesProvider customProvider) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error accessing application version number", e);
        }

        // The provider is assigned before the version write, so the version code lands in the new
        // provider. Values cached in the previous provider are not carried over.
        preferences = customProvider;

        preferences.edit()
                .putInt(APP_VERSION, versionCode)
                .apply();
    }

    /**
     * @return the last saved Id
     */
    @Deprecated
    @Nullable
    public static String id() {
        // The contains check only filters absent keys. After onLogout() the key holds "", so id()
        // returns "" rather than null.
        if (preferences != null && preferences.contains(ID)) {
            return preferences.getString(ID, null);
        }
        return null;
    }

    /**
     * @return the default video state
     */
    public static boolean isDefaultVideoOn() {
        // Returns false both before init and when nothing was ever stored.
        return preferences != null && preferences.getBoolean(DEFAULT_VIDEO_ON, false);
    }

    /**
     * @return the default built in speaker state
     */
    public static boolean isDefaultBuiltinSpeakerOn() {
        return preferences != null && preferences.getBoolean(DEFAULT_BUILT_IN_SPEAKER_ON, false);
    }

    public static void setDefaultVideoOn(boolean defaultVideoOn) {
        CalvofenPreferences.save(DEFAULT_VIDEO_ON, defaultVideoOn);
    }

    public static void setDefaultBuiltInSpeakerOn(boolean defaultBuiltInSpeakerOn) {
        CalvofenPreferences.save(DEFAULT_VIDEO_ON, defaultBuiltInSpeakerOn);
    }

    /**
     * set the given id as last saved Id
     *
     * @param id the id to save
     */
    public static void setId(String id) {
        // Calls made before a provider is installed are dropped silently.
        if (preferences != null) {
            preferences.edit().putString(ID, id).apply();
        }
    }


    /**
     * Requires a provider. Unlike most getters here, it throws NullPointerException if called
     * before init or setCustomPreferencesProvider.
     */
    public static String deviceIdentifier() {
        return preferences.getString(DEVICE_ID, null);
    }

    /**
     * Removes all user informations
     */
    public static void onLogout() {
        Log.d(TAG, "onLogout");
        if (preferences != null) {
            IPreferencesProvider.Editor _editor = preferences.edit();

            // Credentials and the id become empty strings, but the three external user fields
            // become null. That makes getSavedUserInfo() return null afterwards, while
            // getLoginCookie() returns "".
            _editor.putString(LOGIN, "")
                    .putString(PASSWORD, "")
                    .putString(UPLOAD_TOKEN, "")
                    .putString(COOKIE, "")
                    .putString(ID, "")
                    .putString(SDK_EXTERNAL_NAME, null)
                    .putString(SDK_EXTERNAL_ID, null)
                    .putString(SDK_EXTERNAL_AVATARURL, null)
                    .apply();
        }
    }

    public static String getLoginCookie() {
        // Needs a provider as well, and returns null when no cookie was ever saved.
        return preferences.getString(COOKIE, null);
    }

    public static void saveLoginCookie(String cookie) {
        save(COOKIE, cookie);
    }

    /**
     * This will return the user info that has been set with setExternalUserInfo if valid
     *
     * @return a user information with its external id set or null otherwise
     * @see CalvofenPreferences#setExternalUserInfo(ParticipantInfo)
     **/
    @Nullable
    public static ParticipantInfo getSavedUserInfo() {
        String externalId = getSdkExternalId();
        String externalAvatar = getSdkExternalAvatarurl();
        String externalName = getSdkExternalName();

        // Only the external id decides validity. With an id stored but no name or avatar, the
        // result is a ParticipantInfo whose name and avatar are null.
        if (null != externalId) {
            return new ParticipantInfo(externalName, externalId, externalAvatar);
        }
        return null;
    }

    public static String getSdkExternalId() {
        if (null != preferences) {
            return preferences.getString(SDK_EXTERNAL_ID, null);
        }

        return null;
    }

    public static String getSdkExternalName() {
        if (null != preferences) {
            return preferences.getString(SDK_EXTERNAL_NAME, null);
        }

        return null;
    }

    public static String getSdkExternalAvatarurl() {
        if (null != preferences) {
            return preferences.getString(SDK_EXTERNAL_AVATARURL, null);
        }

        return null;
    }

    public static void setExternalName(String externalName) {
        save(SDK_EXTERNAL_NAME, externalName);
    }

    public static void setExternalId(String externalId) {
        save(SDK_EXTERNAL_ID, externalId);
    }

    public static void setExternalAvatarUrl(String externalAvatarUrl) {
        save(SDK_EXTERNAL_AVATARURL, externalAvatarUrl);
    }

    /**
     * This is used internally to save the user information provided by the SDK user
     *
     * @param user the user information containing an external id
     */
    public static void setExternalUserInfo(@Nullable ParticipantInfo user) {
        // A null user leaves the stored values as they are. Otherwise all three fields are
        // written, and any null field in the user overwrites its stored value with null.
        if (null == user) return;


        setExternalId(user.getExternalId());
        setExternalAvatarUrl(user.getAvatarUrl());
        setExternalName(user.getName());
    }

    /**
     * Each save opens its own editor and applies it at once. Without a provider it does nothing.
     */
    private static void save(@NonNull String key, @Nullable String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    private static void save(@NonNull String key, boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }
}
