/*
 * Stand-in for the Adobe AIR runtime's FREWrongThreadException (the runtime can't be had here; see README).
 */
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException() {
    }

    public FREWrongThreadException(String message) {
        super(message);
    }
}
