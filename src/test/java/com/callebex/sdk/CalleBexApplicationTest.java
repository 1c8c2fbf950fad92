/*
 * Checks the application's start under Robolectric. Before any binding, getCore returns null. The
 * test then plays the system's part: it creates CalleBexService and hands the service's binder to
 * the first connection the application bound. A callback registered before the connection and one
 * passed to getBle afterwards must each receive the service exactly once. All four accessors must
 * then return that same instance.
 */
package com.callebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.callebex.sdk.service.CalleBexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app start: the manifest's application binds CalleBexService and tells its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CalleBexApplicationTest {

    @Test
    public void theApplicationBindsTheServiceAndTellsEachCallbackOnce() {
        CalleBexApplication app = (CalleBexApplication) RuntimeEnvironment.getApplication();
        List<CalleBexService> before = new ArrayList<>();
        List<CalleBexService> after = new ArrayList<>();
        // Registered before the service connects, so it must be called once the connection
        // arrives.
        app.setOnListenService(before::add);
        assertNull(app.getCore());

        // The host's part: it creates the service and hands its binder to the binding onCreate asked for.
        CalleBexService service = Robolectric.setupService(CalleBexService.class);
        // The first recorded binding is the one the application made during its own creation.
        ServiceConnection binding = shadowOf(app).getBoundServiceConnections().get(0);
        binding.onServiceConnected(new ComponentName(app, CalleBexService.class), service.onBind(null));
        // Runs any work the connection posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A callback passed after the connection still gets the service, once the looper runs.
        app.getBle(after::add);
        shadowOf(Looper.getMainLooper()).idle();

        // singletonList means each callback received the service exactly once.
        assertEquals(Collections.singletonList(service), before);
        assertEquals(Collections.singletonList(service), after);
        assertSame(service, app.getApi());
        assertSame(service, app.getBle());
        assertSame(service, app.getCore());
        assertSame(service, app.getNfc());
    }
}
