/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

/**
 * Base class of the native modules: each is created with the host's context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /**
     * The activity that shows the app, or null while none does.
     */
    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    /**
     * Constants the module exports to JavaScript; none unless the module overrides this.
     */
    public Map<String, Object> getConstants() {
        return null;
    }
}
