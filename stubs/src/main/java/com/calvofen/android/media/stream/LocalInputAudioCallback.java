// Stand-in for the maker's callback receiving each captured microphone buffer.
package com.calvofen.android.media.stream;

public interface LocalInputAudioCallback {
    void onLocalInputAudio(short[] samples, int sampleRate, int channels);
}
