/*
 * Lists carrier details for each active SIM subscription, or falls back to a single entry built
 * from the inherited telephony manager.
 */
package com.calvofen.sdk.services.telemetry.network.carriers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionManager;

import com.calvofen.sdk.services.telemetry.network.CarrierInfo;
import com.calvofen.sdk.services.telemetry.network.CarrierProvider;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RequiresApi(api = 22)
public class CarrierProvider16 extends CarrierProvider {

    private final Context application;

    @Nullable
    private SubscriptionManager subscriptionManager;

    @RequiresApi(api = 22)
    public CarrierProvider16(@NonNull Context application) {
        super(application);
        this.application = application;
        // The field may hold null. Every read goes through Opt, so a null manager counts as zero
        // subscriptions.
        subscriptionManager = (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    @Override
    public List<CarrierInfo> carriers() {
        // The per-subscription path needs READ_PHONE_STATE and more than one active subscription.
        // With one subscription, none, or no permission, the else branch reports the SIM operator
        // instead: two SIMs give two entries, and one SIM gives one.
        if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && Opt.of(subscriptionManager).then(SubscriptionManager::getActiveSubscriptionInfoList).then(List::size).or(0) > 1) {
            // The subscription list is read again here, and a null result maps to an empty list.
            return com.calvofen.sdk.utils.Map.map(Opt.of(subscriptionManager).then(sm -> sm.getActiveSubscriptionInfoList()).or(new ArrayList<>()),
                    info -> new CarrierInfo(info.getCarrierName(), info.getCountryIso(), info.getDisplayName()));
        } else
            return Collections.singletonList(new CarrierInfo(telephoneManager.getSimOperator(), telephoneManager.getSimCountryIso(), telephoneManager.getSimOperatorName()));
    }
}
