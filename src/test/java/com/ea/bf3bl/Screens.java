package com.ea.bf3bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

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
        command(screen, cmd, params);
        return last(screen, R.id.BattlelogWebView);
    }

    /** Sends a bridge command and leaves what it posts to the main thread queued. */
    public static void command(Activity screen, String cmd, String params) throws Exception {
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.BattlelogWebView)).getJavascriptInterface("BattlelogMobile");
        bridge.getClass().getMethod("sendCommandJson", String.class).invoke(bridge, "{\"cmd\":\"" + cmd + "\",\"params\":" + params + "}");
    }

    public static Intent next(Activity screen) {
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** alert, goExternal, hideSplash, showSplash and setStayAwakeEnabled (from the bridge's thread), which both screens answer alike. */
    public static void checkSmallCommands(Activity screen) throws Exception {
        send(screen, "alert", "{\"message\":\"Hi\"}");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        send(screen, "goExternal", "{\"url\":\"http://example.com/news\"}");
        Intent browser = next(screen);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.com/news"), browser.getData());
        send(screen, "hideSplash", "{}");
        assertEquals(View.GONE, screen.findViewById(R.id.splash).getVisibility());
        send(screen, "showSplash", "{}");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.splash).getVisibility());
        // A WebView calls its bridge on a thread of its own, not the main one.
        FutureTask<Object> fromBridgeThread = new FutureTask<>(() -> {
            command(screen, "setStayAwakeEnabled", "{\"stayAwakeEnabled\":true}");
            return null;
        });
        new Thread(fromBridgeThread).start();
        fromBridgeThread.get();
        idle();
        assertTrue(screen.findViewById(R.id.BattlelogWebView).getKeepScreenOn());
    }

    /** A page of the web app's host stays in the view; any other web page opens in the browser. */
    public static void checkOtherPagesOpenInTheBrowser(Activity screen) {
        WebView view = screen.findViewById(R.id.BattlelogWebView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "http://battlelog.battlefield.com/bf4/news/"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        Intent browser = next(screen);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/page"), browser.getData());
    }

    /** launchCommander tells the page missingJs while the commander app is absent, then starts it with -key extras. */
    public static void checkLaunchCommander(Activity screen, String missingJs) throws Exception {
        assertEquals(missingJs, send(screen, "launchCommander", "{\"server\":\"s1\"}"));
        ComponentName commander = new ComponentName("com.ea.game.warsawcommander_row", "com.frostbite.firstcontact.GameActivity");
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        packages.addActivityIfNotPresent(commander);
        packages.addIntentFilterForActivity(commander, new IntentFilter(Intent.ACTION_MAIN));
        send(screen, "launchCommander", "{\"server\":\"s1\"}");
        assertEquals("s1", next(screen).getStringExtra("-server"));
    }

    /** The location prompt's Allow and Cancel answer the page's callback. */
    public static void checkLocationPrompt(Activity screen) {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        WebChromeClient chrome = shadowOf((WebView) screen.findViewById(R.id.BattlelogWebView)).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://a.example", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("http://b.example", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("http://a.example true", "http://b.example false"), answers);
    }
}
