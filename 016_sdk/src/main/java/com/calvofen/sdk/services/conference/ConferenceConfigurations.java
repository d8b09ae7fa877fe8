package com.calvofen.sdk.services.conference;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

/**
 * Public mutable settings with no validation. Defaults: every flag is false, the telecom prefix is
 * null and the waiting timeout is -1.
 */
@Annotate
public class ConferenceConfigurations {
    /**
     * The time to wait for a new participant in telecom conferences (in ms). <b>-1</b> is the
     * default one
     */
    public long TelecomWaitingForParticipantTimeout = -1;

    /**
     * By default, does the sdk start the audio on the speaker ?
     */
    public boolean isDefaultOnSpeaker = false;

    /**
     * By default, does the sdk start the video asap rather than when requiered ?
     */
    public boolean isDefaultVideo = false;

    /**
     * By default, does the sdk start muted ?
     */
    public boolean isDefaultMute = false;

    /**
     * Automatically appends the prefix to the outgoing external ID
     */
    public String automaticTelecomModePrefix = null;

    /**
     * By default, does the sdk use the telecom mode ?
     */
    public boolean telecomMode = false;

    /**
     * is the ice restart enabled ?
     */
    @NoDocumentation
    public boolean isICERestartEnabled;

}
