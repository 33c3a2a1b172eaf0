/*
 * Registers an AIR native extension: each createContext call builds a context over a new
 * KotlinController exposing the three function names in FUNCTIONS, and keeps it in a static field
 * that dispose later uses.
 */
package com.daldaria.firebase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FirebaseANE implements FREExtension {

    private static FirebaseANEContext extensionContext;

    private static final String[] FUNCTIONS = {
            "init",
            "getOptions",
            "isGooglePlayServicesAvailable"
    };

    public FirebaseANE() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String extId) {
        extensionContext = new FirebaseANEContext("com.daldaria.firebase.FirebaseANE", new KotlinController(), FUNCTIONS);
        return extensionContext;
    }

    @Override
    public void dispose() {
        extensionContext.dispose();
    }

}
