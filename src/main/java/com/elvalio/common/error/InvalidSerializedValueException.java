/*
 * A checked exception carrying only a message, with no cause attached.
 */
package com.elvalio.common.error;

public class InvalidSerializedValueException extends Exception {
    public InvalidSerializedValueException(String message) {
        super(message);
    }
}
