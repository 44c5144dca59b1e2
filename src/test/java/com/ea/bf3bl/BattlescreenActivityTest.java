/*
 * Checks that the battlescreen screen loads the standalone battlescreen page for the server named
 * in the phone screen's launchBattlescreen command, with game, address, port and token as path
 * segments, and that the page's host follows the battlelog_environment setting.
 */
package com.ea.bf3bl;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.ea.bf3bl.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BattlescreenActivityTest {
    /**
     * Each call starts a fresh phone screen and battlescreen, so the second call sees the
     * preference written after the first.
     */
    private static String battlescreenUrl() throws Exception {
        MainActivity phone = Screens.start(MainActivity.class, null);
        Screens.send(phone, "launchBattlescreen", "{\"game\":\"bf4\",\"ip\":\"192.0.2.7\",\"port\":\"25200\",\"token\":\"t0k\"}");
        BattlescreenActivity screen = Screens.start(BattlescreenActivity.class, Screens.next(phone));
        return Screens.last(screen, R.id.BattlescreenWebView);
    }

    @Test
    public void opensTheBattlescreenOfTheServer() throws Exception {
        assertEquals("http://battlelog.battlefield.com/bf4/battlescreen/standalone/192.0.2.7/25200/t0k", battlescreenUrl());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("battlelog_environment", "test").commit();
        assertEquals("http://webapp.test.example/bf4/battlescreen/standalone/192.0.2.7/25200/t0k", battlescreenUrl());
    }
}
