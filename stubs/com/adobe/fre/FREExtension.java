/*
 * Stand-in for the Adobe AIR runtime's FREExtension (the runtime can't be had here; see README).
 */
package com.adobe.fre;

/**
 * The class the runtime loads from the extension descriptor.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
