package com.ef.evc2015.eventqueue;

import java.io.Serializable;

/**
 * Subscriber of the EventQueue for events of type T (EventQueue.subscribe reads T from the
 * implementing class).
 */
public interface EventListener<T extends Serializable> {

    /**
     * @return 0 done (or dropped), 1 failed (retried later), 2 postponed
     */
    int onTriggerEvent(T event);
}
