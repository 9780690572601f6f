/*
 * Runnable that delivers one event to the handler held as the key of a subscriber map entry.
 * EventBus2.publish creates one per subscriber and hands it to the executor stored as that entry's
 * value.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class DispatchTask implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private DispatchTask(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    public static Runnable of(Map.Entry entry, Event event) {
        return new DispatchTask(entry, event);
    }

    @Override
    public final void run() {
        ((EventHandler) entry.getKey()).handle(this.event);
    }
}
