/*
 * A checked exception that callers must declare or catch; message only.
 */
package com.elvalio.common.error;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String message) {
        super(message);
    }
}
