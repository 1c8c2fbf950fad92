/*
 * Sets up the app process: onCreate publishes the instance and then runs CalleBexApplication's
 * start-up, and getReactNativeHost hands out the single host built with this application. The host
 * turns developer support on only in debuggable builds. It registers two packages, the first of
 * which creates SDKBridge bound to this application. startDriveEngineService adds a started run of
 * CalleBexService.
 */
package com.zenbelix.driveago;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.callebex.sdk.CalleBexApplication;
import com.callebex.sdk.service.CalleBexService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.ARBelsaroSdkPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The DriveAgo app's start: the car-key SDK's application (it binds CalleBexService) and the React Native
 * application, whose host gets the SDKBridge package and the link SDK's ARBelsaroSdkPackage.
 */
public class MainApplication extends CalleBexApplication implements ReactApplication {
    /**
     * Static handle filled in onCreate; getInstance returns null before then.
     */
    private static MainApplication instance;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Tests the FLAG_DEBUGGABLE bit of the application flags: flags with that bit set give
            // true, and any other flags give false.
            return (MainApplication.this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Builds a new list and new package objects on every call, with the packages in this
            // order.
            return Arrays.<ReactPackage>asList(new SDKBridgePackage(), new ARBelsaroSdkPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so code run by CalleBexApplication's start-up already
        // gets this instance from getInstance.
        instance = this;
        super.onCreate();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * Starts CalleBexService, the app's one service, so that it runs on its own and not only while bound.
     */
    public void startDriveEngineService() {
        startService(new Intent(this, CalleBexService.class));
    }

    /**
     * Creates the SDKBridge module over this application.
     */
    private class SDKBridgePackage implements ReactPackage {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            // One SDKBridge per React context, given both that context and this application.
            return Collections.<NativeModule>singletonList(new SDKBridge(reactContext, MainApplication.this));
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }
    }
}
