/*
 * Logout success event that passes its message unchanged to SuccessEvent.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.events.SuccessEvent;

public class SdkLogoutSuccessEvent extends SuccessEvent {
    public SdkLogoutSuccessEvent(String message) {
        super(message);
    }
}
