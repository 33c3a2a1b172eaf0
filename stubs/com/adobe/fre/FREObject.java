/*
 * Stand-in for the Adobe AIR runtime's FREObject (the runtime can't be had here; see README).
 * A value is a String, Boolean or Integer, or an ActionScript object made from a class name and
 * constructor arguments.
 */
package com.adobe.fre;

public class FREObject {
    private final Object mValue;
    private final String mClassName;
    private final FREObject[] mConstructorArgs;

    FREObject(Object value, String className, FREObject[] constructorArgs) {
        mValue = value;
        mClassName = className;
        mConstructorArgs = constructorArgs;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value, "String", null);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value, "Boolean", null);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value, "int", null);
    }

    /**
     * An instance of the ActionScript class {@code className}.
     */
    public static FREObject newObject(String className, FREObject[] constructorArgs) throws
            FRETypeMismatchException,
            FREInvalidObjectException,
            FREASErrorException,
            FRENoSuchNameException,
            FREWrongThreadException {
        if (className == null || className.isEmpty()) {
            throw new FRENoSuchNameException("No class name");
        }
        return new FREObject(null, className, constructorArgs == null ? new FREObject[0] : constructorArgs.clone());
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(mValue)) {
            throw new FRETypeMismatchException("Expected " + type.getSimpleName() + " but was " + mClassName);
        }
        return type.cast(mValue);
    }

    /**
     * Host side: the ActionScript class of this value.
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * Host side: the constructor arguments of an object made by class name, else null.
     */
    public FREObject[] getConstructorArguments() {
        return mConstructorArgs == null ? null : mConstructorArgs.clone();
    }

    /**
     * Host side: the String, Boolean or Integer this holds, else null.
     */
    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        if (mConstructorArgs == null) {
            return mValue instanceof String ? "\"" + mValue + "\"" : String.valueOf(mValue);
        }
        StringBuilder sb = new StringBuilder(mClassName).append('(');
        for (int i = 0; i < mConstructorArgs.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(mConstructorArgs[i]);
        }
        return sb.append(')').toString();
    }
}
