/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.bridge;

/**
 * A JavaScript function handed to a native method; the module answers through it.
 */
public interface Callback {
    void invoke(Object... args);
}
