/*
 * Provides a small custom-event API. Callers build a CustomEvent, attach string attributes with
 * chained putCustomAttribute calls, and hand it to the Answers singleton. Answers forwards the
 * event to whatever IAnswerProxy ClassroomContext returns at that moment, or drops it when none is
 * set.
 */
package com.ef.evc.classroom.tracking;

import com.ef.evc.classroom.ClassroomContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrashlyticWrapper {
    public static class Answers implements IAnswerProxy {
        private static Answers instance;

        public static Answers getInstance() {
            if (null == instance) {
                synchronized (Answers.class) {
                    if (null == instance) {
                        instance = new Answers();
                    }
                }
            }
            return instance;
        }

        /**
         * Looks the proxy up on every call, so a proxy registered after the singleton is built is
         * still used.
         */
        private static IAnswerProxy getAnswerProxy() {
            return ClassroomContext.getAnswerProxy();
        }

        @Override
        public void logCustom(CustomEvent customEvent) {
            if (getAnswerProxy() != null) {
                getAnswerProxy().logCustom(customEvent);
            }
        }
    }

    public interface IAnswerProxy {
        void logCustom(CustomEvent customEvent);
    }

    public abstract static class EventBase<T extends EventBase> {
        /**
         * A ConcurrentHashMap rejects null keys and values, so putCustomAttribute with a null
         * argument throws NullPointerException.
         */
        final Map<String, String> attributes = new ConcurrentHashMap<>();

        public T putCustomAttribute(String key, String value) {
            attributes.put(key, value);
            // The unchecked cast to T lets a subclass chain calls and get its own type back, e.g.
            // new CustomEvent("x").putCustomAttribute(k, v) returns a CustomEvent.
            return (T) this;
        }

        /**
         * Returns the live map itself, so changes made through it alter the event's attributes.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    public static class CustomEvent extends EventBase<CustomEvent> {
        private final String eventName;

        public CustomEvent(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

    }


}
