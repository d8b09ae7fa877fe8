/*
 * IOException raised when the token endpoint rejects the credentials or returns no token.
 */
package com.calvofen.sdk.authent.exceptions;

import java.io.IOException;

public class InvalidKeySecretPairException extends IOException {

    public InvalidKeySecretPairException(String specific) {
        super(specific);
    }
}
