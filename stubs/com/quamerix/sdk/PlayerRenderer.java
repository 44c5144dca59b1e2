/*
 * Stand-in for the 360-degree video player SDK's renderer (which can't be had here): it plays
 * the url with the platform's MediaPlayer, keeps the view's angles and sends the player's
 * events to their listeners. It draws nothing.
 */
package com.quamerix.sdk;

import android.media.MediaPlayer;
import android.util.Log;

import com.quamerix.sdk.events.Event;
import com.quamerix.sdk.events.EventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerRenderer {
    static final String TAG = "PlayerRenderer";
    static final float DEGREES_PER_PIXEL = 0.2f;

    // The display's rotation, which the player's controls follow
    public int orient;

    private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
    private final MediaPlayer player = new MediaPlayer();
    private float yaw;
    private float pitch;
    private boolean prepared;
    private boolean playing = true;

    PlayerRenderer(String url, float initialRotation, int orient) {
        this.yaw = initialRotation;
        this.orient = orient;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playing) {
                    player.start();
                }
                dispatch("VideoEvents.VIDEO_BUFFER_HIDE");
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    dispatch("VideoEvents.VIDEO_BUFFER_SHOW");
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    dispatch("VideoEvents.VIDEO_BUFFER_HIDE");
                }
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                dispatch("VideoEvents.VIDEO_EOF");
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + url, e);
        }
    }

    public void addListener(String type, EventListener listener) {
        List<EventListener> typeListeners = listeners.get(type);
        if (typeListeners == null) {
            typeListeners = new ArrayList<EventListener>();
            listeners.put(type, typeListeners);
        }
        typeListeners.add(listener);
    }

    private void dispatch(String type) {
        List<EventListener> typeListeners = listeners.get(type);
        if (typeListeners != null) {
            Event event = new Event(type);
            for (EventListener listener : new ArrayList<EventListener>(typeListeners)) {
                listener.onEvent(event);
            }
        }
    }

    public void togglePlay() {
        playing = !playing;
        if (prepared) {
            if (playing) {
                player.start();
            } else {
                player.pause();
            }
        }
        dispatch(playing ? "VideoEvents.VIDEO_PLAY_PRESSED" : "VideoEvents.VIDEO_PAUSE_PRESSED");
    }

    // Turns the view by the step from the first point to the second
    public void drag(float fromX, float fromY, float toX, float toY) {
        yaw = (yaw + (toX - fromX) * DEGREES_PER_PIXEL) % 360;
        pitch = Math.max(-90, Math.min(90, pitch + (toY - fromY) * DEGREES_PER_PIXEL));
    }

    void setOrientation(int rotation) {
        if (rotation != orient) {
            orient = rotation;
            dispatch("UIEvent.UPDATE_UI_ROTATION");
        }
    }

    void resume() {
        if (prepared && playing) {
            player.start();
        }
    }

    void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    void release() {
        player.release();
    }
}
