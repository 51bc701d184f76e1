package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting is not rebuilt here); it reports nothing.
 */
public class Crashlytics {
}
