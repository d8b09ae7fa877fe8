// Stand-in for the maker's MediaEngineNativeWrapper, the entry to the engine's native libraries. The stand-in has
// no native code: nothing is loaded, and the versions it reports are its own.
package com.calvofen.android.media;

import android.content.Context;

import com.calvofen.android.media.errors.MediaEngineException;

public class MediaEngineNativeWrapper {
    private static final String SDP_VERSION = "2";
    private static final String VERSION = "0.0.0-standin";

    private final Context context;

    public MediaEngineNativeWrapper(Context context) {
        this.context = context;
    }

    public void checkLoadedNativeLibraries() throws MediaEngineException {
        if (null == context) throw new MediaEngineException("No context to load the media libraries from");
    }

    public String getSDPVersion() {
        return SDP_VERSION;
    }

    public String getCacVersion() {
        return VERSION;
    }

    public String getCacDatabaseVersion() {
        return VERSION;
    }
}
