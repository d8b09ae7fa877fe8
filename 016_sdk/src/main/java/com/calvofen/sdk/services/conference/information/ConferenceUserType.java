/*
 * Kinds of local conference user. ConferenceInformation starts at NORMAL.
 */
package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public enum ConferenceUserType {
    NORMAL, //default
    LISTENER,
    BROADCASTER
}
