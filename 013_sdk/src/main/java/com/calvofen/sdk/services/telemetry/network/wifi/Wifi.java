/*
 * Reduces WifiInfo to a connected flag: true only when the info is non-null and its SSID is
 * non-empty; a null info yields false.
 */
package com.calvofen.sdk.services.telemetry.network.wifi;

import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.calvofen.sdk.utils.Opt;

public class Wifi {
    public boolean connected;

    public Wifi(@Nullable WifiInfo wifiInfo) {
        this.connected = Opt.of(wifiInfo).then((value) -> !TextUtils.isEmpty(value.getSSID())).or(false);
    }
}
