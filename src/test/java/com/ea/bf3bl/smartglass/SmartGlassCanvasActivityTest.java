/*
 * Tests that the console companion screen, opened by a main screen's bridge command, first shows a
 * sign-in web page and, once a redirect carries a token, connects a session to a discovered
 * console and shows the canvas page. Each test sets the consoles that discovery will report,
 * starts the activity with the intent the bridge produced, and feeds sign-in redirects straight to
 * the web view's client. ApplicationContext's sign-in and session flags are static, so they are
 * reset before each test, and the controller that open builds is destroyed after it.
 */
package com.ea.bf3bl.smartglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ea.bf3bl.R;
import com.ea.bf3bl.Screens;
import com.microsoft.xbox.smartglass.DeviceStatus;
import com.microsoft.xbox.smartglass.DiscoveryManager;
import com.microsoft.xbox.smartglass.DiscoveryManagerListener;
import com.microsoft.xbox.smartglass.PrimaryDevice;
import com.microsoft.xbox.smartglass.SGPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartGlassCanvasActivityTest {
    /**
     * A redirect whose fragment holds an access_token; the tests treat it as a successful sign-in.
     */
    private static final String SIGNED_IN = "https://login.live.com/oauth20_desktop.srf#access_token=abc&token_type=bearer";
    private ActivityController<SmartGlassCanvasActivity> controller;

    @Before
    public void signedOut() {
        // Static fields keep their values from one test to the next, so without this reset a test
        // that signs in would start the next one signed in.
        ApplicationContext.IsAuthenticated = false;
        ApplicationContext.IsSessionConnected = false;
    }

    @After
    public void close() {
        // Every test goes through open, which sets this controller.
        controller.destroy();
    }

    /** Opens the console screen from the given screen's bridge, with these consoles present. */
    private SmartGlassCanvasActivity open(Class<? extends Activity> from, String cmd, PrimaryDevice... consoles) throws Exception {
        // Discovery reports exactly these consoles; calling with none leaves the network empty.
        DiscoveryManager.setPresentDevices(consoles);
        Activity bridge = Screens.start(from, null);
        Screens.send(bridge, cmd, "{\"game\":\"bf3\"}");
        // The activity is built from the intent the bridge screen started, so the test also checks
        // which screen and extras the bridge chose.
        Intent intent = Screens.next(bridge);
        controller = Robolectric.buildActivity(SmartGlassCanvasActivity.class, intent).setup();
        return controller.get();
    }

    private static void redirect(Activity screen, String url) {
        WebView signIn = screen.findViewById(R.id.webOAuth);
        // Calls onPageFinished directly, as the web view would once the redirect has loaded, then
        // idles before the test asserts.
        shadowOf(signIn).getWebViewClient().onPageFinished(signIn, url);
        Screens.idle();
    }

    private static Fragment canvas(Activity screen) {
        return screen.getFragmentManager().findFragmentById(R.id.canvas);
    }

    private static PrimaryDevice console() {
        // The discovery stub checks presence with List.contains and PrimaryDevice does not
        // override equals, so only this very instance counts as present.
        return new PrimaryDevice("Living room", "console.local", DeviceStatus.Available);
    }

    @Test
    public void signsInConnectsAndShowsTheCompanionPage() throws Exception {
        SmartGlassCanvasActivity screen = open(com.ea.bf3bl.phone.MainActivity.class, "launchSmartGlass", console());
        // Before sign-in, the authorize page is loaded and the canvas stays hidden.
        assertTrue(Screens.last(screen, R.id.webOAuth).startsWith("https://login.live.com/oauth20_authorize.srf?"));
        assertFalse(canvas(screen).isVisible());
        redirect(screen, SIGNED_IN);
        assertEquals(View.GONE, screen.findViewById(R.id.webOAuth).getVisibility());
        assertTrue(ApplicationContext.IsSessionConnected);
        assertTrue(canvas(screen).isVisible());
        // The phone's launchSmartGlass with game bf3 leads to the bf3 page.
        assertEquals("https://battlelog.battlefield.com/bf3/battlescreen/standalone/#smartglass",
                Screens.last(screen, R.id.canvas));
    }

    @Test
    public void tabletOpensTheDefaultGameOnceSignedIn() throws Exception {
        // Already signed in, so no redirect is needed; although the bridge data still names bf3,
        // the tablet's launchBattlescreen is expected to load the bf4 page.
        ApplicationContext.IsAuthenticated = true;
        SmartGlassCanvasActivity screen = open(com.ea.bf3bl.tablet.MainActivity.class, "launchBattlescreen", console());
        assertEquals("https://battlelog.battlefield.com/bf4/battlescreen/standalone/#smartglass",
                Screens.last(screen, R.id.canvas));
    }

    @Test
    public void withoutConsoleItSaysSoAndFinishes() throws Exception {
        // No consoles are given, so after sign-in the screen shows the toast and finishes.
        SmartGlassCanvasActivity screen = open(com.ea.bf3bl.phone.MainActivity.class, "launchSmartGlass");
        redirect(screen, SIGNED_IN);
        assertEquals("Could not find an active Battlefield 4 game on your local network.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void staysOnSignInWithoutTokenAndOffCanvasOnConnectionError() throws Exception {
        // Heard before the screen's own listener: the console leaves once discovered
        DiscoveryManagerListener leaves = new DiscoveryManagerListener() {
            @Override
            public void onDiscoverCompleted() {
                // The console is reported during discovery but is gone from the stub's network
                // right after, which the assertions below expect to leave the session unconnected
                // without finishing the screen.
                DiscoveryManager.setPresentDevices();
            }
        };
        SGPlatform.getDiscoveryManager().addListener(leaves);
        try {
            SmartGlassCanvasActivity screen = open(com.ea.bf3bl.phone.MainActivity.class, "launchSmartGlass", console());
            // A redirect with an error and no token leaves the sign-in page visible and the user
            // signed out.
            redirect(screen, "https://login.live.com/oauth20_desktop.srf#error=access_denied");
            assertEquals(View.VISIBLE, screen.findViewById(R.id.webOAuth).getVisibility());
            assertFalse(ApplicationContext.IsAuthenticated);

            redirect(screen, SIGNED_IN);
            assertTrue(ApplicationContext.IsAuthenticated);
            assertFalse(ApplicationContext.IsSessionConnected);
            assertFalse(canvas(screen).isVisible());
            assertFalse(screen.isFinishing());
        } finally {
            // The discovery manager is one static instance, so the listener would otherwise stay
            // registered for later tests.
            SGPlatform.getDiscoveryManager().removeListener(leaves);
        }
    }
}
