/*
 * Stand-in for the Adobe AIR runtime's FREASErrorException (the runtime can't be had here; see README).
 */
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException() {
    }

    public FREASErrorException(String message) {
        super(message);
    }
}
