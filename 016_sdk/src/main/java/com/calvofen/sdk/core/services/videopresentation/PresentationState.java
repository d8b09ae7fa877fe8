/*
 * States of a video presentation, from start through stop.
 */
package com.calvofen.sdk.core.services.videopresentation;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public enum PresentationState {
    STARTED, PLAY, PAUSED, SEEK, STOP
}
