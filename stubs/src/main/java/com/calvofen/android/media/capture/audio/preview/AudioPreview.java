// Stand-in for the maker's AudioPreview, which lets a user hear the capture settings before a conference. It is
// bound to the session's access token; no audio is recorded.
package com.calvofen.android.media.capture.audio.preview;

import android.content.Context;

public class AudioPreview {
    private final String accessToken;
    private final Context context;

    public AudioPreview(String accessToken, Context context) {
        this.accessToken = accessToken;
        this.context = context;
    }
}
