/*
 * Lists carrier details: one entry per active subscription when the phone-state permission is
 * granted and more than one subscription is active, otherwise a single entry read from the
 * TelephonyManager.
 */
package com.calvofen.sdk.services.telemetry.network.carriers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.calvofen.sdk.services.telemetry.network.CarrierInfo;
import com.calvofen.sdk.services.telemetry.network.CarrierProvider;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class CarrierProvider16 extends CarrierProvider {
    /**
     * Nullable because the system service lookup may give null; each use wraps it in Opt.
     */
    @Nullable
    private SubscriptionManager subscriptionManager;
    /**
     * Kept for the permission check made on every carriers() call.
     */
    private final Context application;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public CarrierProvider16(@NonNull Context context) {
        super(context);
        this.application = context;
        subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /**
     * The fallback entry holds SIM operator code, SIM country ISO and SIM operator name, in the
     * same argument order as the subscription path.
     */
    @Override
    public List<CarrierInfo> carriers() {
        // The && short-circuits, so the subscription list is read only with the permission
        // granted; a null manager or null list counts as 0 and, like a single subscription, falls
        // to the fallback.
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE)
                && Opt.of(subscriptionManager).then(SubscriptionManager::getActiveSubscriptionInfoList).then(List::size).or(0) > 1) {
            // The list is fetched again here, with null mapped to an empty list; each subscription
            // gives carrier name, country ISO and display name.
            return Map.map(Opt.of(subscriptionManager).then((value) -> value.getActiveSubscriptionInfoList()).or(new ArrayList<>()), (value) ->
                    new CarrierInfo(value.getCarrierName(), value.getCountryIso(), value.getDisplayName()));
        } else
            return Collections.singletonList(new CarrierInfo(telephoneManager.getSimOperator(), telephoneManager.getSimCountryIso(),
                    telephoneManager.getSimOperatorName()));
    }
}
