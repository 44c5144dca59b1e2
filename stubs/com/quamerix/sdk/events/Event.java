/*
 * Stand-in for the 360-degree video player SDK's events (its renderer can't be had here):
 * an event by name.
 */
package com.quamerix.sdk.events;

public class Event {
    public final String type;

    public Event(String type) {
        this.type = type;
    }
}
