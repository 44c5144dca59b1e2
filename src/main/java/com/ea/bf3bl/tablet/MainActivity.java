/*
 * Hosts a remote web app in a full-screen WebView and connects its page script to native features.
 * The page sends JSON commands through one bridge method, which dispatches them to toasts, other
 * activities, the splash view, keep-awake, or a pool of native WebSocket connections. Results and
 * events go back to the page as JavaScript run through execJS on the UI thread. The app's base URL
 * comes from manifest metadata, and a stored environment choice can override it. The socket
 * factory is created in onCreate, started in onResume and destroyed in onPause, so sockets exist
 * only while the activity is in the foreground. The push-messaging registration id is cached in
 * private preferences with the app version code and a seven-day expiry, and it is renewed in the
 * background when it is missing or stale.
 */
package com.ea.bf3bl.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.ea.bf3bl.R;
import com.ea.bf3bl.smartglass.SmartGlassCanvasActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quamerix.sdk.PlayerActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.CrashManager;

import org.apache.http.client.utils.URIUtils;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String TAG = "Battlelog";
    static final String TAG_WEBVIEW = "BattlelogWebView";

    /**
     * Request code for the barcode scanner activity, matched again in onActivityResult.
     */
    static final int ACTIVITY_REQUEST_CODE_QRSCAN = 0;

    /**
     * Set in onCreate and used from the bridge, the clients and execJS, so those must run only
     * after onCreate.
     */
    private WebView mainWebView;
    /**
     * Overlay view shown and hidden by page commands and hidden again when the main page fails to
     * load.
     */
    private View splashView;

    /**
     * Sends the page's console output to logcat and asks the user before the page gets location
     * access.
     */
    public class BattlelogWebChromeClient extends WebChromeClient{
        Context mContext;

        BattlelogWebChromeClient(Context c){
            mContext = c;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            Log.d(TAG_WEBVIEW, msg.message() + " -- From line "       + msg.lineNumber() + " of " + msg.sourceId());
            // Returning true marks the message as handled, so the WebView does not log it again.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){
            // Built on the activity passed in from onCreate, because a dialog needs an activity
            // context to show.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Location");
            builder.setMessage("Battlelog would like to access your current location for Leaderboards.");
            builder.setCancelable(true);
            builder.setPositiveButton("Allow",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The third argument set to true retains the grant for this origin, so the
                        // prompt is not repeated.
                        callback.invoke(origin, true, true);
                    }
                });
            builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The denial is retained as well, so a cancelled origin is not asked again
                        // either.
                        callback.invoke(origin, false, true);
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    public class BattlelogWebViewClient extends WebViewClient{
        // Only the web app's pages stay in the view, where the bridge answers them; other web
        // pages open in the browser.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && !TextUtils.equals(uri.getHost(), Uri.parse(getBattlelogURL()).getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {
            Log.d(TAG_WEBVIEW, "Error, URL: " + failingUrl);

            // Only failures under the base URL trigger the offline page. Failing third-party
            // resources inside a page are just logged.
            if(failingUrl.startsWith(getBattlelogURL())){
                runOnUiThread(new Runnable(){
                    public void run() {
                        // The splash would otherwise cover the offline page.
                        splashView.setVisibility(View.GONE);
                    }
                });

                // Replaces the failed entry in history with the bundled offline page. The device
                // language and the URL to retry (base plus "/bf4/") are passed in its fragment,
                // e.g. noconnection.html#lang=en&url=http%3A%2F%2Fa.example%2Fbf4%2F.
                execJS("window.location.replace('file:///android_asset/noconnection.html#lang=" + Locale.getDefault().getLanguage() + "&url=' + encodeURIComponent('" + getBattlelogURL() + "/bf4/'));");
            }
        }
    }

    /**
     * Object exposed to page script in onCreate. Its calls arrive on a WebView background thread,
     * which is why every view change here goes through runOnUiThread.
     */
    public class BattlelogHybridInterface {
        Context mContext;

        BattlelogHybridInterface(Context c){
            mContext = c;
        }

        ///// Commands /////
        static final String CMD_READY = "ready";
        static final String CMD_SVPLAYER = "svplayer";
        static final String CMD_PING_SERVERS = "pingServers";
        static final String CMD_GO_EXTERNAL = "goExternal";
        static final String CMD_ALERT = "alert";
        static final String CMD_SCAN_QR_CODE = "scanQRCode";
        static final String CMD_SHOW_SPLASH = "showSplash";
        static final String CMD_HIDE_SPLASH = "hideSplash";
        static final String CMD_WEBSOCKET = "WebSocket";
        static final String CMD_SET_STAYAWAKE = "setStayAwakeEnabled";
        static final String CMD_SWITCH_VIEW = "switchView";
        static final String CMD_LAUNCH_BATTLESCREEN = "launchBattlescreen";
        static final String CMD_LAUNCH_COMMANDER = "launchCommander";

        @JavascriptInterface
        public void sendCommandJson(String json) { //message should be in a json format
            try {
                // Malformed JSON, a missing "cmd", a missing "params" object (required even for
                // commands that take no parameters) or a missing parameter raises JSONException,
                // which is caught below, so the command is silently dropped. Unknown commands fall
                // through all branches and do nothing.
                JSONObject jsonObj = new JSONObject(json);
                String cmd = jsonObj.getString("cmd");
                JSONObject paramsObj = jsonObj.getJSONObject("params");

                if(cmd.equals(CMD_ALERT)){
                    alert( paramsObj.getString("message") );
                }
                else if(cmd.equals(CMD_GO_EXTERNAL)){
                    goExternal( paramsObj.getString("url") );
                }
                else if(cmd.equals(CMD_SVPLAYER)){
                    svplayer( paramsObj.getString("url"));
                }
                else if(cmd.equals(CMD_SCAN_QR_CODE)){
                    scanQRCode();
                }
                else if(cmd.equals(CMD_SHOW_SPLASH)){
                    showSplash();
                }
                else if(cmd.equals(CMD_HIDE_SPLASH)){
                    hideSplash();
                }
                else if(cmd.equals(CMD_WEBSOCKET)){
                    handleWebSocket( paramsObj );
                }
                else if(cmd.equals(CMD_SET_STAYAWAKE)){
                    setStayAwakeEnabled( paramsObj.getBoolean("stayAwakeEnabled") );
                }
                else if(cmd.equals(CMD_SWITCH_VIEW)){
                    switchView();
                }
                else if(cmd.equals(CMD_LAUNCH_BATTLESCREEN)){
                    launchBattlescreen();
                }
                else if(cmd.equals(CMD_LAUNCH_COMMANDER)){
                    launchCommander(paramsObj);
                }
            }
            catch (JSONException e) {}
        }

        public void alert(String message) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

        public void goExternal(String url) {
            // Hands the URL to whatever app handles ACTION_VIEW for its scheme.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        public void svplayer(String url) {
            // Opens the bundled video player on the given URL with its play button shown.
            Intent intent = new Intent(mContext, PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("setPlayButtonVisible", true);
            startActivity(intent);
        }

        public void scanQRCode() {
            // On devices without a camera the command does nothing and the page gets no scan
            // event. onCreate leaves "scanQRCode" out of the user agent capabilities in the same
            // case.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Intent intent = new Intent(mContext, ZBarScannerActivity.class);
                // 64: QR code symbology
                intent.putExtra("SCAN_MODES", new int[]{64});
                // The result comes back through onActivityResult under this request code.
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_QRSCAN);
            }
        }

        public void showSplash() {
            // Called from the bridge thread, so the view change is posted to the UI thread.
            runOnUiThread(new Runnable(){
                public void run() {
                    splashView.setVisibility(View.VISIBLE);

                }
            });
        }

        public void hideSplash() {
            runOnUiThread(new Runnable(){
                public void run() {
                    splashView.setVisibility(View.GONE);
                }
            });
        }

        public void handleWebSocket(JSONObject params) {
            // Returns false and drops the command when the factory is not initialized, i.e. before
            // onResume or after onPause.
            webSockets.execute( params );
        }

        public void setStayAwakeEnabled(final boolean stayAwakeEnabled) {
            runOnUiThread(new Runnable(){
                public void run() {
                    // Keep-screen-on applies while the WebView is visible, so leaving the activity
                    // ends it.
                    mainWebView.setKeepScreenOn( stayAwakeEnabled );
                }
            });
        }

        public void switchView() {
            // Starts the phone layout's activity and finishes this one, so Back does not return to
            // the tablet view.
            Intent intent = new Intent(mContext, com.ea.bf3bl.phone.MainActivity.class);
            startActivity(intent);
            finish();
        }

        public void launchBattlescreen() {
            Intent intent = new Intent(mContext, SmartGlassCanvasActivity.class);
            startActivity(intent);
        }

        public void launchCommander(JSONObject params) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets one fixed external activity by package and class name.
            intent.setComponent(new ComponentName("com.ea.game.warsawcommander_row", "com.frostbite.firstcontact.GameActivity"));
            
            // If commander is not installed, handle it
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
            // An empty query result means no installed app provides that component, so the page
            // receives an 'apperror' event instead of a crash from startActivity.
            if (activities.size() == 0) {
                execJS("touch.trigger('apperror', { error: 'commandernotinstalled' });");
            }
            else {
                // Example: params {"server":"abc"} becomes the string extra "-server" = "abc". A
                // key whose value cannot be read as a string is skipped.
                Iterator<String> iter = params.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        // Parameters are passed prefixed with a dash
                        intent.putExtra("-" + key, params.getString(key));
                    } catch (JSONException e) {}
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Resolves the base URL in order: a fallback literal, then the manifest metadata entry
     * "BattlelogURL", then, when the "battlelog_environment" preference is set, either the custom
     * URL preference or that environment's entry from the environments string resource. The value
     * has no trailing slash, since callers append "/bf4/".
     */
    private String getBattlelogURL() {
        String battlelogURL = "http://web.example";

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            battlelogURL = appInfo.metaData.getString("BattlelogURL");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load app metadata - " + e.getMessage());
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String environment = sharedPref.getString("battlelog_environment", null);
        if (environment != null) {
            if (environment.equals("custom")) {
                // A custom environment with no stored URL yields "", so pages load relative to an
                // empty base.
                battlelogURL = sharedPref.getString("battlelog_url", "");
            }
            else {
                try {
                    JSONObject envs = new JSONObject(getString(R.string.environments));
                    // The resource is a JSON object keyed by environment name. An unknown name
                    // throws, and the catch keeps the URL from the earlier steps.
                    battlelogURL = envs.getJSONObject(environment).getString("BattlelogURL");
                }
                catch (JSONException e) {}
            }
        }

        return battlelogURL;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so this only turns the checked exception into
            // an unchecked one.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    ///// Google Cloud Messaging (GCM) /////
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String PREFS_GCM_REG_ID = "registrationId";
    static final String PREFS_APP_VERSION = "appVersion";
    static final String PREFS_GCM_REG_ID_EXPIRES = "registrationIdExpirationTime";

    /**
     * 24 * 60 * 60 * 1000 * 7 = 604,800,000 ms, i.e. seven days. Fits in a long, and since the
     * first factor is an int, the product also fits in an int.
     */
    static final long GCM_REG_ID_LIFETIME = 24/*hrs*/ * 60/*min*/ * 60/*sec*/ * 1000/*ms*/ * 7/*days*/;

    /**
     * Client for push-messaging registration, created in onCreate.
     */
    GoogleCloudMessaging gcm;
    /**
     * Application context set in onCreate. getBattlelogURL and isGCMRegistrationExpired read it,
     * so they need onCreate to have run.
     */
    Context context;
    /**
     * Written from registerGCM's background thread once registration succeeds.
     */
    String regid;


    ///// Handle WebSockets for Mobile Platforms /////
    WebSocketFactory webSockets;

    /**
     * Keeps native WebSocket connections for the page, keyed by an id the page picks. Each socket
     * event is reported back by calling touch.device.onWebSocketEvent(id, {"event":...,
     * "value":...}) in the page.
     */
    public class WebSocketFactory {
        /**
         * Open timeout in milliseconds passed to client.open.
         */
        private static final int CONNECTION_TIMEOUT = 5000;

        /**
         * Null until initialize and again after destroy. create checks for this before use.
         */
        private WebSocketClientFactory _factory;
        /**
         * Maps the page's callback id to its open connection. Entries are added in onOpen and
         * removed in onClose or stop, and a null map means the factory is destroyed.
         */
        private SparseArray<WebSocket.Connection> _conn;

        // The bridge's commands, the sockets' threads and onPause all change the connections, so
        // each of them takes this factory's lock for it.
        public synchronized void initialize() {
            // Each onResume builds a fresh factory and map, because onPause destroyed the previous
            // ones.
            _factory = new WebSocketClientFactory();
            _factory.setBufferSize(4096);
            _conn = new SparseArray<WebSocket.Connection>();

            try {
                // A failed start is swallowed. Later opens then fail and reach the page as onerror
                // events.
                start();
            } catch ( Exception e) {}
        }

        /**
         * Expects {"action":"create"|"send"|"close","id":n,...}. The work is posted to a Handler
         * on the calling thread's looper, and true only means it was queued.
         */
        public boolean execute( final JSONObject params ) {
            if(_conn==null) {
                return false;
            }

            Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        String action = params.getString("action");
                        int id = params.getInt("id");

                        if ("create".equals(action)) {
                            create(id, params.getString("uri"), params.getString("protocol"), params.getString("origin"));
                        }
                        else if ("send".equals(action)) {
                            send(id, params.getString("data"));
                        }
                        else if ("close".equals(action)) {
                            close(id);
                        }
                    } catch (JSONException e) {
                    } catch (IOException e) {
                        // Only send throws IOException. It is reported to the page as onerror
                        // under the command's id.
                        execJS("touch.device.onWebSocketEvent(" + params.optInt("id") + ", " + createCallbackJSON("onerror", e.toString()).toString() + ");");
                    }
                }
            };
            handler.post(runnable);

            return true;
        }

        public synchronized void reset() {
            try {
                // Closes every connection, then restarts the same client factory.
                stop().start();
            } catch (Exception e) {}
        }

        public synchronized void destroy() {
            try {
                stop();
            } catch (Exception e) {}
            // Cleared before the factory goes away, so late onOpen and onClose callbacks and get()
            // see null and do nothing. execute returns false until the next initialize.
            _conn = null;

            _factory.destroy();
            _factory = null;
        }

        /**
         * A null factory returns without any callback, so the page gets neither onopen nor
         * onerror. Empty protocol or origin strings leave the client defaults.
         */
        private void create(final int callbackId, String uri, String protocol, String origin) {
            if (_factory == null) {
                return;
            }

            WebSocketClient client = _factory.newWebSocketClient();
            // 10 * 1024 * 1024 = 10,485,760 characters for the largest accepted text message.
            client.setMaxTextMessageSize(10*1024*1024);

            if(protocol.length() > 0)
                client.setProtocol(protocol);

            if(origin.length() > 0) {
                client.setOrigin(origin);
            }

            try {
                // The connection is stored only in onOpen. Until then, send and close for this id
                // find nothing and are ignored.
                client.open(createURI(uri), new WebSocket.OnTextMessage() {
                    public void onOpen(WebSocket.Connection conn) {

                        // store connection, unless the factory was destroyed meanwhile
                        synchronized (WebSocketFactory.this) {
                            if (_conn != null)
                                _conn.put(callbackId, conn);
                        }

                        // perform the onopen callback
                        JSONObject json = createCallbackJSON("onopen", null);
                        // The onopen event has no "value" field, because createCallbackJSON skips
                        // null values.
                        execJS("touch.device.onWebSocketEvent(" + callbackId + ", " + json.toString() + ");");
                    }

                    public void onMessage(String data) {
                        // perform the onmessage callback
                        JSONObject json = createCallbackJSON("onmessage", data);
                        execJS("touch.device.onWebSocketEvent(" + callbackId + ", " + json.toString() + ");");
                    }

                    public void onClose(int closeCode, String message) {
                        // remove the connection
                        synchronized (WebSocketFactory.this) {
                            if (_conn != null)
                                _conn.remove(callbackId);
                        }

                        // perform the onclose callback
                        JSONObject json = createCallbackJSON("onclose", closeCode);
                        // The value is the integer close code, passed as an Object and stored as a
                        // JSON number.
                        execJS("touch.device.onWebSocketEvent(" + callbackId + ", " + json.toString() + ");");
                    }
                }, CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (final Exception e) {
                // perform the onerror callback
                JSONObject json = createCallbackJSON("onerror", e.toString());
                // URI syntax errors, open failures and timeouts all arrive here as one onerror
                // event carrying the exception text.
                execJS("touch.device.onWebSocketEvent(" + callbackId + ", " + json.toString() + ");");
            }
        }

	/*
	* Adds the default port for ws/wss URIs that have none.
	*/
        private URI createURI(String uriString) throws URISyntaxException {

            URI uri = new URI(uriString);
            int port = uri.getPort();
            if (port == -1) {
                if ("ws".equals(uri.getScheme())) {
                    port = 80;
                } else if ("wss".equals(uri.getScheme())) {
                    port = 443;
                }

                // Also runs for other schemes without a port. The port then stays -1 and the URI
                // is rebuilt without one.
                uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), port, uri.getPath(), uri.getQuery(), uri.getFragment());
            }

            return uri;
        }

        /**
         * An unknown or not-yet-open id is silently ignored.
         */
        private void send(final int callbackId, String data) throws IOException {
            WebSocket.Connection conn = get(callbackId);
            if (conn == null) {
                return;
            }

            conn.sendMessage(data);
        }

        /**
         * Closing fires the connection's onClose, which removes the map entry and notifies the
         * page.
         */
        private void close(final int callbackId) {
            WebSocket.Connection conn = get(callbackId);
            if (conn == null) {
                return;
            }

            conn.close();
        }

        /**
         * Synchronized with the socket threads' map updates, and null-safe after destroy.
         */
        private synchronized WebSocket.Connection get(final int callbackId) {
            return _conn != null ? _conn.get(callbackId) : null;
        }

        /**
         * Returns null only if put fails, which for a non-null event string and these value types
         * does not happen.
         */
        private JSONObject createCallbackJSON(String event, Object value) {
            JSONObject json = new JSONObject();

            try {
                json.put("event", event);
                if(value != null) {
                    json.put("value", value);
                }
            } catch(JSONException e) {
                json = null;
            }

            return json;
        }

        /**
         * Returns this so reset can chain stop().start().
         */
        private WebSocketFactory start() throws Exception {
            _factory.start();
            return this;
        }

        /**
         * Closes each still-open connection and empties the map before stopping the factory.
         * Callers hold the factory's lock, so socket threads cannot change the map during the
         * loop.
         */
        private WebSocketFactory stop() throws Exception {
            if(_conn != null) {
                for(int i = 0; i < _conn.size(); i++) {
                    if(_conn.valueAt(i).isOpen()) {
                        _conn.valueAt(i).close();
                    }
                }
                _conn.clear();
            }

            _factory.stop();
            return this;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up push registration, the WebView, its bridge and clients, and the socket factory,
        // then loads the start page. Only the factory object is created here; it is started in
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ///// Google Cloud Messaging /////
        gcm = GoogleCloudMessaging.getInstance(this);
        context = getApplicationContext();

        // Get GCM registration id
        regid = getGCMRegistrationId(context);
        // An empty id means none is stored, the app version changed, or the stored id expired, and
        // registration then runs in the background. The id logged below is still the old value,
        // because registration finishes later.
        if (regid.length() == 0) {
            registerGCM();
        }
        Log.v(TAG, "regid: " + regid);

        List<String> capabilities = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        // The capability list goes into the user agent below, e.g. "Capabilities: scanQRCode;"
        // with a camera and "Capabilities: ;" without one.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            capabilities.add("scanQRCode");
        }

        ///// Init Splash /////
        splashView = findViewById(R.id.splash);

        ///// Init WebView /////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The guard keeps this call off platform levels older than KitKat, where it does not
            // exist, which is what the NewApi suppression covers.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mainWebView = (WebView) findViewById(R.id.BattlelogWebView);
        mainWebView.setBackgroundColor(Color.parseColor("#000000"));
        // Exposes the bridge to page script under the name given here.
        mainWebView.addJavascriptInterface(new BattlelogHybridInterface(this), "BattlelogMobile");

        WebSettings mainWebViewSettings = mainWebView.getSettings();
        mainWebViewSettings.setJavaScriptEnabled(true);
        mainWebViewSettings.setDomStorageEnabled(true);
        // Web database files go under the app's files directory, in a folder named after the
        // package.
        mainWebViewSettings.setDatabasePath(getApplicationContext().getFilesDir().getPath() + "/" + getApplicationContext().getPackageName() + "/databases/");
        mainWebViewSettings.setSupportZoom(false);
        mainWebViewSettings.setSaveFormData(false);
        mainWebViewSettings.setSavePassword(false);
        mainWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        float dpWidth = metrics.widthPixels / density;

        // Appended to the default agent, e.g. " BattlelogMobile/1.0 (Language: en; Capabilities:
        // scanQRCode; Dimensions: 1536x2048; Density: 2.0; )".
        String userAgent = "BattlelogMobile/" + getAppVersionName(context) + " ";
        userAgent += "(";
        userAgent += "Language: " + Locale.getDefault().getLanguage() + "; ";
        userAgent += "Capabilities: " + TextUtils.join(",", capabilities) + "; ";
        userAgent += "Dimensions: " + metrics.widthPixels + "x" + metrics.heightPixels + "; ";
        userAgent += "Density: " + metrics.density + "; ";
        userAgent += ")";

        mainWebViewSettings.setUserAgentString(mainWebViewSettings.getUserAgentString() + " " + userAgent);

        // 1024: web target width
        // initial zoom level = physical device dpWidth / dp target width * 100
        final float dpBattlelogWidth = 1024 / density;
        // Density cancels out, so the scale is widthPixels / 1024 * 100. Example: 1536 px at
        // density 2 gives dpWidth 768 and a target of 512 dp, so the scale is 150 (percent).
        final float zoomLevel = (dpWidth / dpBattlelogWidth) * 100;
        mainWebView.setInitialScale((int) zoomLevel);

        // Starting our factory
        webSockets = new WebSocketFactory();
        // Must be set before loadUrl so that the first page load already uses the link and error
        // handling.
        mainWebView.setWebViewClient(new BattlelogWebViewClient());
        mainWebView.setWebChromeClient(new BattlelogWebChromeClient(this));

        // Load battlelog (or the custom URL for a deep-linking intent)
        String url = getBattlelogURL() + "/bf4/";

        Uri intentData = getIntent().getData();
        if (intentData != null) {
            url += intentData.getSchemeSpecificPart().replaceFirst("^//", "");
        }

        mainWebView.loadUrl(url);
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Each resume registers crash reporting, starts a fresh socket factory, clears this app's
     * notifications and warns when there is no network. The factory has to be initialized here
     * because onPause destroys it.
     */
    @Override
    public void onResume() {
        super.onResume();

        ///// Set up HockeyApp crash manager /////
        try {
            // A missing string resource throws NotFoundException, which is caught below, so the
            // app runs without crash reporting.
            String hockeyAppId = getResources().getString(R.string.HockeyAppId);
            CrashManager.register(this, hockeyAppId);
            Log.v(TAG, "Using HockeyAppId \"" + hockeyAppId + "\".");
        }
        catch (Resources.NotFoundException e) {
            Log.v(TAG, "Could not find HockeyAppId.");
        }
        ///// End HockeyApp crash manager /////

        webSockets.initialize();

        // Clear all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        /* If there is no internet show a dialog (not cancellable) */
        if(!isNetworkAvailable()) {
            // Not cancellable, so the user must tap OK. The button only dismisses the dialog and
            // does not retry anything.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("There is currently no internet connection available. An internet connection is required for access to Battlelog features.")
                .setCancelable(false)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Closes all sockets and destroys the factory on every pause. The page's later socket commands
     * are dropped until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        webSockets.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mainWebView.canGoBack()) {
            mainWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A successful scan fires 'scannedqrcode' with the code, and a cancelled scan fires it with no
     * payload, so the page can tell the two apart. Other result codes fire nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ACTIVITY_REQUEST_CODE_QRSCAN:
                if(resultCode == RESULT_OK){
                    String qrCode = data.getStringExtra("SCAN_RESULT");
                    // JSONObject.quote escapes the code into a quoted string literal, so quotes in
                    // the scanned text do not break the script.
                    execJS("touch.trigger('scannedqrcode', { code: " + JSONObject.quote(qrCode) + " });");
                }
                else if(resultCode == RESULT_CANCELED){
                    execJS("touch.trigger('scannedqrcode');");
                }
                break;
        }
    }

    /**
     * Runs script in the current page by loading a javascript: URL. Posting to the UI thread lets
     * the bridge and socket threads call it.
     */
    private void execJS(final String command) {
        runOnUiThread(new Runnable(){
            public void run() {
                mainWebView.loadUrl("javascript:" + command);
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null when the device has no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    ///// Google Cloud Messaging (GCM) /////
    private SharedPreferences getSharedPreferences(Context context) {
        // A private preferences file named after this class, separate from the default preferences
        // that getBattlelogURL reads.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private String getGCMRegistrationId(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String registrationId = prefs.getString(PREFS_GCM_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "GCM Registration - Registration ID not found.");
            return "";
        }

        // Check if app was updated; if so, the registration ID is discarded
        int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
        // The version code is stored with the id. If none was stored, Integer.MIN_VALUE never
        // matches a real version, so the id is treated as missing.
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.v(TAG, "GCM Registration - App version changed.");
            return "";
        }

        // Check if the expiration time of the registration ID has passed
        if(isGCMRegistrationExpired()){
            Log.v(TAG, "GCM Registration - Registration ID is expired.");
            return "";
        }

        return registrationId;
    }

    private boolean isGCMRegistrationExpired(){
        // When no expiry is stored, -1 is always in the past, so the id counts as expired.
        long expirationTime = getSharedPreferences(context).getLong(PREFS_GCM_REG_ID_EXPIRES, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Registers on a background thread because the register call blocks. A failure leaves nothing
     * stored, so the next onCreate tries again.
     */
    private void registerGCM() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The regid field is written from the background thread, and nothing waits for
                    // it.
                    regid = gcm.register(GCM_SENDER_ID);
                    msg = regid;

                    // Persist the regID - no need to register again
                    setGCMRegistrationId(context, msg);

                    Log.v(TAG, "GCM Registration - Device registered, registration id=" + msg);

                } catch (IOException ex) {
                    msg = "";
                    Log.v(TAG, "GCM Registration - Error: " + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {}
        }.execute(null, null, null);
    }

    /**
     * Stores the id, the current version code and an expiry seven days from now in one commit.
     * Example: saved at time T, it expires at T + 604,800,000 ms.
     */
    private void setGCMRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(context);
        int appVersion = getAppVersionCode(context);

        long expirationTime = System.currentTimeMillis() + GCM_REG_ID_LIFETIME;

        SharedPreferences.Editor editor = prefs.edit();
        Log.v(TAG, "Saving regId on app version " + appVersion);
        editor.putString(PREFS_GCM_REG_ID, regId);
        editor.putInt(PREFS_APP_VERSION, appVersion);
        Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PREFS_GCM_REG_ID_EXPIRES, expirationTime);
        // commit writes the values synchronously. That is fine here, because this runs on
        // registerGCM's background thread.
        editor.commit();
    }
}
