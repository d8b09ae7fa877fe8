/*
 * Carries a conference together with its media state as a plain event object; the two-argument
 * constructor sets both public fields, while the no-argument one leaves them null until they are
 * assigned directly.
 */
package com.calvofen.sdk.events.v2;

import android.support.annotation.NonNull;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.push.utils.Annotate;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.NoDocumentation;

@Annotate
public class AudioStateEvent
{
    @NoDocumentation
    public AudioStateEvent()
    {
    }

    @NoDocumentation
    public AudioStateEvent( @NonNull Conference conference, @NonNull MediaState state )
    {
        this.conference = conference;
        this.mediaState = state;
    }

    @NoDocumentation
    @NonNull
    public Conference conference;

    @NonNull
    public MediaState mediaState;
}
