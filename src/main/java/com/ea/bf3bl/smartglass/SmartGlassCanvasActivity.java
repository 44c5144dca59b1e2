/*
 * Signs the user in through a Microsoft account OAuth page in a WebView, finds consoles on the
 * local network, connects to the first one found, then shows a SmartGlass canvas on the Battlelog
 * companion page. Control moves through listener callbacks: OAuthClient starts discovery once a
 * token arrives, DiscoveryListener calls connectToConsole when discovery completes, and
 * SessionListener calls startCanvas on the Connected state. Each step that touches views is posted
 * with runOnUiThread. Sign-in and session state live in static flags on ApplicationContext, and
 * the client resolution is a static field, so both carry over between instances of this activity.
 */
package com.ea.bf3bl.smartglass;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ea.bf3bl.R;
import com.microsoft.xbox.smartglass.ActiveTitleState;
import com.microsoft.xbox.smartglass.AuthError;
import com.microsoft.xbox.smartglass.ClientResolution;
import com.microsoft.xbox.smartglass.ConnectionState;
import com.microsoft.xbox.smartglass.DiscoveryManager;
import com.microsoft.xbox.smartglass.DiscoveryManagerListener;
import com.microsoft.xbox.smartglass.PrimaryDevice;
import com.microsoft.xbox.smartglass.SGPlatform;
import com.microsoft.xbox.smartglass.SGResult;
import com.microsoft.xbox.smartglass.SessionManager;
import com.microsoft.xbox.smartglass.SessionManagerListener;
import com.microsoft.xbox.smartglass.TokenManager;
import com.microsoft.xbox.smartglass.TokenManagerListener;
import com.microsoft.xbox.smartglass.controls.CanvasFragment;
import com.microsoft.xbox.smartglass.controls.WebViewListener;

import java.util.ArrayList;
import java.util.List;

public class SmartGlassCanvasActivity extends Activity {
	static final String TAG = "BattleScreen";

	// Client resolution
	private static ClientResolution _resolution;

	// OAuth helper
	private final OAuthClient _oAuthClient = new OAuthClient();

	// OAuth sign in view
	private WebView _oAuthWebView;

	// Session manager
	SessionManager _sessionManager;

	// Session manager listener
	private final SessionManagerListener _sessionListener = new SessionListener();

	// Discovery manager
	DiscoveryManager _discoveryManager;

	// Discovery manager listener
	private final DiscoveryManagerListener _discoveryListener = new DiscoveryListener();

	// Token manager
	TokenManager _tokenManager;

	// Token manager listener
	private final TokenListener _tokenListener = new TokenListener();

	// SmartGlass UI canvas for web browsing
	private CanvasFragment _canvas;

	// Canvas view listener
	private CanvasViewListener _canvasViewListener;

	// Discovered console list
	private List<PrimaryDeviceWrapper> _discoveredConsoleList = new ArrayList<>();

	/**
	 * Listeners are registered before signIn or discoverConsoles runs, so the first callbacks
	 * already have a receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_smartglasscanvas);

		// Application context initialize
		ApplicationContext.initialize(getApplication());

		// Set up the authentication web view
		_oAuthWebView = (WebView)this.findViewById(R.id.webOAuth);
		_oAuthWebView.getSettings().setJavaScriptEnabled(true);
		// OAuthClient checks every finished page for the sign-in completion or sign-out redirect.
		_oAuthWebView.setWebViewClient(_oAuthClient);
		// The sign-in view stays hidden unless signIn shows it.
		_oAuthWebView.setVisibility(View.GONE);

		// Grab the SmartGlass managers
		_sessionManager = SGPlatform.getSessionManager();
		_discoveryManager = SGPlatform.getDiscoveryManager();
		_tokenManager = SGPlatform.getTokenManager();

		// Set up SmartGlass managers
		_sessionManager.addListener(_sessionListener);
		_discoveryManager.addListener(_discoveryListener);
		_tokenManager.addListener(_tokenListener);

		// Set up resolution
		if (_resolution == null) {
			// Computed only once, on the first creation, because the field is static. Each value
			// is cast to short, so a fractional dpi such as 440.6 becomes 440.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			_resolution = new ClientResolution(
					(short)metrics.widthPixels,
					(short)metrics.heightPixels,
					(short)metrics.xdpi,
					(short)metrics.ydpi);
		}

		// Hide the canvas
		_canvas = (CanvasFragment)this.getFragmentManager().findFragmentById(R.id.canvas);
		// The canvas stays hidden until startCanvas shows it after a Connected session state.
		this.getFragmentManager().beginTransaction().hide(_canvas).commit();

		// Check if user is authenticated
		if (ApplicationContext.IsAuthenticated) {
			// User is authenticated, discover consoles
			discoverConsoles();
		} else {
			// User is not authenticated, sign in
			signIn();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes each listener added in onCreate, so manager callbacks no longer reach this
		// activity.
		_sessionManager.removeListener(_sessionListener);
		_discoveryManager.removeListener(_discoveryListener);
		_tokenManager.removeListener(_tokenListener);
		// Pairs with the initialize call in onCreate.
		ApplicationContext.uninitialize();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The listener exists only after startCanvas has run.
		if (_canvasViewListener != null) {
			_canvas.removeListener(_canvasViewListener);
		}

		// Channels are cleaned only while the canvas is showing; a failed navigation hides it, and
		// then this step is skipped.
		if (_canvas.isVisible()) {
			ApplicationContext.cleanChannels();
		}

		super.onStop();
	}

	// region Authentication

	private void signIn() {
		// Build a MSA oauth url and navigate to it.
		_oAuthWebView.loadUrl("https://login.live.com/oauth20_authorize.srf"
				+ "?client_id=YOUR_CLIENT_ID" // Client ID for SmartGlass
				+ "&redirect_uri=https://login.live.com/oauth20_desktop.srf" // Redirect URI for SmartGlass
				+ "&response_type=token"
				+ "&display=touch"
				+ "&scope=service::user.auth.xboxlive.com::MBI_SSL"); // Scope to get an auth ticket back
		// The sign-in page becomes visible only now; OAuthClient hides it again after completion
		// or sign-out.
		_oAuthWebView.setVisibility(View.VISIBLE);
	}

	/**
	 * OAuthClient reacts to the logout redirect by clearing the ticket, closing the connection and
	 * finishing the activity.
	 */
	private void signOut() {
		// End the current WL session
		_oAuthWebView.loadUrl("https://login.live.com/oauth20_logout.srf");
	}

	// endregion

	// region Console discovery

	private void discoverConsoles() {
		// Results come back through DiscoveryListener: onPresenceUpdated for each device, then
		// onDiscoverCompleted.
		_discoveryManager.discover();
	}

	// endregion

	// region Console connection

	private void connectToConsole() {
		// First check if we have any consoles to connect
		if (_discoveredConsoleList.size() == 0) {
			// With an empty list the user sees a toast and the activity finishes.
			Log.d(TAG, "No discovered consoles to connect to");
			Toast.makeText(this, "Could not find an active Battlefield 4 game on your local network.", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Connect to primary device without displaying the device picker
			PrimaryDeviceWrapper selectedDeviceWrapper = _discoveredConsoleList.get(0);
			// The first entry in discovery order is always used; the result arrives in
			// SessionListener.onConnectionStateChanged.
			_sessionManager.connect(selectedDeviceWrapper.getPrimaryDevice(), _resolution);
		}
	}

	private void startCanvas() {

		// Get intent extras
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;

		// Construct base url
		String companionUri = "https://battlelog.battlefield.com/" +
				extras.getString("game", "bf4") + "/battlescreen/standalone/#smartglass";

		// Show the canvas with desired support app id
		_canvas.initialize(companionUri
				, new String[] {""}
				, new int[] {1484511986});

		// Subscribe to the web view event
		_canvasViewListener = new CanvasViewListener();
		// Kept in a field so onStop can remove it later.
		_canvas.addListener(_canvasViewListener);

		// Add show the canvas
		this.getFragmentManager().beginTransaction().show(_canvas).commit();
	}

	// endregion

	class PrimaryDeviceWrapper {
		private PrimaryDevice _primaryDevice;

		public PrimaryDeviceWrapper(PrimaryDevice primaryDevice) {
			_primaryDevice = primaryDevice;
		}

		public PrimaryDevice getPrimaryDevice() {
			return _primaryDevice;
		}

		/**
		 * Discovery uses this to refresh the device for a host that is already listed.
		 */
		public void setPrimaryDevice(PrimaryDevice primaryDevice) {
			_primaryDevice = primaryDevice;
		}

		@Override
		public String toString() {
			// Produces name, host and status separated by spaces, for logging.
			return String.format("%s %s %s",
					_primaryDevice.name,
					_primaryDevice.host,
					_primaryDevice.status.name());
		}
	}

	/**
	 * Only logs auth ticket errors; no retry or sign-in step follows.
	 */
	class TokenListener extends TokenManagerListener {
		@Override
		public void onAuthTicketError(AuthError authError) {
			Log.d(TAG, "Failed authorization. Rps ticket error. " + authError.toString());
		}
	}

	class OAuthClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (AuthenticationHelper.isSignInCompletionUri(uri)) {
				String tokenFragment = null;
				// The fragment is split on # and &; for "access_token=abc&expires_in=3600" the
				// parts are "access_token=abc" and "expires_in=3600", and the first one with the
				// access_token= prefix is kept.
				String[] parts = uri.getFragment().split("[#&]");
				for (String part : parts) {
					if (part.startsWith("access_token=")) {
						tokenFragment = part;
						break;
					}
				}

				if (tokenFragment != null && !tokenFragment.isEmpty()) {
					// Stripping the prefix leaves just the token, "abc" in the example above.
					String token = tokenFragment.replace("access_token=", "");
					SGPlatform.getTokenManager().setAuthTicket(token, "", "", true);
					// Later activity instances read this flag in onCreate and skip sign-in.
					ApplicationContext.IsAuthenticated = true;

					// Runs on the UI thread because it hides a view and then starts discovery.
					runOnUiThread(new Runnable() {
						public void run() {
							_oAuthWebView.setVisibility(View.GONE);
							discoverConsoles();
						}
					});
				}
			} else if (AuthenticationHelper.isSignOutUri(uri)) {
				// A sign-out clears the ticket, closes the connection and the flag, then closes
				// the activity on the UI thread.
				SGPlatform.getTokenManager().setAuthTicket("", "", "", true);
				ApplicationContext.closeConnection();
				ApplicationContext.IsAuthenticated = false;
				runOnUiThread(new Runnable() {
					public void run() {
						_oAuthWebView.setVisibility(View.GONE);
						finish();
					}
				});
			}
		}
	}

	class DiscoveryListener extends DiscoveryManagerListener {
		@Override
		public void onPresenceUpdated(PrimaryDevice primaryDevice) {
			Log.i(TAG, String.format("Device Discovered: %s, IP: %s, Status: %s",
					primaryDevice.name, primaryDevice.host, primaryDevice.status.name()));
			// Devices are matched by host, so repeated presence updates for one console replace
			// its entry instead of adding duplicates.
			boolean isNewDevice = true;

			for(PrimaryDeviceWrapper d : _discoveredConsoleList) {
				if(d.getPrimaryDevice().host.equals(primaryDevice.host)) {
					d.setPrimaryDevice(primaryDevice);
					isNewDevice = false;
					break;
				}
			}

			if(isNewDevice) {
				PrimaryDeviceWrapper deviceWrapper = new PrimaryDeviceWrapper(primaryDevice);
				_discoveredConsoleList.add(deviceWrapper);
				Log.d(TAG, "Console discovered: " + deviceWrapper.toString());
			}

		}

		@Override
		public void onDiscoverCompleted() {
			int discoveredConsoleCount = _discoveredConsoleList.size();
			Log.d(TAG, "Discovering consoles completed");
			// Only counts above one get the plural word, so zero logs as "0 console".
			Log.d(TAG, String.format("Discovered %d %s"
					, discoveredConsoleCount
					, discoveredConsoleCount > 1 ? "consoles" : "console"));

			// connectToConsole may show a toast or finish the activity, so it runs on the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					connectToConsole();
				}
			});
		}
	}

	class SessionListener extends SessionManagerListener {
		@Override
		public void onConnectionStateChanged(ConnectionState connectionState, SGResult errorType) {
			switch (connectionState) {
				case Error: {
					// Error connecting to the console.  Consult the error type for specifics
					String error = "Connection error. ErrorCode:" + errorType.toString();
					Log.d(TAG, error);
				}
				break;
				case Disconnected:
					// We're now disconnected from the system.  Reset session state.
					Log.d(TAG, "Disconnected");
					// The session flag on ApplicationContext tracks only the Connected and
					// Disconnected states.
					ApplicationContext.IsSessionConnected = false;
					break;
				case Connected:
					// Successful connection
					Log.d(TAG, "Connected");
					ApplicationContext.IsSessionConnected = true;
					// startCanvas changes fragments, so it is posted to the UI thread.
					SmartGlassCanvasActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startCanvas();
						}
					});
					break;
				case Connecting:
					Log.d(TAG, "Connecting...");
					break;
				case Disconnecting:
					Log.d(TAG, "Disconnecting");
					break;
				default:
					break;
			}
		}

		@Override
		public void onTitleChanged(ActiveTitleState activeTitle) {
			// Formats the title ID as uppercase hex, e.g. 255 becomes "0xFF".
			String titleId = "0x" + Integer.toHexString(activeTitle.titleId).toUpperCase();
			Log.d(TAG, "Title change. Title ID: " + titleId);
		}
	}

	class CanvasViewListener extends WebViewListener {
		@Override
		public void onNavigationFailed(String url, int errorCode, String description) {
			// A failed navigation hides the canvas again, which also makes onStop skip
			// cleanChannels.
			SmartGlassCanvasActivity.this.getFragmentManager()
					.beginTransaction()
					.hide(_canvas).commit();

			Log.d(TAG, String.format("Navigation failed. Url:%s", url));
		}

		@Override
		public void onLoadCompleted() {
			Log.d(TAG, "Load completed");
		}
	}
}
