/*
 * Stand-in for the Adobe AIR runtime's FRENoSuchNameException (the runtime can't be had here; see README).
 */
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException() {
    }

    public FRENoSuchNameException(String message) {
        super(message);
    }
}
