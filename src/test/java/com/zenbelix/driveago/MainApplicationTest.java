/*
 * Checks the app's startup wiring: the running application is also MainApplication.getInstance(),
 * and its React host provides SDKBridge. Robolectric does not deliver service bindings, so the
 * test connects the binding that the app requested by hand, then asks the bridge again. isReady
 * answers false before the connection and true after it.
 */
package com.zenbelix.driveago;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.callebex.sdk.service.CalleBexService;
import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The DriveAgo app's start: the manifest's MainApplication binds the SDK and hands SDKBridge to the React Native host. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void theStartedAppsBridgeAnswersOnceTheServiceIsBound() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, MainApplication.getInstance());
        SDKBridge bridge = ((ReactApplication) app).getReactNativeHost().getNativeModule(SDKBridge.class);
        List<Object> answers = new ArrayList<>();
        // Asked before any binding, the bridge answers false.
        bridge.isReady(args -> answers.add(args[0]));

        // The Android host's part: the binding that onCreate asked for gets the service's binder.
        CalleBexService service = Robolectric.setupService(CalleBexService.class);
        // The first recorded connection is the one the app requested; it receives the service's
        // binder.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(app, CalleBexService.class), service.onBind(null));
        // Idling runs any main-thread work that the connection posted before the next questions.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.isReady(args -> answers.add(args[0]));
        bridge.isSDKAuthenticated(args -> answers.add(args[0]));

        // Not ready, then ready, then not yet authenticated.
        assertEquals(List.of(false, true, false), answers);
    }
}
