package com.calvofen.sdk.telemetry.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.utils.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers that report failures as false or null instead of throwing.
 */
public class IO {

    private IO() {

    }

    /**
     * The file "name.extension" inside the directory.
     */
    @NonNull
    public static File file(@NonNull File directory, @NonNull String name, @NonNull String extension) {
        return new File(directory, name + "." + extension);
    }

    /**
     * Writes the content as UTF-8, after what the file holds when append is true, in its place
     * otherwise.
     */
    public static boolean writeToFile(@NonNull File file, @NonNull String content, boolean append) {
        try (OutputStream stream = new FileOutputStream(file, append)) {
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            TeleLog.d("writeToFile", "unable to write " + file + " " + e.getMessage());
            return false;
        }
    }

    /**
     * The whole file as UTF-8 text; null when it is missing or unreadable.
     */
    @Nullable
    public static String readFile(@NonNull File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TeleLog.d("readFile", "unable to read " + file + " " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the file is gone afterwards, also when there was none.
     */
    public static boolean deleteFile(@NonNull File file) {
        return Files.safeDelete(file);
    }

    public static boolean existsFile(@NonNull File file) {
        return file.exists();
    }
}
