package com.ea.bf3bl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts screens as the manifest declares them and reads back what their WebViews loaded. */
public final class Screens {
    private Screens() {
    }

    /** Every URL a WebView loaded, javascript: calls included (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** Creates, starts and resumes the screen; background tasks run at once. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static List<String> urls(WebView webView) {
        idle();
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    public static List<String> urls(Activity screen, int webViewId) {
        return urls((WebView) screen.findViewById(webViewId));
    }

    public static String last(Activity screen, int webViewId) {
        List<String> urls = urls(screen, webViewId);
        return urls.isEmpty() ? null : urls.get(urls.size() - 1);
    }

    /** Sends a bridge command to the screen's web app bridge, as the page does. */
    public static String send(Activity screen, String cmd, String params) throws Exception {
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.BattlelogWebView)).getJavascriptInterface("BattlelogMobile");
        bridge.getClass().getMethod("sendCommandJson", String.class).invoke(bridge, "{\"cmd\":\"" + cmd + "\",\"params\":" + params + "}");
        return last(screen, R.id.BattlelogWebView);
    }

    public static Intent next(Activity screen) {
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
