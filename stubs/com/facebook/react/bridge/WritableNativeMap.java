/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A map over a plain HashMap. A nested map or array is copied when it is put.
 */
public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        // Any ReadableMap is taken and copied here, unlike React Native, whose WritableNativeMap
        // rejects a map that is not a WritableNativeMap.
        values.put(key, value == null ? null : value.toHashMap());
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        values.put(key, value == null ? null : value.toArrayList());
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }
}
