/*
 * Stand-in for the Adobe AIR runtime's FRETypeMismatchException (the runtime can't be had here; see README).
 */
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException() {
    }

    public FRETypeMismatchException(String message) {
        super(message);
    }
}
