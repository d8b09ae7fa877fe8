/*
 * Maps a bare name to a file in the private folder and writes, deletes, checks or reads it. The
 * constructor stores the Context and then builds the folder. Each public method resolves the name
 * through file() and passes the resulting File to an IO helper. It falls back to false, or to null
 * for readFile, through Opt's or/orNull.
 */
package com.calvofen.sdk.telemetry.io;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.telemetry.utils.IO;
import com.calvofen.sdk.utils.Opt;

import java.io.File;

/**
 * Keeps telemetry files in a "calvofen" folder under the app's private files directory. Every
 * operation finds its file through file(), so all of them depend on the output directory set up at
 * construction.
 */
public class TelemetryIO {
    private File outputDir;
    private Context context;

    /**
     * Private, so every instance comes through the Context constructor.
     */
    private TelemetryIO() { }

    public TelemetryIO(@NonNull Context context) {
        this.context = context;
        // Must follow the context assignment, because setOutputDir reads the context.
        this.setOutputDir();
    }

    private void setOutputDir() {
        try{
            File outputDir = this.context.getFilesDir();
            File calvofen = new File(outputDir, "calvofen");

            if(!calvofen.exists())
                calvofen.mkdir();

            this.outputDir = calvofen;
        } catch (Exception e){
            e.printStackTrace();
            // A null outputDir is what file() wraps in Opt, so later calls take their fallback.
            this.outputDir = null;
        }
    }

    /**
     * Returns false if no File was resolved; otherwise returns what IO.writeToFile reports.
     */
    public boolean write(@NonNull String file, @NonNull String content) {
        return Opt.of(file(file))
                .then(f -> IO.writeToFile(f, content, false))
                .or(false);
    }

    public boolean delete(@NonNull String file) {
        return Opt.of(file(file)).
                then(IO::deleteFile)
                .or(false);
    }

    public boolean exists(@NonNull String file) {
        return Opt.of(file(file))
                .then(IO::existsFile)
                .or(false);
    }

    @Nullable
    public String readFile(@NonNull String filename) {
        return Opt.of(file(filename))
                .then(IO::readFile)
                .orNull();
    }

    @Nullable
    private File file(@NonNull String filename) {
        // outputDir is null only after setOutputDir caught an exception; the name and "json" go to
        // IO.file.
        return Opt.of(outputDir)
                .then(dir -> IO.file(dir, filename, "json"))
                .orNull();
    }
}
