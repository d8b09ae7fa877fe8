/*
 * Wraps a Context and fetches the device's default proximity sensor from the system sensor service
 * when the object is constructed.
 */
package com.calvofen.android.media.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

public class ProximitySensor {

    private Sensor mProximity;
    private Context mContext;
    private SensorManager mSensorManager;

    private ProximitySensor() {
        //hide this ctor
    }

    public ProximitySensor(@NonNull Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // A null manager leaves mProximity null, and getDefaultSensor also returns null on devices
        // without a proximity sensor.
        if (null != mSensorManager) mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void acquire() {

    }
}
