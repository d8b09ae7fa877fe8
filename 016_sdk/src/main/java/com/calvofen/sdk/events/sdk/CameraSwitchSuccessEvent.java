/*
 * MediaDeviceService.switchCamera posts this once the switch is done, with whether the new camera
 * faces front.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class CameraSwitchSuccessEvent {
    public boolean isFront;

    public CameraSwitchSuccessEvent(boolean isFront) {
        this.isFront = isFront;
    }
}
