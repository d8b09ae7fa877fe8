package com.calvofen.sdk.services.conference;

/**
 * Defaults: video off, unmuted, speaker on, telecom mode off; every field is public and mutable.
 */
public class ConferenceConfigurations {
    public String automaticTelecomModePrefix = null;
    /**
     * A bool to indicate if the user will join the conference with video or not
     */
    public boolean isDefaultVideo = false;
    /**
     * A bool to indicate the default mute settings for the conference
     */
    public boolean isDefaultMute = false;
    /**
     * Should the conference start on the speaker ?
     */
    public boolean isDefaultOnSpeaker = true;
    /**
     * A bool to enable the telecom mode
     */
    public boolean telecomMode = false;
    /**
     * Time the conference waits for a new participant when the telecomMode is set
     *
     * @see ConferenceConfigurations#telecomMode
     */
    public long TelecomWaitingForParticipantTimeout = -1L;

    /**
     * Not initialised, so ICE restart stays false unless set.
     */
    public boolean isICERestartEnabled;
}
