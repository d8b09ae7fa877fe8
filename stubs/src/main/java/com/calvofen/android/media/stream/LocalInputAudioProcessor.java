// Stand-in for the maker's hook that may change the captured microphone samples in place before they are sent.
package com.calvofen.android.media.stream;

public interface LocalInputAudioProcessor {
    void process(short[] samples, int sampleRate, int channels);
}
