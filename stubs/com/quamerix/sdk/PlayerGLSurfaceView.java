/*
 * Stand-in for the 360-degree video player SDK's view (its renderer can't be had here):
 * a GLSurfaceView that draws no picture; its renderer plays the video and sends the events.
 */
package com.quamerix.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

public class PlayerGLSurfaceView extends GLSurfaceView {
    public final PlayerRenderer renderer;

    public PlayerGLSurfaceView(String url, Bitmap blindSpot, float initialRotation, float blindSpotHeight, Context context) {
        super(context);
        // Nothing is drawn, the blind spot neither
        renderer = new PlayerRenderer(url, initialRotation, displayRotation());
    }

    private int displayRotation() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        renderer.setOrientation(displayRotation());
    }

    // No GL thread runs, so these go to the renderer alone
    @Override
    public void onResume() {
        renderer.resume();
    }

    @Override
    public void onPause() {
        renderer.pause();
    }

    public void onDestroy() {
        renderer.release();
    }
}
