/*
 * Local conference types. ConferenceInformation starts at NONE.
 */
package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public enum LocalConferenceType {
    NONE, CONFERENCE, REPLAY, DEMO
}
