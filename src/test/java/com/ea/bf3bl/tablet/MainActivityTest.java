/*
 * Tests the tablet main screen, which hosts the Battlelog web view and acts on commands sent
 * through its bridge: the chosen environment, links to other sites, load errors, commands that
 * open other screens or call back into the page, and a WebSocket relay. Results are read either as
 * the intents the screen starts or as the URLs, mostly javascript: calls, loaded into the web
 * view. The WebSocket tests use real sockets whose events arrive from other threads, so they poll
 * the loaded URLs until the expected event shows up.
 */
package com.ea.bf3bl.tablet;

import static com.ea.bf3bl.Screens.last;
import static com.ea.bf3bl.Screens.next;
import static com.ea.bf3bl.Screens.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.ea.bf3bl.R;
import com.ea.bf3bl.Screens;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.servlet.http.HttpServletRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity start(Intent intent) {
        return Screens.start(MainActivity.class, intent);
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.BattlelogWebView);
    }

    @Test
    public void startLoadsTheChosenEnvironment() {
        // Committed synchronously before the screen starts, so the first load already uses the
        // test environment.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("battlelog_environment", "test").commit();
        assertEquals("http://webapp.test.example/bf4/", Screens.urls(start(null), R.id.BattlelogWebView).get(0));
    }

    @Test
    public void otherPagesOpenInTheBrowser() {
        Screens.checkOtherPagesOpenInTheBrowser(start(null));
    }

    @Test
    public void loadErrorShowsTheNoConnectionPage() throws Exception {
        MainActivity screen = start(null);
        String before = last(screen, R.id.BattlelogWebView);
        // An error for another resource, here a script on another host, must leave the web view's
        // last URL unchanged.
        shadowOf(webView(screen)).getWebViewClient().onReceivedError(webView(screen), -2, "lookup", "http://cdn.example/a.js");
        assertEquals(before, last(screen, R.id.BattlelogWebView));
        shadowOf(webView(screen)).getWebViewClient().onReceivedError(webView(screen), -2, "lookup", "http://battlelog.battlefield.com/bf4/");
        assertEquals(View.GONE, screen.findViewById(R.id.splash).getVisibility());
        // An error for the page itself loads the no-connection page with the language and the
        // failed URL, encoded in JavaScript.
        assertEquals("javascript:window.location.replace('file:///android_asset/noconnection.html#lang=en&url='"
                + " + encodeURIComponent('http://battlelog.battlefield.com/bf4/'));", last(screen, R.id.BattlelogWebView));
        // Opening the asset throws if noconnection.html is not packaged, which fails the test.
        app.getAssets().open("noconnection.html").close();
    }

    @Test
    public void commandsOpenTheirScreens() throws Exception {
        // The device gets a camera before the screen starts, because the scanQRCode step below
        // expects a scan intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity screen = start(null);
        send(screen, "svplayer", "{\"url\":\"http://video.example/a.mp4\"}");
        assertEquals("http://video.example/a.mp4", next(screen).getStringExtra("url"));
        send(screen, "launchBattlescreen", "{}");
        assertEquals("com.ea.bf3bl.smartglass.SmartGlassCanvasActivity", next(screen).getComponent().getClassName());

        send(screen, "scanQRCode", "{}");
        Intent scan = next(screen);
        // The scanned text is passed as a JavaScript string literal with its quote escaped: a"b
        // arrives as "a\"b".
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b"));
        assertEquals("javascript:touch.trigger('scannedqrcode', { code: \"a\\\"b\" });", last(screen, R.id.BattlelogWebView));
        // A cancelled scan fires the same event with no code.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:touch.trigger('scannedqrcode');", last(screen, R.id.BattlelogWebView));

        Screens.checkLaunchCommander(screen, "javascript:touch.trigger('apperror', { error: 'commandernotinstalled' });");

        send(screen, "switchView", "{}");
        // switchView hands over to the phone main screen and finishes this one.
        assertEquals(com.ea.bf3bl.phone.MainActivity.class.getName(), next(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenCommandsAndResume() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 3 is posted before the screen starts, and none is left afterwards.
        notifications.notify(3, new Notification());
        MainActivity screen = start(null);
        assertEquals(0, shadowOf(notifications).size());
        Screens.checkSmallCommands(screen);
        Screens.checkLocationPrompt(screen);
    }

    private static String await(Activity screen, String event) throws InterruptedException {
        // Up to 200 tries 25 ms apart, so an event gets about 5 seconds to arrive.
        for (int i = 0; i < 200; i++) {
            for (String url : Screens.urls(screen, R.id.BattlelogWebView)) {
                if (url.contains("\"event\":\"" + event + "\"")) {
                    return url;
                }
            }
            Thread.sleep(25);
        }
        fail("no " + event);
        // fail always throws, so this return is reached only to satisfy the Java language.
        return null;
    }

    private static String socket(String action, String more) {
        // All messages carry id 7, so every event comes back as onWebSocketEvent(7, ...);
        // socket("close", "") gives {"action":"close","id":7}.
        return "{\"action\":\"" + action + "\",\"id\":7" + more + "}";
    }

    @Test
    public void webSocketOpensEchoesAndCloses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector when the
        // URI is built.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebSocketHandler() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                return new WebSocket.OnTextMessage() {
                    private Connection connection;

                    public void onOpen(Connection connection) {
                        this.connection = connection;
                    }

                    public void onMessage(String data) {
                        try {
                            // Each text message is echoed back, so sending "hello" must come back
                            // as an onmessage event with that value.
                            connection.sendMessage(data);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    public void onClose(int code, String message) {
                    }
                };
            }
        });
        server.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity screen = controller.get();
            String uri = "ws://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/";
            send(screen, "WebSocket", socket("create", ",\"uri\":\"" + uri + "\",\"protocol\":\"chat\",\"origin\":\"http://a.example\""));
            assertEquals("javascript:touch.device.onWebSocketEvent(7, {\"event\":\"onopen\"});", await(screen, "onopen"));
            send(screen, "WebSocket", socket("send", ",\"data\":\"hello\""));
            assertTrue(await(screen, "onmessage").contains("\"value\":\"hello\""));
            send(screen, "WebSocket", socket("close", ""));
            // 1000 is the WebSocket close code for a normal closure.
            assertTrue(await(screen, "onclose").contains("\"value\":1000"));
            // A command still queued when the screen pauses finds no connections left
            Screens.command(screen, "WebSocket", socket("send", ",\"data\":\"late\""));
            screen.onPause();
            // Idling after onPause runs the queued send once the connections are gone; the test
            // passes as long as this throws nothing.
            Screens.idle();
        } finally {
            server.stop();
        }
    }

    @Test
    public void webSocketToAClosedPortErrs() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // The port was just free and is closed again, so nothing is listening there when the
        // screen connects.
        closed.close();
        MainActivity screen = start(null);
        send(screen, "WebSocket", socket("create", ",\"uri\":\"ws://127.0.0.1:" + closed.getLocalPort() + "/\",\"protocol\":\"\",\"origin\":\"\""));
        assertTrue(await(screen, "onerror").startsWith("javascript:touch.device.onWebSocketEvent(7, {\"event\":\"onerror\""));
    }
}
