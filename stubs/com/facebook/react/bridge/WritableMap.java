/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);
}
