/*
 * Carries a FilePresentationConverted as a SuccessEvent. The file can be replaced through setFile.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.FilePresentationConverted;

public class FileConvertedSuccessEvent extends SuccessEvent {

    private FilePresentationConverted file;

    /**
     * The file is stored by reference, and SuccessEvent's no-argument constructor supplies the
     * message state.
     */
    public FileConvertedSuccessEvent(FilePresentationConverted file) {
        this.file = file;
    }

    public FilePresentationConverted getFile() {
        return file;
    }

    public void setFile(FilePresentationConverted file) {
        this.file = file;
    }
}
