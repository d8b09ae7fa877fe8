/*
 * Success event naming the user whose screen stream was removed.
 */
package com.calvofen.sdk.events.sdk;

import android.support.annotation.NonNull;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class ScreenStreamRemovedEvent extends SuccessEvent {

    /**
     * Public and not final, so holders of the event can reassign it after construction.
     */
    @NonNull
    public String userId;

    public ScreenStreamRemovedEvent(@NonNull String userId) {
        this.userId = userId;
    }
}
