package com.ea.bf3bl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.bf3bl.phone.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushBroadcastReceiver extends BroadcastReceiver {
    // Values for type in GCM payload
    // Any other type:
    // Normal notification carrying a title and text.
    // PUSH_TYPE_DRYRUN:
    // Ignored, nothing is done.
    // PUSH_TYPE_REMOVE_TYPE:
    // Remove payload type. Will ignore title and text,
    // instead looking for "removeType". This can be used
    // to remove a dryrun notification, or anything else.
    // PUSH_TYPE_REMOVE_ALL:
    // Remove all notifications.
    private static final int PUSH_TYPE_DRYRUN = 1;
    private static final int PUSH_TYPE_REMOVE_TYPE = 2;
    private static final int PUSH_TYPE_REMOVE_ALL = 4;
    static final String TAG = PushBroadcastReceiver.class.getName();
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get Google Cloud Messaging for this context
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        mContext = context;

        // Retrieve the type
        String msgType = gcm.getMessageType(intent);

        // Make sure it's not null,
        // store the type and extras,
        // and handle the notification...
        if (msgType == null) {
            // This intent cannot be processed.
            Log.v(TAG, "Intent not a GCM, ignoring intent.");
        } else {
            // Retrieve extras
            Bundle data = intent.getExtras();

            // Handle the notification
            handleNotification(msgType,data);
        }

        // Set the result code to SUCCESS
        setResultCode(Activity.RESULT_OK);
    }

    private void handleNotification(String msgType, Bundle data) {
        // Handle look at message type
        if (msgType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {
            Log.v(TAG, "Send error: " + data.toString());
        } else if (msgType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {
            Log.v(TAG, "Deleted messages on server: " + data.toString());
        } else {
            Log.v(TAG, "Received: " + data.toString());
        }

        // Retrieve and validate type
        String typeStr = data.getString("type");
        if (typeStr == null) {
            // Type is missing, log an error
            // and return (invalid message)
            Log.w(TAG, "Notification lacks type, cannot proceed.");
            return;
        }

        // Parse the type string
        int notificationType;
        try {
            // Try parsing the string
            notificationType = Integer.parseInt(typeStr);
        } catch (NumberFormatException e) {
            // Parsing failed, return (invalid message)
            Log.e(TAG, "Notification type \"" + typeStr + "\" could not be " +
					"parsed as an integer, cannot proceed.");
            return;
        }

		// Log the notification type
        Log.v(TAG, "Notification has type " + notificationType + ".");

		// Retrieve notification manager
		NotificationManager notificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

        // Differ based on type
        switch (notificationType) {
            case PUSH_TYPE_DRYRUN:
                break;
            case PUSH_TYPE_REMOVE_TYPE:
                // Retrieve and validate removeType
                String removeTypeStr = data.getString("removeType");
                if (removeTypeStr == null) {
                    // removeType is missing, log an error
                    // and return (invalid message)
                    Log.e(TAG, "Remove flag notification does not contain " +
                            "removeType,"
                            + " cannot proceed.");
                    return;
                }
                // Parse removeType
                int removeType;
                try {
                    removeType = Integer.parseInt(removeTypeStr);
                } catch (NumberFormatException e) {
                    // Parsing failed, return (invalid message)
                    Log.e(TAG, "Remove flag notification's removeType \"" +
                            removeTypeStr +
                            "\" could not be parsed as an integer, cannot" +
                            " proceed.");
                    return;
                }

                // Cancel notification
                notificationManager.cancel(removeType);
                break;
            case PUSH_TYPE_REMOVE_ALL:
                // Cancel all notifications
                notificationManager.cancelAll();
                break;
            default: {
                // Retrieve and validate notification title
                String notificationTitle = data.getString("title");
                if (notificationTitle == null) {
                    // The notification has no title,
                    // log an error and return (invalid message)
                    Log.e(TAG, "Notification doesn't contain a title, cannot " +
                            "proceed.");
                    return;
                }

				// Log notification title
                Log.v(TAG, "Notification has title \"" + notificationTitle + "\".");

                // Retrieve and validate notification text
                String notificationText = data.getString("text");
                if (notificationText == null) {
                    // The notification has no text,
                    // log an error and return (invalid message)
                    Log.e(TAG, "Notification doesn't contain a text, cannot " +
                            "proceed.");
                    return;
                }

				// Log notification text
                Log.v(TAG, "Notification has text \"" + notificationText + "\".");

                // Validate notification number
                String notificationNumberStr = data.getString("number");
                int notificationNumber = 0;
                if (notificationNumberStr == null) {
                    // The notification has no number,
                    // log it and continue with zero
                    Log.e(TAG, "Notification doesn't contain a number, that's " +
                            "OK. :)");
                } else {
                    // Parse notificationNumber
                    try {
                        notificationNumber = Integer
                                .parseInt(notificationNumberStr);
                    } catch (NumberFormatException e) {
                        // Parsing failed, return (invalid message)
                        Log.e(TAG, "Notification contains number \"" +
                                notificationNumberStr + "\" but it could not be" +
								" parsed as an integer, cannot proceed.");
                        return;
                    }
                }

                // Validate if notification should trigger lights
                Boolean lightsEnabled = data.getString("lights") != null;

                // Log lights if enabled
                if (lightsEnabled) {
                    Log.v(TAG, "Notification will cause lights to flash.");
                }

                // Validate if notification should play sound
                Boolean soundEnabled = data.getString("sound") != null;

				// Log sound if enabled
				if(soundEnabled) {
					Log.v(TAG, "Notification will cause sound to play.");
				}

                // Validate if notification should cause vibration
                Boolean vibrateEnabled = data.getString("vibrate") != null;

                // Log vibration if enabled
                if (vibrateEnabled) {
                    Log.v(TAG, "Notification will cause vibration.");
                }

                // Notification is valid (probably)

                // Create launch intent with extras and pending intent
				Intent intent = new Intent(mContext, MainActivity.class)
						.putExtras(data);
				PendingIntent pintent = PendingIntent.getActivity(mContext,
						notificationType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Build the notification
                NotificationCompat.Builder builder = new NotificationCompat
						.Builder(mContext)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
						.setSmallIcon(R.drawable.ic_stat_notify_default)
                        .setStyle(new NotificationCompat.BigTextStyle()
								.bigText(notificationText))
						.setContentIntent(pintent)
						.setNumber(notificationNumber);

				// Build the notification
				Notification notification = builder.build();

				// If lights flash is enabled, add settings to notification
                if (lightsEnabled) {
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }

				// If sound is enabled, add settings to notification
				if (soundEnabled) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}

                // If vibration is enabled, add settings to notification
                if (vibrateEnabled) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }

				// Post the notification with the provided type
				notificationManager.notify(notificationType, notification);
            }
        }
    }
}
