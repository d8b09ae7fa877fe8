/*
 * IOException for an unusable token answer, such as a null body.
 */
package com.calvofen.sdk.authent.exceptions;

import java.io.IOException;

public class OAuthAnswerException extends IOException {
    public OAuthAnswerException(String specific) {
        super(specific);
    }
}
