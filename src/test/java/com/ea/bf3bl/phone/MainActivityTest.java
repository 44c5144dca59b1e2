/*
 * Drives the phone main screen under Robolectric through its WebView. Bridge commands are sent as
 * the page would send them, and results are read from the javascript: URLs the screen loads back,
 * from the MainActivity preferences file, from the default settings, and from the GoogleAnalytics
 * and PingHelper log tags. Stored values persist within a test, so several tests start new screens
 * to see what a later launch reads.
 */
package com.ea.bf3bl.phone;

import static com.ea.bf3bl.Screens.last;
import static com.ea.bf3bl.Screens.send;
import static com.ea.bf3bl.Screens.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ea.bf3bl.R;
import com.ea.bf3bl.Screens;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file that the screen's getPreferences(0) returns, since that file takes the
     * activity class's name; it holds the registration id, app version, expiry, session, token and
     * usage sharing choice.
     */
    private final SharedPreferences stored = app.getSharedPreferences("MainActivity", 0);
    /**
     * Holds settings such as battlelog_environment and web_app_url, which choose where the web app
     * and its services live.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    private static MainActivity start(Intent intent) {
        return Screens.start(MainActivity.class, intent);
    }

    /**
     * ready answers by loading a javascript: call whose only argument is the config object, so the
     * text between the first parenthesis and the last is parsed as JSON.
     */
    private static JSONObject ready(Activity screen) throws Exception {
        String js = send(screen, "ready", "{}");
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /**
     * Joins every message Robolectric captured under the tag, one per line, so tests can search
     * the hits as text.
     */
    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.BattlelogWebView);
    }

    @Test
    public void startLoadsTheShellWithItsUserAgent() {
        MainActivity screen = start(null);
        assertEquals("file:///android_asset/hybrid.html", urls(screen, R.id.BattlelogWebView).get(0));
        // The user agent extends the WebView default with the app version, language, capabilities,
        // screen size and density; the capability list is empty here because no camera feature is
        // enabled.
        assertTrue(webView(screen).getSettings().getUserAgentString().matches(
                ".* BattlelogMobile/2\\.5\\.0 \\(Language: en; Capabilities: ; Dimensions: \\d+x\\d+; Density: [0-9.]+; \\)"));
        // Starting the screen sends a LoadingView screen hit, since usage sharing is on by
        // default.
        assertTrue(logs("GoogleAnalytics").contains("&cd=LoadingView"));
    }

    @Test
    public void deepLinkOpensTheServersOfTheChosenPage() {
        // web_app_url replaces the shell page, and a deep link with host servers becomes the
        // fragment bf4/servers on it.
        settings.edit().putString("web_app_url", "http://app.example/index.html").commit();
        MainActivity screen = start(new Intent(Intent.ACTION_VIEW, Uri.parse("se.dice.bf4.battlelog://servers")));
        assertEquals("http://app.example/index.html#bf4/servers", urls(screen, R.id.BattlelogWebView).get(0));
    }

    @Test
    public void registersForPushOnceAndRenewsWhenStale() throws Exception {
        start(null);
        String id = stored.getString("registrationId", "");
        // The id starts with the package name and the configured sender id; the rest changes with
        // each registration, which the assertNotEquals checks below depend on.
        assertTrue(id.startsWith("com.ea.bf3bl:YOUR_GCM_SENDER_ID:"));
        assertEquals(243, stored.getInt("appVersion", 0));
        // The expiry must lie more than six days ahead: 6 * 24 * 3600 * 1000L is 518,400,000 ms.
        assertTrue(stored.getLong("registrationIdExpirationTime", 0) > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
        // A second start reuses the stored id instead of registering again, and ready reports it
        // as pushId.
        assertEquals(id, ready(start(null)).getString("pushId"));

        // An expiry in the past makes the next start register again and store the new id.
        stored.edit().putLong("registrationIdExpirationTime", System.currentTimeMillis() - 1).commit();
        String renewed = ready(start(null)).getString("pushId");
        assertNotEquals(id, renewed);
        assertEquals(renewed, stored.getString("registrationId", ""));

        // A stored app version other than 243 also counts as stale, even when the expiry is still
        // valid.
        stored.edit().putInt("appVersion", 242).commit();
        assertNotEquals(renewed, ready(start(null)).getString("pushId"));
    }

    @Test
    public void readyGivesTheManifestConfig() throws Exception {
        // With default settings the values come from the manifest, and sessionInfo stays empty
        // until saveSessionAndToken stores one.
        JSONObject config = ready(start(null));
        assertEquals("http://battlelog.battlefield.com", config.getString("battlelogURL"));
        assertEquals("http://cdn.example", config.getString("battlelogCDNURL"));
        assertEquals("push2.example", config.getJSONArray("beaconpushServers").getString(1));
        assertEquals("operator.example", config.getString("beaconpushOperator"));
        assertEquals("com.ea.bf3bl", config.getString("bundleId"));
        assertEquals(243, config.getInt("bundleVersion"));
        assertEquals("2.5.0", config.getString("bundleShortVersionString"));
        assertEquals("en", config.getString("deviceLanguage"));
        assertFalse(config.getBoolean("isDeviceTablet"));
        assertTrue(config.getBoolean("usageSharingEnabled"));
        assertEquals("", config.getString("sessionInfo"));
    }

    @Test
    public void readyFollowsTheChosenEnvironment() throws Exception {
        settings.edit().putString("battlelog_environment", "test").commit();
        JSONObject named = ready(start(null));
        assertEquals("http://webapp.test.example", named.getString("battlelogURL"));
        assertEquals("http://cdn.test.example", named.getString("battlelogCDNURL"));
        assertEquals("push1.test.example", named.getJSONArray("beaconpushServers").getString(0));
        assertEquals("test", named.getString("beaconpushOperator"));

        // The custom environment takes its URL and a comma-separated server list from settings, so
        // "a.example,b.example" becomes a two-item array, and it gives no CDN URL.
        settings.edit().putString("battlelog_environment", "custom")
                .putString("battlelog_url", "http://custom.example")
                .putString("battlelog_beaconpush_servers", "a.example,b.example").commit();
        JSONObject custom = ready(start(null));
        assertEquals("http://custom.example", custom.getString("battlelogURL"));
        assertFalse(custom.has("battlelogCDNURL"));
        assertEquals("b.example", custom.getJSONArray("beaconpushServers").getString(1));
    }

    @Test
    public void initCompletedHidesTheSplashAndForwardsQueuedPushes() throws Exception {
        MainActivity screen = start(new Intent().putExtra("type", "3").putExtra("title", "Say \"go\""));
        View splash = screen.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        String js = send(screen, "initCompleted", "{}");
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(js.startsWith("javascript:app.onPushNotification("));
        // The escaped quotes in the title must survive both levels of quoting.
        String text = (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue();
        assertEquals("Say \"go\"", new JSONObject(text).getString("title"));
    }

    @Test
    public void usageSharingGovernsTracking() throws Exception {
        MainActivity screen = start(null);
        // Turning sharing off is stored, so a screen started later sends no hits either.
        send(screen, "setUsageSharingEnabled", "{\"usageSharingEnabled\":false}");
        assertFalse(screen.getPreferences(0).getBoolean("usageSharingEnabled", true));
        send(screen, "trackScreen", "{\"name\":\"Hidden\"}");
        assertFalse(ready(screen).getBoolean("usageSharingEnabled"));
        // Clearing the log before the new start keeps earlier hits out of the check.
        ShadowLog.clear();
        start(null);
        assertFalse(logs("GoogleAnalytics").contains("LoadingView"));

        send(screen, "setUsageSharingEnabled", "{\"usageSharingEnabled\":true}");
        send(screen, "trackEvent", "{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\",\"value\":\"1\"}");
        send(screen, "trackScreen", "{\"name\":\"Servers\"}");
        String hits = logs("GoogleAnalytics");
        // Hidden was tracked while sharing was off and is absent from the later hits, so it is not
        // sent once sharing comes back on.
        assertFalse(hits.contains("Hidden"));
        assertTrue(hits.contains("{&ea=a, &ec=c, &el=l, &ev=1, &t=event}"));
        assertTrue(hits.contains("{&cd=Servers, &t=appview}"));
    }

    @Test
    public void sessionAndTokenComeBackUntilTheAppVersionChanges() throws Exception {
        MainActivity screen = start(null);
        // With appVersion removed the saved values are still returned; only a stored version that
        // differs clears them.
        stored.edit().remove("appVersion").commit(); // as when push registration failed
        send(screen, "saveSessionAndToken", "{\"sessionInfo\":\"s1\",\"tokenInfo\":\"t1\"}");
        JSONObject config = ready(screen);
        assertEquals("s1", config.getString("sessionInfo"));
        assertEquals("t1", config.getString("tokenInfo"));
        stored.edit().putInt("appVersion", 242).commit();
        config = ready(screen);
        assertEquals("", config.getString("sessionInfo"));
        assertEquals("", config.getString("tokenInfo"));
    }

    @Test
    public void otherPagesOpenInTheBrowser() throws Exception {
        MainActivity screen = start(null);
        ready(screen);
        Screens.checkOtherPagesOpenInTheBrowser(screen);
    }

    @Test
    public void smallCommands() throws Exception {
        Screens.checkSmallCommands(start(null));
    }

    @Test
    public void pingServersReportsEachRoundTrip() throws Exception {
        // The loopback address is really pinged and PingHelper logs its time, while the empty
        // address still gets an entry with a round trip of 0 and does not spoil the reply.
        String js = send(start(null), "pingServers", "{\"servers\":{\"local\":\"127.0.0.1\",\"none\":\"\"}}");
        assertTrue(js.startsWith("javascript:app.onServerPing(\""));
        // Like the push message, the results arrive as a quoted JSON string, so they are unquoted
        // and then parsed.
        JSONObject results = new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue());
        assertEquals("127.0.0.1", results.getJSONObject("local").getString("ipAdress"));
        assertEquals(0, results.getJSONObject("none").getInt("roundTripMSEC"));
        assertTrue(logs("PingHelper").matches("(?s).*ping was [0-9.]+\n.*"));
    }

    @Test
    public void launchCommanderStartsTheAppOrReportsItMissing() throws Exception {
        Screens.checkLaunchCommander(start(null), "javascript:app.errorTriggered('apperror', { error: 'commandernotinstalled' });");
    }

    @Test
    public void lifecycleReachesTheWebApp() {
        // A controller is used instead of Screens.start so that pause, configuration change and
        // resume can be driven one at a time.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        assertEquals("javascript:app.onResume()", last(screen, R.id.BattlelogWebView));
        controller.pause();
        assertEquals("javascript:app.onPause()", last(screen, R.id.BattlelogWebView));
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The page receives the orientation as its number, and ORIENTATION_LANDSCAPE is 2.
        assertEquals("javascript:app.onOrientationChange(2)", last(screen, R.id.BattlelogWebView));

        // When the WebView has history, Back is consumed and turned into goBack instead of closing
        // the screen.
        shadowOf(webView(screen)).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());

        // With no active network, resuming shows an alert dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void locationPromptAnswersTheCallback() {
        Screens.checkLocationPrompt(start(null));
    }
}
