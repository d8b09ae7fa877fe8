package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;

/**
 * Notifies that the file repository may have been updated.
 */

public class FileRepositoryUpdateEvent extends SuccessEvent {

}
