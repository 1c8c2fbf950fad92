/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {

    /**
     * Sends events to JavaScript. Here there is no JavaScript: every event is kept, in order, so that a run can
     * read what the modules sent.
     */
    public static class RCTDeviceEventEmitter {
        private final List<Event> events = new ArrayList<>();

        /**
         * In React Native, RCTDeviceEventEmitter is an interface to a JavaScript module, reached
         * through the context; here it is a plain class that stores each event.
         */
        public synchronized void emit(String eventName, Object data) {
            events.add(new Event(eventName, data));
        }

        public synchronized List<Event> getEmittedEvents() {
            return new ArrayList<>(events);
        }
    }

    /**
     * One emitted event: its name and its data (a WritableMap, or null).
     */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }
}
