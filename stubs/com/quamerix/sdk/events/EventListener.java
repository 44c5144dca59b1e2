/*
 * Stand-in for the 360-degree video player SDK's events (its renderer can't be had here):
 * hears an event.
 */
package com.quamerix.sdk.events;

public interface EventListener {
    void onEvent(Event event);
}
