/*
 * Pairs a carrier list and a Wi-Fi state into one network record; the constructor accepts null for
 * either.
 */
package com.calvofen.sdk.services.telemetry.network;

import androidx.annotation.Nullable;

import com.calvofen.sdk.services.telemetry.network.wifi.Wifi;

import java.util.List;

public class NetworkStats {
    public List<CarrierInfo> carriers;
    public Wifi wifi;

    public NetworkStats(@Nullable List<CarrierInfo> carriers, @Nullable Wifi wifi) {
        this.carriers = carriers;
        this.wifi = wifi;
    }
}
