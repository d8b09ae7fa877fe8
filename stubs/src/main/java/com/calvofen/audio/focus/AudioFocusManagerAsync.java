// Stand-in for the maker's audio focus manager: asks the platform for the voice call audio focus and, when
// enableSetMode is on, switches the audio mode to communication while holding it.
package com.calvofen.audio.focus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class AudioFocusManagerAsync {
    public static boolean enableSetMode = true;

    private final AudioManager audioManager;
    private AudioFocusRequest request;

    public AudioFocusManagerAsync(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized boolean requestAudioFocus() {
        if (null == request) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
        }
        boolean granted = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(request);
        if (granted && enableSetMode) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        return granted;
    }

    public synchronized void abandonAudioFocus() {
        if (null == request) return;
        audioManager.abandonAudioFocusRequest(request);
        request = null;
        if (enableSetMode) audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
