/*
 * Keeps one static registry of media player providers and, for a URL, returns the first registered
 * provider whose isUrlCompatible accepts it. Lookup scans in insertion order, so a provider
 * registered earlier wins over a later one that also accepts the same URL.
 */
package com.calvofen.sdk.core.services.videopresentation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.utils.Annotate;

import java.util.concurrent.CopyOnWriteArrayList;

@Annotate
public class MediaPlayerProviderComponentHolder {

    private MediaPlayerProviderComponentHolder() {
        //static holder, not instantiable
    }

    /**
     * The copy-on-write list lets lookups iterate while other threads register; duplicates are not
     * filtered out.
     */
    private static final CopyOnWriteArrayList<AbstractMediaPlayerProvider> MEDIA_PLAYER_PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(@NonNull AbstractMediaPlayerProvider mediaPlayerProvider) {
        MEDIA_PLAYER_PROVIDERS.add(mediaPlayerProvider);
    }

    @Nullable
    public static AbstractMediaPlayerProvider getCompatibleMediaPlayerProvider(@NonNull String url) {
        for(AbstractMediaPlayerProvider mediaPlayerProvider : MEDIA_PLAYER_PROVIDERS) {
            if(mediaPlayerProvider.isUrlCompatible(url)) {
                return mediaPlayerProvider;
            }
        }

        // Reached when nothing is registered or no provider accepts the URL.
        return null;
    }
}
