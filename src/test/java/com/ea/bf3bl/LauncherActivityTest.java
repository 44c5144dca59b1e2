/*
 * Checks how the launcher routes a start: the package's launch intent, or a view intent for the
 * app's deep link scheme, goes on to the phone or tablet main screen, and the launcher then
 * finishes. The tests then build the started screen from the forwarded intent to see which page
 * its WebView loads first.
 */
package com.ea.bf3bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ea.bf3bl.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Also the app's start on its host: the README runs it alone. */
    @Test
    public void startsThePhoneScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ea.bf3bl");
        // With the default handler cleared first, the instanceof check below can pass only if
        // starting the screens installed the crash reporter's handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Activity launcher = Screens.start(LauncherActivity.class, launch);
        Intent intent = Screens.next(launcher);
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Screens.start(MainActivity.class, intent);
        String url = Screens.urls(screen, R.id.BattlelogWebView).get(0);
        assertEquals("file:///android_asset/hybrid.html", url);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof net.hockeyapp.android.ExceptionHandler);
        System.out.println("Started " + screen.getClass().getName() + " loading " + url);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void opensTheTabletScreenAtTheDeepLinkOnATablet() {
        Uri link = Uri.parse("se.dice.bf4.battlelog://servers/show/1");
        Intent view = new Intent(Intent.ACTION_VIEW, link).setPackage("com.ea.bf3bl");
        // Resolving the view intent through the package manager shows the manifest sends the deep
        // link to the launcher itself and not straight to a main screen.
        assertEquals(LauncherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity launcher = Screens.start(LauncherActivity.class, view);
        Intent intent = Screens.next(launcher);
        assertTrue(launcher.isFinishing());
        assertEquals(com.ea.bf3bl.tablet.MainActivity.class.getName(), intent.getComponent().getClassName());
        // The link's data is passed on unchanged, so the tablet screen can turn the path after the
        // scheme into the web app's servers page.
        assertEquals(link, intent.getData());
        Activity screen = Screens.start(com.ea.bf3bl.tablet.MainActivity.class, intent);
        assertEquals("http://battlelog.battlefield.com/bf4/servers/show/1", Screens.urls(screen, R.id.BattlelogWebView).get(0));
    }
}
