/*
 * Stand-in for the Adobe AIR runtime's FREFunction (the runtime can't be had here; see README).
 */
package com.adobe.fre;

/**
 * A native function that ActionScript calls by the name its context registers.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
