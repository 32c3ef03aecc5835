/*
 * Checked exception whose only state is the message passed to the superclass constructor.
 */
package com.elnonix.behavioraltimerbase.exceptions;

public class MinMaxException extends Exception{
    public MinMaxException(String message) {
        super(message);
    }
}
