/*
 * Opens a full-screen WebView on a Battlelog "battlescreen" page for one game server. onCreate
 * sets up the WebView, then builds the page URL from the intent extras and a base URL from
 * getBattlelogURL. The base URL starts from a built-in default, may be replaced by the app's
 * "BattlelogURL" metadata, and is finally overridden by the "battlelog_environment" preference
 * when that is set.
 */
package com.ea.bf3bl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class BattlescreenActivity extends Activity {
    static final String TAG = "Battlelog";
    private WebView mainWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battlescreen);

        mainWebView = (WebView) findViewById(R.id.BattlescreenWebView);
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output is forwarded to logcat under TAG; returning true marks the
                // message as handled.
                Log.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }
        });
        WebSettings mainWebViewSettings = mainWebView.getSettings();
        mainWebViewSettings.setJavaScriptEnabled(true);
        mainWebViewSettings.setDomStorageEnabled(true);
        // DOM storage databases go under the app files directory, in a folder named after the
        // package and then "databases".
        mainWebViewSettings.setDatabasePath(getApplicationContext().getFilesDir().getPath() + "/" + getApplicationContext().getPackageName() + "/databases/");
        mainWebViewSettings.setSupportZoom(false);
        mainWebViewSettings.setSaveFormData(false);
        mainWebViewSettings.setSavePassword(false);
        mainWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        Bundle extras = getIntent().getExtras();
        String url = getBattlelogURL() + "/" + extras.get("game") + "/battlescreen/standalone/" + extras.get("ip") + "/" + extras.get("port") + "/" + extras.get("token");

        mainWebView.loadUrl(url);
    }

    private String getBattlelogURL() {
        String battlelogURL = "http://battlelog.battlefield.com";
        try {
            // If the metadata lookup throws, the exception is logged and the built-in default
            // stays.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            battlelogURL = appInfo.metaData.getString("BattlelogURL");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load app metadata - " + e.getMessage());
        }

        // Get shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Get battlelog environment
        String environment = sharedPref.getString("battlelog_environment", null);

        // With no environment preference, the metadata or default value is returned unchanged.
        if (environment != null) {
            if (environment.equals("custom")) {
                // Load custom config
                battlelogURL = sharedPref.getString("battlelog_url", "");
            } else {
                // Load selected environment config
                try {
                    // The environments resource is a JSON object keyed by environment name; if
                    // parsing or the lookup fails, the earlier value is kept.
                    JSONObject envs = new JSONObject(getString(R.string.environments));
                    battlelogURL = envs.getJSONObject(environment).getString("BattlelogURL");
                } catch (JSONException e) {
                }
            }
        }

        return battlelogURL;
    }
}
