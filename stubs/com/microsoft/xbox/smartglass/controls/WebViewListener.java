/*
 * Stand-in for the console SDK (a device that can't be had here):
 * hears the canvas's page load.
 */
package com.microsoft.xbox.smartglass.controls;

public abstract class WebViewListener {
    public void onNavigationFailed(String url, int errorCode, String description) {
    }

    public void onLoadCompleted() {
    }
}
