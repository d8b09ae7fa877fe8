/*
 * Enumerates presentation states; VideoPresentation stores one in its state field.
 */
package com.calvofen.sdk.services.presentation;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public enum  PresentationState
{
    STARTED,
    PLAY,
    PAUSED,
    SEEK,
    STOP,
    CONVERTED,
}
