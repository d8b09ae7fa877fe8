// Part of the stand-in for the maker's media engine: the microphone capture of the local audio track. It reads
// the platform AudioRecord in 20 ms frames, hands each frame to the environment's hooks and measures the track's
// level; without a usable AudioRecord nothing is captured and the level stays 0.
package com.calvofen.android.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calvofen.android.media.stream.AudioTrack;

final class LocalAudioCapture implements Runnable {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_MS = 20;
    private static final int FRAME = SAMPLE_RATE * FRAME_MS / 1000;

    private final MediaEngineEnvironment environment;
    private final AudioTrack track;
    private final MediaEngine engine;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean running;

    LocalAudioCapture(MediaEngineEnvironment environment, AudioTrack track, MediaEngine engine) {
        this.environment = environment;
        this.track = track;
        this.engine = engine;
    }

    /**
     * @return false when the microphone cannot be opened
     */
    synchronized boolean start() {
        if (running) return true;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (AudioRecord.STATE_INITIALIZED != record.getState()) {
                record.release();
                record = null;
                return false;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            record = null;
            return false;
        }
        running = true;
        thread = new Thread(this, "media-engine-capture");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    synchronized boolean isRunning() {
        return running;
    }

    synchronized void stop() {
        if (!running) return;
        running = false;
        thread.interrupt();
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            record.stop();
        } catch (RuntimeException ignored) {
            // already stopped by the platform
        }
        record.release();
        record = null;
        track.setLevel(0);
    }

    @Override
    public void run() {
        short[] frame = new short[FRAME];
        long next = System.currentTimeMillis();
        while (running) {
            int read;
            try {
                read = record.read(frame, 0, FRAME);
            } catch (RuntimeException e) {
                break;
            }
            if (read > 0) {
                environment.onLocalInputAudio(frame, SAMPLE_RATE, 1);
                track.setLevel(engine.isMuted() ? 0 : rms(frame, read));
            }
            next += FRAME_MS;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private static double rms(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) sum += (double) samples[i] * samples[i];
        return Math.sqrt(sum / count) / Short.MAX_VALUE;
    }
}
