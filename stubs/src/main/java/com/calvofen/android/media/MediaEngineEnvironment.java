// Stand-in for the maker's MediaEngineEnvironment: what the media engines of an application share. It holds the
// native wrapper, the engine log settings and file, and the hooks given the captured microphone audio.
package com.calvofen.android.media;

import android.content.Context;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.stream.LocalInputAudioCallback;
import com.calvofen.android.media.stream.LocalInputAudioProcessor;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseSolver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaEngineEnvironment {
    private final MediaEngineNativeWrapper nativeWrapper;
    private final File logFile;
    private final List<LocalInputAudioCallback> localInputAudioCallbacks = new CopyOnWriteArrayList<>();
    private volatile LocalInputAudioProcessor localInputAudioProcessor;
    private volatile boolean fileLogs;
    private volatile boolean debugLogs;
    private boolean initialized;

    public MediaEngineEnvironment(Context context) throws MediaEngineException {
        if (null == context) throw new MediaEngineException("A context is required");
        nativeWrapper = new MediaEngineNativeWrapper(context);
        nativeWrapper.checkLoadedNativeLibraries();
        logFile = new File(context.getFilesDir(), "media_engine.log");
    }

    public Promise<Boolean> initialize() {
        return new Promise<>((PromiseSolver<Boolean>) solver -> {
            synchronized (this) {
                initialized = true;
            }
            solver.resolve(true);
        });
    }

    /**
     * @param fileLogs  the engine writes its log to the global log file
     * @param debugLogs the log also has the debug lines
     */
    public void configure(boolean fileLogs, boolean debugLogs) {
        this.fileLogs = fileLogs;
        this.debugLogs = debugLogs;
    }

    public File getGlobalLogFile() {
        return logFile;
    }

    public MediaEngineNativeWrapper getNativeWrapper() {
        return nativeWrapper;
    }

    public void registerLocalInputAudioCallback(LocalInputAudioCallback callback) {
        if (null != callback && !localInputAudioCallbacks.contains(callback)) localInputAudioCallbacks.add(callback);
    }

    public void unregisterLocalInputAudioCallback(LocalInputAudioCallback callback) {
        localInputAudioCallbacks.remove(callback);
    }

    public void setLocalInputAudioProcessor(LocalInputAudioProcessor processor) {
        localInputAudioProcessor = processor;
    }

    synchronized boolean isInitialized() {
        return initialized;
    }

    void onLocalInputAudio(short[] samples, int sampleRate, int channels) {
        LocalInputAudioProcessor processor = localInputAudioProcessor;
        if (null != processor) processor.process(samples, sampleRate, channels);
        for (LocalInputAudioCallback callback : localInputAudioCallbacks) {
            callback.onLocalInputAudio(samples, sampleRate, channels);
        }
    }

    void log(boolean debug, String line) {
        if (!fileLogs || (debug && !debugLogs)) return;
        synchronized (logFile) {
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(System.currentTimeMillis() + " " + line + "\n");
            } catch (IOException ignored) {
                // the log is best effort: the engine goes on without it
            }
        }
    }
}
