/*
 * Declares the event kinds and the handler interface, and passes each triggered event to whichever
 * handler ClassroomContext returns at that moment.
 */
package com.ef.evc.classroom.event;

import com.ef.evc.classroom.ClassroomContext;

/**
 * Dispatches events to the handler held by ClassroomContext.
 */

public class EventDispatcher {

    public enum EventEnum {
        WifiOnlyChanged
    }

    public interface IEventHandler {

        void handle(EventEnum eventEnum);
    }

    public static IEventHandler getEventHandler() {
        return ClassroomContext.getEventHandler();
    }

    public static void triggerEvent(EventEnum eventEnum) {
        // If no handler is registered, the event is dropped without any error.
        if (getEventHandler() != null) {
            getEventHandler().handle(eventEnum);
        }
    }

}
