/*
 * Reduces a WifiInfo to a connected flag that is true only when the info is non-null and its SSID
 * is non-empty.
 */
package com.calvofen.sdk.services.telemetry.network.wifi;

import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calvofen.sdk.utils.Opt;

public class Wifi {

    public boolean connected;

    public Wifi(@Nullable WifiInfo wifiInfo) {
        connected = Opt.of(wifiInfo).then(it -> !TextUtils.isEmpty(it.getSSID())).or(false);
    }
}
