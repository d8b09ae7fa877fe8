/*
 * Carrier provider with no carrier data: carriers() returns null instead of a list, so callers
 * must accept a null list, as the NetworkStats constructor does.
 */
package com.calvofen.sdk.services.telemetry.network.carriers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calvofen.sdk.services.telemetry.network.CarrierInfo;
import com.calvofen.sdk.services.telemetry.network.CarrierProvider;

import java.util.List;

public class CarrierProviderPre16 extends CarrierProvider {
    public CarrierProviderPre16(@NonNull Context context) {
        super(context);
    }

    @Override
    public List<CarrierInfo> carriers() {
        return null;
    }
}
