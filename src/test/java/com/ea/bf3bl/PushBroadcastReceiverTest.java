/*
 * Sends the app's push receiver broadcasts shaped like push deliveries and reads back what the
 * notification manager shadow holds. The tests find a message's notification under an id equal to
 * its type. Tapping a notification starts the phone screen, which keeps the message until the web
 * app reports initCompleted and then passes it to app.onPushNotification.
 */
package com.ea.bf3bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ea.bf3bl.phone.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers a message as the push service does, as an ordered broadcast. */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ea.bf3bl");
        // Extras come as name, value pairs, so ("type", "3") puts type=3; an odd count would index
        // past the end.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(intent, null);
        // Runs the receiver's work posted to the main looper before the shadow is read.
        Screens.idle();
    }

    private static String forwardedTitle(String js) throws Exception {
        assertTrue(js.startsWith("javascript:app.onPushNotification("));
        // The message reaches the page as a JSON string literal that holds JSON, so JSONTokener
        // unquotes it first and the result is then parsed as an object.
        String text = (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue();
        return new JSONObject(text).getString("title");
    }

    @Test
    public void postsTheMessageAndTappingItReachesTheWebApp() throws Exception {
        push("type", "3", "title", "Round over", "text", "You won", "number", "5", "lights", "1", "sound", "1", "vibrate", "1");
        Notification notification = notifications.getNotification(3);
        assertEquals("Round over", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You won", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("You won", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(5, notification.number);
        assertEquals(R.drawable.ic_stat_notify_default, notification.icon);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        // The lights flag of "1" also sets FLAG_SHOW_LIGHTS, not only DEFAULT_LIGHTS.
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        push("type", "5", "title", "Next round", "text", "Play again");
        // The later notification's tap carries its own title, so the two pending intents keep
        // separate extras.
        notifications.getNotification(5).contentIntent.send();
        assertEquals("Next round", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity screen = Screens.start(MainActivity.class, tap);
        // The message is held until initCompleted and only then forwarded to the page.
        assertEquals("Round over", forwardedTitle(Screens.send(screen, "initCompleted", "{}")));
        // A tap while the screen is already open arrives through onNewIntent and is forwarded at
        // once, with no second initCompleted.
        screen.onNewIntent(new Intent(tap).putExtra("title", "Next round"));
        assertEquals("Next round", forwardedTitle(Screens.last(screen, R.id.BattlelogWebView)));
    }

    @Test
    public void removesOneTypeOrAllAndIgnoresDryRuns() {
        push("type", "3", "title", "a", "text", "a");
        push("type", "5", "title", "b", "text", "b");
        // Type 2 cancels only the notification whose id is given in removeType.
        push("type", "2", "removeType", "3");
        assertNull(notifications.getNotification(3));
        assertNotNull(notifications.getNotification(5));
        // Type 1 is a dry run: it has a title and text but posts nothing.
        push("type", "1", "title", "c", "text", "c");
        assertNull(notifications.getNotification(1));
        // Type 4 cancels every notification.
        push("type", "4");
        assertEquals(0, notifications.size());
    }

    @Test
    public void dropsBadMessages() {
        // Each later message has a missing type, title or text, a field that is not a number, or
        // no valid removeType. None of them changes the one kept notification.
        push("type", "3", "title", "kept", "text", "kept");
        push("title", "no type", "text", "t");
        push("type", "x", "title", "t", "text", "t");
        push("type", "6", "text", "no title");
        push("type", "7", "title", "no text");
        push("type", "8", "title", "t", "text", "t", "number", "x");
        push("type", "2");
        push("type", "2", "removeType", "x");
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(3));
    }
}
