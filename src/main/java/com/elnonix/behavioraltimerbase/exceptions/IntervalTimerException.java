/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.elnonix.behavioraltimerbase.exceptions;

public class IntervalTimerException extends Exception{
    public IntervalTimerException(String message) {
        super(message);
    }
}
