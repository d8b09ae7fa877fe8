/*
 * Lists the kinds of request a server error can be tagged with, covering conference setup, media
 * toggles, messaging, recording, subscriptions and signalling. UNDEFINED comes first, at ordinal
 * 0.
 */
package com.calvofen.sdk.models.v2;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public enum ServerErrorOrigin {
    UNDEFINED,

    CREATE,
    JOIN,

    START_VIDEO,
    STOP_VIDEO,

    START_SCREENSHARE,
    STOP_SCREENSHARE,

    SEND,
    DECLINE,
    CONFERENCE_HISTORY,
    CONFERENCE_STATUS,

    INVITE,

    START_RECORDING,
    STOP_RECORDING,

    START_AUDIO,
    STOP_AUDIO,
    LEAVE,
    KICK,
    SUBSCRIBE,
    UNSUBSCRIBE,
    VIDEO_FORWARDING,
    UPDATE_PERMISSIONS,
    SPATIALISATION_UPDATE,
    SIMULCAST,
    RTS_SUBSCRIBE,
    REPORT_MEDIA,
    CANDIDATES,
    TELEMETRY
}
