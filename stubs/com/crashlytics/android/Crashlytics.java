// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), crash reporting: records nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }

    /**
     * Empty here; Crashlytics itself records the throwable as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
    }
}
