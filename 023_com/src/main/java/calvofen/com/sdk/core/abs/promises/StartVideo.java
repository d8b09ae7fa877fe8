/*
 * Declares a Boolean-typed promiseable built from a conference service and a media service, whose
 * createPromise returns null.
 */
package calvofen.com.sdk.core.abs.promises;

import android.support.annotation.NonNull;

import eu.codlab.simplepromise.Promise;

import calvofen.com.sdk.core.abs.AbstractConferenceSdkService;
import calvofen.com.sdk.core.services.MediaService;

public class StartVideo extends AbstractPromiseable<Boolean> {

    /**
     * Both arguments pass straight to the superclass constructor; this class keeps no fields of
     * its own.
     */
    public StartVideo(@NonNull AbstractConferenceSdkService parent, @NonNull MediaService mediaService) {
        super(parent, mediaService);
    }

    @Override
    public Promise<Boolean> createPromise() {
        return null;
    }
}
