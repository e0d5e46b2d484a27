/*
 * Checked, message-only exception; OAIDFactory hands it to IGetter.onOAIDGetError.
 */
package com.sollarix.utils.oaid;

public class OAIDException extends Exception {

    public OAIDException(String message) {
        super(message);
    }
}
