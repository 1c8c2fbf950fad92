/*
 * Registers the SDK with React Native: it exposes exactly one native module, ARBelsaroSdkModule,
 * built from the React application context.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ARBelsaroSdkPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh module instance is created on each call.
    return Arrays.<NativeModule>asList(
        // Création d'un module passant le contexte ReactNative
        new ARBelsaroSdkModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The package provides no custom native UI components, so an empty immutable list is returned.
    return Collections.emptyList();
  }
}
