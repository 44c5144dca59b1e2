/*
 * Tests the video player screen started by the phone bridge's svplayer command: it shows a
 * buffering dialog until the clip is prepared, then a play/pause button whose image toggles and
 * returns to play when the clip ends. Robolectric's ShadowMediaPlayer supplies the clip, and time
 * moves only when the main looper is idled.
 */
package com.quamerix.sdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;

import com.ea.bf3bl.R;
import com.ea.bf3bl.Screens;
import com.ea.bf3bl.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static int drawn(Button button) {
        // The resource id the background was created from tells which image, play or pause, the
        // button shows.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void playsTheVideoFromTheBridge() throws Exception {
        String url = "http://video.example/tour.mp4";
        // A 10000 ms clip that takes 500 ms to prepare, so the buffering dialog goes away after
        // idling 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 500));
        MainActivity screen = Screens.start(MainActivity.class, null);
        Screens.send(screen, "svplayer", "{\"url\":\"" + url + "\"}");
        PlayerActivity player = Screens.start(PlayerActivity.class, Screens.next(screen));

        Dialog buffer = ShadowDialog.getLatestDialog();
        assertTrue(buffer.isShowing());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertFalse(buffer.isShowing());

        // The controls are the content view's second child, and the play/pause button is their
        // first.
        ViewGroup controls = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(1);
        Button button = (Button) controls.getChildAt(0);
        assertEquals(R.drawable.pause_button, drawn(button));
        button.performClick();
        assertEquals(R.drawable.play_button, drawn(button));
        button.performClick();
        assertEquals(R.drawable.pause_button, drawn(button));
        // Idling the full 10 seconds plays the clip to its end, and completion turns the button
        // back to play.
        ShadowLooper.idleMainLooper(10000, MILLISECONDS);
        assertEquals(R.drawable.play_button, drawn(button));
    }

    @Test
    public void finishesWithoutExtras() {
        // Android starts and resumes no activity that finished in onCreate
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).create().get().isFinishing());
    }
}
