/*
 * Checked exception that keeps only the given message text, with no cause attached.
 */
package com.elnonix.behavioraltimerbase.exceptions;

public class IterationException extends Exception {
    public IterationException(String message) {
        super(message);
    }
}
