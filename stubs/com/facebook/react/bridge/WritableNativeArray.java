/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * An array over a plain ArrayList. A nested map or array is copied when it is pushed.
 */
public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        // Any ReadableMap is taken and copied here, unlike React Native, whose WritableNativeArray
        // rejects a map that is not a WritableNativeMap.
        values.add(value == null ? null : value.toHashMap());
    }

    @Override
    public void pushArray(ReadableArray value) {
        values.add(value == null ? null : value.toArrayList());
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
