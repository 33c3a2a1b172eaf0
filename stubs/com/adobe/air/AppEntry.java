/*
 * Stand-in for the Adobe AIR runtime's entry activity (the runtime can't be had here; see
 * README). It is the app's launcher, the activity a notification tap relays to.
 */
package com.adobe.air;

import android.app.Activity;

public class AppEntry extends Activity {
}
