/*
 * Empty event type; a receiver learns only that one was posted.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class AudioRouteChangeEvent {

}
