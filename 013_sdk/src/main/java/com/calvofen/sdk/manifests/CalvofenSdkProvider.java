/*
 * Runs as a manifest-declared component whose init hook gives the application context to
 * CalvofenSDK. It then registers the host app's package name, version name and version code with
 * UserAgentHelper. onCreate does no work and only reports success.
 */
package com.calvofen.sdk.manifests;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;

@SuppressWarnings("WeakerAccess")
public final class CalvofenSdkProvider extends AbstractManifestComponentProvider 
{
        @Override
        protected String getComponentName()
        {
                return "CalvofenSdkProvider";
        }
                
        @Override
        protected String getDefaultAuthority()
        {
                return "com.calvofen.sdk.manifests.";
        }
        
        @Override
    public boolean onCreate() 
	{
		return true;
    }
	
	@Override
	protected void init(@NonNull final Context context, @Nullable ProviderInfo info)
	{
		// The SDK context is set before any package lookup, so it is in place even when info is
		// null and no registration happens.
		CalvofenSDK.setApplication(context);
        ApplicationInfo app = null != info ? info.applicationInfo : null;
        if (null != app) {
            String versionName = "";
            long versionCode = 0;
            try {
                PackageInfo packageInfo = null;
                // Android 13 (TIRAMISU) added the PackageInfoFlags overload, and earlier releases
                // accept only the int flags form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
                }

                // getLongVersionCode exists from API 28 (P), and earlier releases expose only the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }

                versionName = packageInfo.versionName;
            } catch (Exception e) {
                // Any value not yet read when a failure occurs keeps its default ("" or 0), and
                // registration still goes ahead with those defaults.
                e.printStackTrace();
            }

            UserAgentHelper.registerApplicationInformation(app.packageName, versionName, versionCode);
        }
    }
}
