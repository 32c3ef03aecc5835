/*
 * Carries just a message; as a checked Exception, throwing methods must declare it.
 */
package com.elnonix.behavioraltimerbase.exceptions;

public class LimitedHoldException extends Exception{
    public LimitedHoldException(String message) {
        super(message);
    }
}
