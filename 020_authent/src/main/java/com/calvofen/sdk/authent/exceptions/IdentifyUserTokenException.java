/*
 * Checked IOException subtype that only carries a message.
 */
package com.calvofen.sdk.authent.exceptions;

import java.io.IOException;

public class IdentifyUserTokenException extends IOException {
    public IdentifyUserTokenException(String message) {
        super(message);
    }
}
