package com.calvofen.sdk.services.conference.information;

public abstract class ConferenceProxy {

    /**
     * clean all the conference related informations
     */
    protected abstract void clean();

    /**
     * Delegates to clean(); subclasses decide what is cleared.
     */
    protected void cleanConference() {this.clean();}
}
