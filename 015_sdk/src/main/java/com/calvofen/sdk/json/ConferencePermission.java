package com.calvofen.sdk.json;

/**
 * What a conference access token allows its holder to do; the backend sends the constant names.
 */
public enum ConferencePermission {
    INVITE,
    KICK,
    UPDATE_PERMISSIONS,
    JOIN,
    SEND_AUDIO,
    SEND_VIDEO,
    SHARE_SCREEN,
    SHARE_VIDEO,
    SHARE_FILE,
    SEND_MESSAGE,
    RECORD,
    STREAM
}
