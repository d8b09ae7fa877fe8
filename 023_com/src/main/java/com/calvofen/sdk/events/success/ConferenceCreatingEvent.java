/*
 * Holds the alias and id of a conference being created in a plain object outside the SuccessEvent
 * hierarchy. Neither value can change once it is constructed.
 */
package com.calvofen.sdk.events.success;

public class ConferenceCreatingEvent {

    private String conferenceAlias;

    private String conferenceId;

    /**
     * This form leaves both the alias and the id null. Only the two-argument constructor sets
     * them.
     */
    public ConferenceCreatingEvent() {
    }

    public ConferenceCreatingEvent(String conferenceAlias, String conferenceId) {
        this();
        this.conferenceAlias = conferenceAlias;
        this.conferenceId = conferenceId;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public String getConferenceId() {
        return conferenceId;
    }
}
