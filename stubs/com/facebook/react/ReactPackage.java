/*
 * Stand-in for React Native, the host program of this project's React Native modules. react-android is
 * served, but its native maps need libreactnativejni, which only ships for Android devices and can't load on the
 * JVM; so this plain stand-in holds just the members that the modules call.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * What an app hands to the host: the native modules (and view managers) to create in its context.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
