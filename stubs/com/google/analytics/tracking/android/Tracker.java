/*
 * Stand-in for Google Analytics' tracker (the analytics service), which can't be had here.
 * send() writes each hit to the log, and nothing while the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Log.i(TAG, trackingId + " " + new TreeMap<String, String>(params));
    }
}
