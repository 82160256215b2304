// Stand-in for Crashlytics, the crash-reporting kit, which no package registry serves. It reports
// nothing; it only lets the app's own start run.
package com.crashlytics.android;

/**
 * Empty in this stub, unlike the Crashlytics kit, which has static calls such as logException.
 */
public class Crashlytics {
}
