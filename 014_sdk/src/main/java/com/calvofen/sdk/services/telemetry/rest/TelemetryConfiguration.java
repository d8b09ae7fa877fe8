/*
 * Holds the telemetry settings read by Jackson, with one nested object per area and a lifetime
 * after which the configuration counts as stale. The accessors fall back to the same defaults as
 * the field initializers when the webrtc section is absent, and needRefresh measures the age
 * against the construction time.
 */
package com.calvofen.sdk.services.telemetry.rest;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TelemetryConfiguration {

    public class WebRtc {
        @Override
        public String toString() {
            return "WebRtc{" +
                    "enabled=" + enabled +
                    ", samplingFreqSec=" + samplingFreqSec +
                    ", batch=" + batch +
                    '}';
        }

        public boolean enabled = true;
        public int samplingFreqSec = 10;
        public int batch = 3;
    }


    public class Dvc {

        @Override
        public String toString() {
            return "Dvc{" +
                    "enabled=" + enabled +
                    '}';
        }

        public boolean enabled = true;
        public @Nullable String logLevel = "info";
    }

    public class Device {
        @Override
        public String toString() {
            return "Device{" +
                    "enabled=" + enabled +
                    '}';
        }

        public boolean enabled = true;
    }

    public class Events {

        @Override
        public String toString() {
            return "Events{" +
                    "enabled=" + enabled +
                    '}';
        }

        public boolean enabled = true;
        public @Nullable Long flushSec = 10L;

        /**
         * Falls back to 10 seconds when flushSec was set to null.
         */
        public long getIntervalBetweenBatches() {
            return null != flushSec ? flushSec : 10L;
        }
    }

    /**
     * Lifetime in seconds; needRefresh multiplies it by 1000.
     */
    public long ttl = 3600;
    public TelemetryConfiguration.WebRtc webrtc;
    public TelemetryConfiguration.Dvc dvc;
    public TelemetryConfiguration.Device device;
    public TelemetryConfiguration.Events events;
    /**
     * Set at construction from the wall clock; both constructors overwrite the 0 initializer.
     */
    private long _timestamp = 0L;

    public TelemetryConfiguration() {
        _timestamp = System.currentTimeMillis();
    }

    public TelemetryConfiguration(long ttl) {
        this.ttl = ttl;
        _timestamp = System.currentTimeMillis();
    }

    /**
     * With ttl 3600 this turns true once more than 3,600,000 ms have passed since construction;
     * exactly 3,600,000 ms still returns false.
     */
    public boolean needRefresh() {
        long diff = System.currentTimeMillis() - _timestamp;
        return diff > ttl * 1000;
    }

    public boolean webrtcEnabled() {
        // A zero sampling frequency or batch size turns WebRTC telemetry off even when enabled is
        // true; with no webrtc section both fall back to 10 and 3, and enabled falls back to
        // false.
        if (0 == samplingFreqSec() || 0 == batch()) return false;

        return Opt.of(webrtc).then(given -> given.enabled).or(false);
    }

    public int samplingFreqSec() {
        return Opt.of(webrtc).then(given -> given.samplingFreqSec).or(10);
    }

    public int batch() {
        return Opt.of(webrtc).then(given -> given.batch).or(3);
    }

    @Override
    public String toString() {
        return "TelemetryConfiguration{" +
                "ttl=" + ttl +
                ", webrtc=" + webrtc +
                ", dvc=" + dvc +
                ", device=" + device +
                ", _timestamp=" + _timestamp +
                '}';
    }
}
