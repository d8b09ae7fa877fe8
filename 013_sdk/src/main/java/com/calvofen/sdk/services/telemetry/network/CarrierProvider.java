/*
 * Base for carrier lookups: fetches the TelephonyManager from the context at construction and
 * leaves subclasses to build the carrier list.
 */
package com.calvofen.sdk.services.telemetry.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class CarrierProvider {
    @NonNull
    protected TelephonyManager telephoneManager;

    protected CarrierProvider(@NonNull Context context) {
        telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public abstract List<CarrierInfo> carriers();
}
