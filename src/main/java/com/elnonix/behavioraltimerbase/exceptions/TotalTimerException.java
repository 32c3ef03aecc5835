/*
 * Checked exception that stores only the given message and no cause.
 */
package com.elnonix.behavioraltimerbase.exceptions;

public class TotalTimerException extends Exception{
    public TotalTimerException(String message) {
        super(message);
    }
}
