/*
 * Stand-in for the Adobe AIR runtime's FREArray (the runtime can't be had here; see README).
 */
package com.adobe.fre;

import java.util.Arrays;

public class FREArray extends FREObject {
    private final FREObject[] mElements;

    private FREArray(int length) {
        super(null, "Array", null);
        mElements = new FREObject[length];
    }

    public static FREArray newArray(int numElements) throws
            FREASErrorException,
            FREWrongThreadException,
            FRENoSuchNameException,
            FREInvalidObjectException,
            FRETypeMismatchException {
        return new FREArray(numElements);
    }

    public long getLength() {
        return mElements.length;
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        return mElements[(int) index];
    }

    public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        if (index < 0 || index >= mElements.length) {
            throw new FREInvalidObjectException("Index out of range: " + index);
        }
        mElements[(int) index] = value;
    }

    @Override
    public String toString() {
        return Arrays.toString(mElements);
    }
}
