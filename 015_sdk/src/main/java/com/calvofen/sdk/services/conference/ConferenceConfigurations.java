/*
 * Plain mutable holder of public conference settings, with defaults of off, null and -1 set
 * directly on its fields.
 */
package com.calvofen.sdk.services.conference;

public class ConferenceConfigurations {

    public long TelecomWaitingForParticipantTimeout = -1;
    public boolean isDefaultVideo = false;
    public boolean isDefaultMute = false;
    public String automaticTelecomModePrefix = null;
    public boolean telecomMode = false;
    public boolean isICERestartEnabled;
}
