/*
 * Stand-in for the Adobe AIR runtime's FREInvalidObjectException (the runtime can't be had here; see README).
 */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException() {
    }

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
