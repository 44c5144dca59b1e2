/*
 * Hosts a hybrid web app in a full-screen WebView and serves as the native end of a JSON command
 * bridge. On creation it applies the analytics opt-out, reads or starts a GCM registration,
 * configures the WebView, queues any launch extras as a push payload and loads the URL from
 * preferences or a bundled asset. The page calls sendCommandJson. "ready" answers with a config
 * object through app.init_hybrid and records the web app host that keeps navigation inside the
 * view. "initCompleted" hides the splash and flushes the queued payloads. Every call back into the
 * page goes through execJS on the UI thread, and session info, token info and the GCM id share one
 * private preferences file stamped with the app version code.
 */
package com.ea.bf3bl.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.ea.bf3bl.BattlescreenActivity;
import com.ea.bf3bl.R;
import com.ea.bf3bl.smartglass.SmartGlassCanvasActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quamerix.sdk.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.hockeyapp.android.CrashManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private WebView mainWebView;
	/**
	 * Holds push payloads that arrive before the page has sent initCompleted; it is a concurrent
	 * queue because onCreate adds on the UI thread while the bridge drains it on the WebView's
	 * JavaScript bridge thread.
	 */
	private ConcurrentLinkedQueue<JSONObject> pushNotificationQueue = new ConcurrentLinkedQueue<JSONObject>();
	private View splashView;

	GoogleCloudMessaging gcm;
	/**
	 * Empty string when no valid id is stored; registerGCM overwrites it from a background thread,
	 * so ready() sends whatever value is present at that moment.
	 */
	String regid;
	// Host of the web app that ready() handed to the page
	volatile String webAppHost;

	// Defines
	static final String TAG = "Battlelog";
	static final String TAG_WEBVIEW = "BattlelogWebView";
	static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String PREFS_SESSION_INFO = "sessionInfo";
	static final String PREFS_TOKEN_INFO = "tokenInfo";
	static final String PREFS_GCM_REG_ID = "registrationId";
	static final String PREFS_GCM_REG_ID_EXPIRES = "registrationIdExpirationTime";
	static final String PREFS_APP_VERSION = "appVersion";
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which stays below Integer.MAX_VALUE, so the int
	 * arithmetic does not overflow before widening to long.
	 */
	static final long GCM_REG_ID_LIFETIME = 7 * 24 * 60 * 60 * 1000; // 7 days
	/**
	 * Matched in onActivityResult to tell the QR scanner's result apart from other activities.
	 */
	static final int ACTIVITY_REQUEST_CODE_QRSCAN = 0;

	Context context;
	Tracker tracker;

	/**
	 * Returns null only for a null bundle; Bundle.getString yields null for values that are not
	 * Strings, so such keys are dropped, e.g. {msg:"hi", count:3} becomes {"msg":"hi"}.
	 */
	private JSONObject bundleToJson(Bundle data) {
		JSONObject obj = null;
		if (data != null) {
			obj = new JSONObject();
			for (String key : data.keySet()) {
				String val = data.getString(key);
				if (val != null) {
					try {
						obj.put(key, val);
					} catch (JSONException e) {
						Log.w(TAG, "bundleToJson: Could not put value for key \"" + key + "\".");
					}
				}
			}
		}
		return obj;
	}

	/**
	 * app.onPushNotification receives the payload as a JSON text string, not as an object.
	 */
	private void forwardPushNotification(JSONObject obj) {
		// Pass the JSON text as a properly escaped JS string literal
		execJS("app.onPushNotification(" + JSONObject.quote(obj.toString()) + ")");
	}

	/**
	 * Drains the queue in FIFO order until poll returns null; poll removes each item, so a payload
	 * is forwarded at most once even if this runs again.
	 */
	private void forwardQueuedPushNotifications() {
		Log.v(TAG, "MainActivity: forwardQueuedPushNotifications here!");
		JSONObject obj = pushNotificationQueue.poll();
		while (obj != null) {
			Log.v(TAG, "MainActivity: Forwarding JSON data \"" + obj + "\".");
			forwardPushNotification(obj);
			obj = pushNotificationQueue.poll();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Tracker
		tracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");

		// Parse preferences
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Defaults to true, so analytics stay on until the page turns them off; this
		// activity-level file is the one setUsageSharingEnabled writes and ready() reads, separate
		// from the class-named file used for session data.
		boolean usageSharingEnabled = preferences.getBoolean("usageSharingEnabled", true);
		GoogleAnalytics.getInstance(this).setAppOptOut(!usageSharingEnabled);

		// Tracking
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// "&t" and "&cd" are the Measurement Protocol hit type and screen name, so this records an
		// appview of the loading screen.
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "LoadingView");
		tracker.send(hitParameters);

		// GCM / Push notifications
		gcm = GoogleCloudMessaging.getInstance(this);
		context = getApplicationContext();
		regid = getGCMRegistrationId(context);

		// An empty id starts an asynchronous registration; regid stays empty until that background
		// task stores a new one.
		if (regid.length() == 0) {
			registerGCM();
		}
		Log.v(TAG, "regid: " + regid);

		// Enable remote debugging for WebView
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// The capability list ends up in the user agent, so the page can tell whether a QR scan
		// request will be honoured.
		List<String> capabilities = new ArrayList<String>();
		PackageManager pm = this.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			capabilities.add("scanQRCode");
		}

		splashView = findViewById(R.id.splash);

		mainWebView = (WebView) findViewById(R.id.BattlelogWebView);

		// Immersive mode:
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN; // 4 - requires api 16
		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 4096 - requires api 19
		// Any exception here is swallowed so the rest of the WebView setup still runs.
		try {
			mainWebView.setSystemUiVisibility(uiOptions);
		} catch (Exception e) {
		}

		// Set up JS / Java interfaces and bridge
		mainWebView.addJavascriptInterface(new BattlelogHybridInterface(this), "BattlelogMobile");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Below Jelly Bean the view gets black at alpha 1 of 255, which is nearly transparent.
			mainWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		// Main WebView: Configure WebView settings
		WebSettings mainWebViewSettings = mainWebView.getSettings();
		mainWebViewSettings.setJavaScriptEnabled(true);
		mainWebViewSettings.setDomStorageEnabled(true);
		mainWebViewSettings.setSupportZoom(false);
		mainWebViewSettings.setSaveFormData(false);

		// Main WebView: Configure WebView Cache settings
		File extCacheDir = getExternalCacheDir();
		String appCachePath;
		// Uses the external cache directory only when storage is mounted and the directory exists,
		// and otherwise falls back to internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				extCacheDir != null) {
			// Can read and write from/to the external storage
			appCachePath = extCacheDir.getPath();
		} else {
			appCachePath = getCacheDir().getPath();
		}
		mainWebViewSettings.setAllowFileAccess(true);
		mainWebViewSettings.setAppCachePath(appCachePath);
		mainWebViewSettings.setAppCacheEnabled(true);
		mainWebViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mainWebViewSettings.setDatabasePath(getApplicationContext().getFilesDir().getPath() + "/" + getApplicationContext().getPackageName() + "/databases/");
		}

		// Main WebView: Password and render priority settings
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mainWebViewSettings.setSavePassword(false);
			mainWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}

		// Main WebView: File URL access settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mainWebViewSettings.setAllowUniversalAccessFromFileURLs(true);
		}

		// Screen metrics are read once here for the user agent; later rotation does not update the
		// string.
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Main WebView: Set user agent string
		String userAgent = "BattlelogMobile/" + getAppVersionName(context) + " ";
		userAgent += "(";
		userAgent += "Language: " + Locale.getDefault().getLanguage() + "; ";
		userAgent += "Capabilities: " + TextUtils.join(",", capabilities) + "; ";
		userAgent += "Dimensions: " + metrics.widthPixels + "x" + metrics.heightPixels + "; ";
		userAgent += "Density: " + metrics.density + "; ";
		userAgent += ")";
		mainWebViewSettings.setUserAgentString(mainWebViewSettings.getUserAgentString() + " " + userAgent);

		// Main WebView: Binding of callbacks. Only the web app's pages stay in the view, where the
		// bridge answers them; other web pages open in the browser.
		mainWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// webAppHost is null until ready() runs, and TextUtils.equals(host, null) is false
				// for any non-null host, so before then every http(s) link with a host opens
				// externally. Non-http schemes such as file: always stay in the view.
				if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && !TextUtils.equals(uri.getHost(), webAppHost)) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		});
		mainWebView.setWebChromeClient(new BattlelogWebChromeClient(this));

		// Parse intent
		Intent intent = getIntent();
		Log.v("URL", "Action: " + intent.toString());
		Log.v(TAG, "Action: " + intent.toString());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Got data, queue it until the web app has initialized.
			JSONObject jsonData = bundleToJson(extras);
			Log.v(TAG, "MainActivity got JSON data: \"" + jsonData.toString() + "\".");
			pushNotificationQueue.add(jsonData);
		} else {
			Log.v(TAG, "MainActivity got null extras.");
		}

		// Load URL from preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String baseUrl = sharedPref.getString("web_app_url", null);
		// A null or empty preference falls back to the bundled asset page.
		if (baseUrl == null || baseUrl.equals("")) {
			baseUrl = "file:///android_asset/hybrid.html";
		}

		// Check for URL in the intent
		Uri uri = intent.getData();
		String realUrl = baseUrl;
		if ((uri != null) && uri.toString().startsWith("se.dice.bf4.battlelog")) {
			realUrl = baseUrl + "#bf4/servers";
		}

		// Load URL into WebView
		mainWebView.loadUrl(realUrl);
	}

	/**
	 * Commands arrive as {"cmd": name, "params": {...}} and are dispatched by name. Handlers that
	 * touch views post to the UI thread because bridge calls do not run on it.
	 */
	public class BattlelogHybridInterface {
		static final String CMD_READY = "ready";
		static final String CMD_INIT_COMPLETED = "initCompleted";
		static final String CMD_SET_USAGE_SHARING = "setUsageSharingEnabled";
		static final String CMD_TRACK_EVENT = "trackEvent";
		static final String CMD_TRACK_SCREEN = "trackScreen";
		static final String CMD_SAVE_SESSION_AND_TOKEN_INFO = "saveSessionAndToken";
		static final String CMD_ALERT = "alert";
		static final String CMD_GO_EXTERNAL = "goExternal";
		static final String CMD_PING_SERVERS = "pingServers";
		static final String CMD_SVPLAYER = "svplayer";
		static final String CMD_SCAN_QR_CODE = "scanQRCode";
		static final String CMD_SHOW_SPLASH = "showSplash";
		static final String CMD_HIDE_SPLASH = "hideSplash";
		static final String CMD_SET_STAYAWAKE = "setStayAwakeEnabled";
		static final String CMD_LAUNCH_BATTLESCREEN = "launchBattlescreen";
		static final String CMD_LAUNCH_SMARTGLASS = "launchSmartGlass";
		static final String CMD_LAUNCH_COMMANDER = "launchCommander";

		Context mContext;

		BattlelogHybridInterface(Context c) {
			mContext = c;
		}

		/**
		 * "params" must be an object even for commands that take none: a missing "params" or a
		 * missing parameter key throws JSONException, and the command is then dropped silently.
		 * Unknown command names fall through and do nothing. Example:
		 * {"cmd":"trackScreen","params":{"name":"Home"}} calls trackScreen("Home").
		 */
		@JavascriptInterface
		public void sendCommandJson(String json) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				String cmd = jsonObj.getString("cmd");
				JSONObject paramsObj = jsonObj.getJSONObject("params");
				if (cmd.equals(CMD_READY)) {
					ready();
				} else if (cmd.equals(CMD_INIT_COMPLETED)) {
					initCompleted();
				} else if (cmd.equals(CMD_SET_USAGE_SHARING)) {
					setUsageSharingEnabled(paramsObj.getBoolean("usageSharingEnabled"));
				} else if (cmd.equals(CMD_TRACK_EVENT)) {
					trackEvent(paramsObj.getString("category"), paramsObj.getString("action"), paramsObj.getString("label"), paramsObj.getString("value"));
				} else if (cmd.equals(CMD_TRACK_SCREEN)) {
					trackScreen(paramsObj.getString("name"));
				} else if (cmd.equals(CMD_SAVE_SESSION_AND_TOKEN_INFO)) {
					setSessionInfo(mContext, paramsObj.getString("sessionInfo"));
					setTokenInfo(mContext, paramsObj.getString("tokenInfo"));
				} else if (cmd.equals(CMD_ALERT)) {
					alert(paramsObj.getString("message"));
				} else if (cmd.equals(CMD_GO_EXTERNAL)) {
					goExternal(paramsObj.getString("url"));
				} else if (cmd.equals(CMD_PING_SERVERS)) {
					pingServers(paramsObj.getJSONObject("servers"));
				} else if (cmd.equals(CMD_SVPLAYER)) {
					svplayer(paramsObj.getString("url"));
				} else if (cmd.equals(CMD_SCAN_QR_CODE)) {
					scanQRCode();
				} else if (cmd.equals(CMD_SHOW_SPLASH)) {
					showSplash();
				} else if (cmd.equals(CMD_HIDE_SPLASH)) {
					hideSplash();
				} else if (cmd.equals(CMD_SET_STAYAWAKE)) {
					setStayAwakeEnabled(paramsObj.getBoolean("stayAwakeEnabled"));
				} else if (cmd.equals(CMD_LAUNCH_BATTLESCREEN)) {
					launchBattlescreen(paramsObj.getString("game"), paramsObj.getString("ip"), paramsObj.getString("port"), paramsObj.getString("token"));
				} else if (cmd.equals(CMD_LAUNCH_SMARTGLASS)) {
					launchSmartglass(paramsObj.getString("game"));
				} else if (cmd.equals(CMD_LAUNCH_COMMANDER)) {
					launchCommander(paramsObj);
				}
			} catch (JSONException e) {
			}
		}

		/**
		 * queryIntentActivities returns an empty list when the target component is not installed,
		 * and in that case the page gets an error instead of a launch. Each param becomes a string
		 * extra whose key has a "-" prefix, e.g. {"map":"x"} becomes extra "-map" = "x", and keys
		 * whose value getString rejects are skipped.
		 */
		public void launchCommander(JSONObject params) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName("com.ea.game.warsawcommander_row", "com.frostbite.firstcontact.GameActivity"));
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
			if (activities.size() == 0) {
				execJS("app.errorTriggered('apperror', { error: 'commandernotinstalled' });");
			} else {
				Iterator<String> iter = params.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						intent.putExtra("-" + key, params.getString(key));
					} catch (JSONException e) {
					}
				}
				startActivity(intent);
			}
		}

		/**
		 * Builds the config in layers: manifest meta-data first, then the "battlelog_environment"
		 * preference overrides it. "custom" reads each value from preferences, while any other
		 * name is looked up in the R.string.environments JSON. Values left null are left out of
		 * the config. Finally it records the host and calls app.init_hybrid.
		 */
		public void ready() {
			String battlelogURL = null;
			String battlelogCDNURL = null;
			JSONArray beaconpushServers = null;
			String beaconpushOperator = null;

			// Load environment information from the application manifest's metadata
			try {
				// Any failure here, including an application without meta-data, leaves all four
				// values null.
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = appInfo.metaData;
				battlelogURL = metaData.getString("BattlelogURL");
				battlelogCDNURL = metaData.getString("BattlelogCDNURL");
				String serversStr = metaData.getString("BeaconpushServers");
				if (serversStr != null) {
					// A plain comma split without trimming, e.g. "h1,h2" becomes ["h1","h2"] and
					// "h1, h2" keeps the leading space.
					beaconpushServers = new JSONArray(Arrays.asList(serversStr.split(",")));
				}
				beaconpushOperator = metaData.getString("BeaconpushOperator");
			} catch (Exception e) {
			}

			// Load environment information from the preferences
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String environment = sharedPref.getString("battlelog_environment", null);
			if (environment != null) {
				if (environment.equals("custom")) {
					// The custom branch overwrites every value, even with null when a preference
					// is unset, so a custom environment without a URL removes the manifest URL.
					battlelogURL = sharedPref.getString("battlelog_url", null);
					battlelogCDNURL = sharedPref.getString("battlelog_cdn_url", null);
					String serversStr = sharedPref.getString("battlelog_beaconpush_servers", null);
					if (serversStr != null) {
						beaconpushServers = new JSONArray(Arrays.asList(serversStr.split(",")));
					}
					beaconpushOperator = sharedPref.getString("battlelog_beaconpush_operator", null);
				} else {
					try {
						// An unknown environment name throws at getJSONObject and keeps the
						// manifest values; a key missing later leaves the values already copied in
						// place.
						JSONObject envs = new JSONObject(getString(R.string.environments));
						JSONObject envJson = envs.getJSONObject(environment);
						battlelogURL = envJson.getString("BattlelogURL");
						battlelogCDNURL = envJson.getString("BattlelogCDNURL");
						beaconpushServers = envJson.getJSONArray("BeaconpushServers");
						beaconpushOperator = envJson.getString("BeaconpushOperator");
					} catch (Exception e) {
					}
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			JSONObject config = new JSONObject();

			// If a put throws, the remaining keys are skipped, but the page still receives the
			// partial config.
			try {
				if (battlelogURL != null) {
					config.put("battlelogURL", battlelogURL);
				}
				if (battlelogCDNURL != null) {
					config.put("battlelogCDNURL", battlelogCDNURL);
				}
				if (beaconpushServers != null) {
					config.put("beaconpushServers", beaconpushServers);
				}
				if (beaconpushOperator != null) {
					config.put("beaconpushOperator", beaconpushOperator);
				}
				config.put("deviceName", android.os.Build.MODEL);
				config.put("deviceLanguage", Locale.getDefault().getLanguage());
				config.put("deviceCountry", Locale.getDefault().getCountry());
				config.put("pushId", regid);
				boolean isTablet = getResources().getBoolean(R.bool.isTablet);
				config.put("isDeviceTablet", isTablet);
				config.put("bundleId", getApplicationContext().getPackageName());
				config.put("bundleVersion", getAppVersionCode(mContext));
				config.put("bundleShortVersionString", getAppVersionName(mContext));
				config.put("usageSharingEnabled", preferences.getBoolean("usageSharingEnabled", true));
				// Both values come back empty after an app upgrade because of the version-code
				// check in their getters.
				config.put("sessionInfo", getSessionInfo(mContext));
				config.put("tokenInfo", getTokenInfo(mContext));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to build app config json", e);
			}
			webAppHost = battlelogURL != null ? Uri.parse(battlelogURL).getHost() : null;
			execJS("javascript:app.init_hybrid(" + config.toString() + ")");
		}

		/**
		 * Hides the splash before flushing, and from this point on onNewIntent's direct forwarding
		 * is what delivers new payloads.
		 */
		public void initCompleted() {
			hideSplash();
			forwardQueuedPushNotifications();
		}

		public void setUsageSharingEnabled(boolean enabled) {
			// Set preference usageSharingEnabled
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("usageSharingEnabled", enabled);
			// commit writes synchronously to the same file onCreate reads, and the opt-out also
			// takes effect at once in this process.
			editor.commit();

			GoogleAnalytics.getInstance(mContext).setAppOptOut(!enabled);
		}

		/**
		 * Uses the default tracker rather than the tracker field, and sends all four values as
		 * strings in the hit map.
		 */
		public void trackEvent(String category, String action, String label, String value) {
			Tracker tracker = GoogleAnalytics.getInstance(mContext).getDefaultTracker();

			HashMap<String, String> hitParameters = new HashMap<String, String>();
			hitParameters.put("&t", "event");
			hitParameters.put("&ec", category); // category
			hitParameters.put("&ea", action); // action
			hitParameters.put("&el", label); // label
			hitParameters.put("&ev", value); // value

			tracker.send(hitParameters);
		}

		public void trackScreen(String name) {
			Tracker tracker = GoogleAnalytics.getInstance(mContext).getDefaultTracker();
			
			HashMap<String, String> hitParameters = new HashMap<String, String>();
			hitParameters.put("&t", "appview");
			hitParameters.put("&cd", name); // screen name

			tracker.send(hitParameters);
		}

		public void alert(String message) {
			Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
			toast.show();
		}

		/**
		 * Opens any URL through ACTION_VIEW with no host check, unlike shouldOverrideUrlLoading.
		 */
		public void goExternal(String url) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}

		/**
		 * Pings each server in turn on the calling bridge thread, so the call blocks until all
		 * have finished. The results are keyed like the input, and a failed ping is reported as
		 * roundTripMSEC 0.
		 */
		public void pingServers(JSONObject servers) {
			JSONObject pingResults = new JSONObject();
			Iterator<?> keys = servers.keys();
			while (keys.hasNext()) {
				Boolean error = false;
				String key = (String) keys.next();
				String p = "";
				String server;
				try {
					server = (String) servers.get(key);
				} catch (JSONException e1) {
					// A key whose value cannot be read gets no entry in the results.
					continue;
				}
				Log.v("PingHelper", "Trying to ping " + server);
				try {
					p = PingHelper.ping(server);
				} catch (IOException e) {
					error = true;
				} catch (InterruptedException e) {
					error = true;
				}

				if (!error) {
					Log.v("PingHelper", "ping was " + p);
					// A null ping result adds no entry for that key.
					if (p != "" && p != null) {
						JSONObject jObject = new JSONObject();
						try {
							jObject.put("ipAdress", server);
							// The result text is parsed as a double and truncated toward zero,
							// e.g. "23.7" becomes 23.
							jObject.put("roundTripMSEC", (int) Double.parseDouble(p));
							pingResults.put(key, jObject);
						} catch (JSONException e) {
							e.printStackTrace();
							error = true;
						}
					}
				}

				// Both ping exceptions and JSON failures end up here, and the server is recorded
				// with 0 ms.
				if (error) {
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("ipAdress", server);
						jObject.put("roundTripMSEC", 0);
						pingResults.put(key, jObject);
					} catch (JSONException e) {

					}
				}
			}
			execJS("app.onServerPing(" + JSONObject.quote(pingResults.toString()) + ");");
		}

		/**
		 * Passes the stream URL and a flag to show the play button to PlayerActivity.
		 */
		public void svplayer(String url) {
			Intent intent = new Intent(mContext, PlayerActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("setPlayButtonVisible", true);
			startActivity(intent);
		}

		public void scanQRCode() {
			PackageManager pm = getPackageManager();
			// Without a camera nothing starts, so the page never gets an app.qrcode callback for
			// that request.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				Intent intent = new Intent(mContext, ZBarScannerActivity.class);
				// 64: QR code symbology
				int[] scanningOpts = new int[] { 64 };
				intent.putExtra("SCAN_MODES", scanningOpts);
				// The scanned text comes back through onActivityResult under
				// ACTIVITY_REQUEST_CODE_QRSCAN.
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_QRSCAN);
			}
		}

		public void showSplash() {
			// Posted to the UI thread because bridge calls arrive on another thread, and view
			// changes must run on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					splashView.setVisibility(View.VISIBLE);
				}
			});
		}

		public void hideSplash() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					splashView.setVisibility(View.GONE);
				}
			});
		}

		public void setStayAwakeEnabled(final boolean enabled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The keep-screen-on flag only applies while the WebView is visible.
					mainWebView.setKeepScreenOn(enabled);
				}
			});
		}
		
		/**
		 * Passes the four strings through unchanged as extras with the same names.
		 */
		public void launchBattlescreen(String game, String ip, String port, String token) {
			Intent intent = new Intent(mContext, BattlescreenActivity.class);
			intent.putExtra("game", game);
			intent.putExtra("ip", ip);
			intent.putExtra("port", port);
			intent.putExtra("token", token);
			startActivity(intent);
		}
		
		public void launchSmartglass(String game) {
			Intent intent = new Intent(mContext, SmartGlassCanvasActivity.class);
			intent.putExtra("game", game);
			startActivity(intent);
		}
	}

	/**
	 * Prefixes "javascript:" and posts the load to the UI thread. It can be called from any
	 * thread, returns before the script runs and gives no return value back.
	 */
	private void execJS(final String command) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainWebView.loadUrl("javascript:" + command);
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Got data, forward it right away.
			JSONObject jsonData = bundleToJson(extras);
			Log.v(TAG, "MainActivity.onNewIntent got JSON data: \"" + jsonData.toString() + "\".");
			forwardPushNotification(jsonData);
		} else {
			Log.v(TAG, "MainActivity.onNewIntent got null extras.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// HockeyApp: Register crash reporting
		try {
			// Registers crash reporting on every resume; a missing id resource is only logged.
			String hockeyAppId = getResources().getString(R.string.HockeyAppId);
			CrashManager.register(this, hockeyAppId);
			Log.v(TAG, "Using HockeyAppId \"" + hockeyAppId + "\".");
		} catch (Resources.NotFoundException e) {
			Log.v(TAG, "Could not find HockeyAppId.");
		}

		// Matched with pauseTimers in onPause; both act on every WebView in the process, not only
		// this one.
		mainWebView.resumeTimers();

		// The dialog cannot be cancelled and its button only dismisses it; the page is still told
		// app.onResume either way.
		if (!isNetworkAvailable()) {
			// create dialog with "OK" button
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There is currently no internet connection available. An internet connection is required for access to Battlelog features.");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		execJS("app.onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		mainWebView.pauseTimers();
		execJS("app.onPause()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Passes the Configuration constant, e.g. 1 for portrait and 2 for landscape; this runs
		// only for changes the activity handles itself.
		execJS("app.onOrientationChange(" + newConfig.orientation + ")");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first, and only leaves the activity when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mainWebView.canGoBack()) {
			mainWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK passes the scanned text, cancel calls app.qrcode() with no argument, and any
		// other result code sends nothing.
		if (requestCode == ACTIVITY_REQUEST_CODE_QRSCAN) {
			if (resultCode == RESULT_OK) {
				String qrCode = data.getStringExtra("SCAN_RESULT");
				// Pass the scanned text as a properly escaped JS string literal
				execJS("app.qrcode(" + JSONObject.quote(qrCode) + ");");
			} else if (resultCode == RESULT_CANCELED) {
				execJS("app.qrcode();");
			}
		}
	}

	// check if internet connection is available
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Null means no default network; a network that exists but is not connected also counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Sends page console output to logcat and asks the user before granting geolocation.
	 */
	public class BattlelogWebChromeClient extends WebChromeClient {
		Context mContext;

		BattlelogWebChromeClient(Context c) {
			mContext = c;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage msg) {
			Log.d(TAG_WEBVIEW, msg.message() + " -- From line " + msg.lineNumber() + " of " + msg.sourceId());
			// Returning true marks the message as handled.
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Location");
			builder.setMessage("Battlelog would like to access your current location for Leaderboards.");
			builder.setCancelable(true);
			builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					callback.invoke(origin, true, true);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					callback.invoke(origin, false, true);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersionCode(Context context) {
		// This value is the version stamp that the stored session, token and GCM entries are
		// checked against.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's version name from the {@code PackageManager}.
	 */
	private static String getAppVersionName(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns the private file named after the class, which holds the session, token and GCM
	 * entries together.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when nothing is stored or when the stored version stamp differs from the current
	 * version code. The stamp is shared by all three entries, so the last setter called decides it
	 * for each.
	 */
	public String getTokenInfo(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		String tokenInfo = prefs.getString(PREFS_TOKEN_INFO, "");
		if (tokenInfo.length() == 0) {
			Log.v(TAG, "Token info not found...");
			tokenInfo = "";
		} else {
			int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersionCode(context);
			if (registeredVersion != currentVersion) {
				Log.v(TAG, "TokenInfo - App version changed.");
				tokenInfo = "";
			}
		}

		return tokenInfo;
	}

	public void setTokenInfo(Context context, String tokenInfo) {
		// commit writes synchronously, so a getter called right after this sees the new value.
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Log.v(TAG, "Saving tokenInfo");
		editor.putString(PREFS_TOKEN_INFO, tokenInfo);
		editor.putInt(PREFS_APP_VERSION, getAppVersionCode(context));
		editor.commit();
	}

	/**
	 * Same rules as getTokenInfo: empty when missing or when the version stamp differs.
	 */
	public String getSessionInfo(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		String sessionInfo = prefs.getString(PREFS_SESSION_INFO, "");
		if (sessionInfo.length() == 0) {
			Log.v(TAG, "Session info not found...");
			sessionInfo = "";
		} else {
			int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersionCode(context);
			if (registeredVersion != currentVersion) {
				Log.v(TAG, "SessionInfo - App version changed.");
				sessionInfo = "";
			}
		}

		return sessionInfo;
	}

	/**
	 * Also restamps the shared app version, which the token and GCM checks read as well.
	 */
	public void setSessionInfo(Context context, String sessionInfo) {
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Log.v(TAG, "Saving sessionInfo");
		editor.putString(PREFS_SESSION_INFO, sessionInfo);
		editor.putInt(PREFS_APP_VERSION, getAppVersionCode(context));
		editor.commit();
	}

	/**
	 * Gets the current registration id for application on GCM service.
	 * 
	 * @return registration id, or empty string if there is no valid stored
	 *         registration.
	 */
	private String getGCMRegistrationId(Context context) {
		// Returns "" in three cases: nothing stored, a stored version that differs from the
		// current one, or an expired id; an empty result makes onCreate register again.
		final SharedPreferences prefs = getSharedPreferences(context);
		String registrationId = prefs.getString(PREFS_GCM_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.v(TAG, "GCM Registration - Registration ID not found.");
			registrationId = "";
		} else {
			int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersionCode(context);
			if (registeredVersion != currentVersion) {
				Log.v(TAG, "GCM Registration - App version changed.");
				registrationId = "";
			} else if (isGCMRegistrationExpired()) {
				Log.v(TAG, "GCM Registration - Registration ID is expired.");
				registrationId = "";
			}
		}

		return registrationId;
	}

	/**
	 * Checks if the registration id the GCM service has expired.
	 * 
	 * @return true if the registration has expired.
	 */
	private boolean isGCMRegistrationExpired() {
		final SharedPreferences prefs = getSharedPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(PREFS_GCM_REG_ID_EXPIRES, -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration id, app versionCode, and expiration time in the
	 * application's shared preferences.
	 */
	private void registerGCM() {
		// gcm.register does blocking network work, so it runs on an AsyncTask thread. It assigns
		// regid from that thread, and on IOException regid keeps its previous value.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					regid = gcm.register(GCM_SENDER_ID);

					// Save the regid - no need to register again.
					setGCMRegistrationId(context, regid);
					Log.v(TAG, "GCM Registration - Device registered, registration id=" + regid);
					msg = regid;
				} catch (IOException ex) {
					Log.v(TAG, "GCM Registration - Error: " + ex.getMessage());
					msg = "";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration id, app versionCode, and expiration time in the
	 * application's {@code SharedPreferences}.
	 * 
	 * @param regId registration id
	 */
	private void setGCMRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getSharedPreferences(context);
		int appVersion = getAppVersionCode(context);
		// Example: an id registered at time t ms expires at t + 604,800,000, seven days later.
		long expirationTime = System.currentTimeMillis() + GCM_REG_ID_LIFETIME;

		SharedPreferences.Editor editor = prefs.edit();
		Log.v(TAG, "Saving regId on app version " + appVersion);
		editor.putString(PREFS_GCM_REG_ID, regId);
		editor.putInt(PREFS_APP_VERSION, appVersion);
		Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong(PREFS_GCM_REG_ID_EXPIRES, expirationTime);
		editor.commit();
	}
}
