/*
 * Base for ContentProviders that the host app declares in its manifest; Android instantiates these
 * when the app process starts, which gives the SDK an early Context. attachInfo checks the
 * declared authority, runs the subclass's init hook, and only then hands off to the platform.
 * Subclasses supply the component name, the forbidden default prefix and init. The data methods do
 * nothing: query, getType and insert return null, and update and delete report zero rows.
 * initUserAgentInfo is a helper that subclasses can call from init to register the app's package,
 * version name and version code.
 */
package com.calvofen.sdk.manifests;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.authent.user_agent.UserAgentHelper;

/**
 * ContentProvider that forces the host application to use a right authority
 */
public abstract class AbstractManifestComponentProvider extends ContentProvider {

    /**
     * Called from attachInfo after the authority check and before super.attachInfo. The platform
     * info is therefore not yet attached to this provider when init runs.
     */
    protected abstract void init(
            @NonNull Context context,
            @Nullable ProviderInfo info
    );

    protected abstract String getComponentName();

    protected abstract String getDefaultAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Being final, this method cannot be overridden, so every subclass goes through the check. It
     * throws NullPointerException for null info and IllegalStateException for a library-prefixed
     * authority, both before init runs.
     */
    @Override
    public final void attachInfo(@NonNull Context context, @Nullable ProviderInfo info) {
        String calvofenSdkProviderClass = this.getClass().getName();
        if (info == null) {
            throw new NullPointerException(getComponentName() + " ProviderInfo cannot be null.");
        }

        // A null authority is turned into a string so the prefix test does not itself throw.
        String authority = info.authority != null ? info.authority : "";
        // Rejects an authority that still carries the library prefix, for example
        // "com.calvofen.sdk.manifests.CalvofenSdkProvider". Authorities must be unique across
        // installed apps, so the manifest must build it from the app's own id.
        if (authority.startsWith(getDefaultAuthority())) {
            // The message uses the runtime class name from getClass(), so the suggested manifest
            // entry names the concrete subclass.
            throw new IllegalStateException("Incorrect authority " +
                    "provider. Please set into your AndroidManifest the following provider :\n" +
                    "    <application>\n" +
                    "        <provider\n" +
                    "            android:authorities=\"${applicationId}." + getComponentName() +
                    "\"\n" +
                    "            android:name=\"" + calvofenSdkProviderClass + "\"" +
                    "            android:enabled=\"true\"\n" +
                    "            android:exported=\"false\" />\n" +
                    "    </application>");
        }

        init(context, info);

        super.attachInfo(context, info);
    }

    /**
     * Registers with UserAgentHelper only when info carries an ApplicationInfo. If the package
     * lookup throws, the stack trace is printed and the app is still registered, with an empty
     * version name and version code 0.
     */
    protected void initUserAgentInfo(@NonNull Context context, @Nullable ProviderInfo info) {
        ApplicationInfo applicationInfo = (null != info ? info.applicationInfo : null);
        if (null != applicationInfo) {
            String versionName = "";
            long versionCode = 0;
            try {
                PackageInfo packageInfo;
                // The PackageInfoFlags overload exists from TIRAMISU onward; older releases use
                // the int-flags variant.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } else {
                    packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
                }

                // getLongVersionCode exists from API level P; before that, the int versionCode
                // field is widened to long.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            UserAgentHelper.registerApplicationInformation(applicationInfo.packageName,
                    versionName, versionCode);
        }
    }

    /**
     * No data is exposed. These overrides ignore their arguments and return null or 0.
     */
    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder
    ) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) {
        return 0;
    }
}
