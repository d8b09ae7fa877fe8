/*
 * Plain holder for three DefaultFile lists, one each for the user's own files, contacts' files and
 * meeting files. Each list is bound by Jackson to its own JSON property. The class sits outside
 * the SuccessEvent hierarchy and offers a getter and setter per list.
 */
package com.calvofen.sdk.events.success;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.models.impl.DefaultFile;

import java.util.List;

public class GetFilesSuccessEvent {

    /**
     * All three fields are package-private and start null. When Jackson reads JSON that lacks a
     * property, that list stays null, so callers should check each list for null.
     */
    @JsonProperty("my_user_files")
    List<DefaultFile> userFiles;

    /**
     * Kept apart from the user's own files, so the same file can appear in both lists without
     * being merged.
     */
    @JsonProperty("contact_user_files")
    List<DefaultFile> contactUserFiles;

    @JsonProperty("meeting_files")
    List<DefaultFile> meetingFiles;

    public List<DefaultFile> getUserFiles() {
        return userFiles;
    }

    public void setUserFiles(List<DefaultFile> userFiles) {
        this.userFiles = userFiles;
    }

    public List<DefaultFile> getContactUserFiles() {
        return contactUserFiles;
    }

    public void setContactUserFiles(List<DefaultFile> contactUserFiles) {
        this.contactUserFiles = contactUserFiles;
    }

    public List<DefaultFile> getMeetingFiles() {
        return meetingFiles;
    }

    public void setMeetingFiles(List<DefaultFile> meetingFiles) {
        this.meetingFiles = meetingFiles;
    }
}
