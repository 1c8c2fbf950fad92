/*
 * Static helpers shared by the car-key SDK tests. startServer replaces any running KeyServer and
 * points the "callebex.sdk.url" system property at it. startService binds CalleBexService the way
 * the host does. await runs the main looper until a condition holds. Reply wraps any callback
 * interface in a proxy that keeps the first call and counts them all. authenticate and keyInUse
 * chain the SDK calls in the order they must run: open a session, register a key on the server,
 * fetch keys, then use one. Both read the static server, so startServer must run first, and
 * startService must supply the service.
 */
package com.callebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.callebex.keyserver.KeyServer;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.core.callback.UseKeyCallback;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test host of the car-key SDK: the key server stand-in, the started app's bound service, and callbacks awaited. */
public final class SdkTestHost {

    /**
     * Shared across tests; keyInUse registers vehicles and keys on whichever server startServer
     * last made.
     */
    public static KeyServer server;

    /** A new key server; the SDK's REST base points at it. */
    public static KeyServer startServer() throws IOException {
        // Stops any previous server, so only one runs at a time.
        if (server != null) {
            server.stop();
        }
        server = new KeyServer();
        System.setProperty("callebex.sdk.url", server.url());
        return server;
    }

    /** The app's service, bound as the host binds it. */
    public static CalleBexService startService() {
        CalleBexApplication app = (CalleBexApplication) RuntimeEnvironment.getApplication();
        CalleBexService service = Robolectric.setupService(CalleBexService.class);
        // The first recorded binding is the one the application made when it started.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(app, CalleBexService.class), service.onBind(null));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs the main looper until done (30 s at most: a silent server takes the read timeout three times). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        // Each pass checks the 30-second deadline first, then runs the looper, then sleeps 5 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A callback of any SDK callback interface that records its first call and counts them all. */
    public static final class Reply<T> {
        public final T callback;
        /**
         * Volatile because the proxy may be called on another thread while await reads these
         * fields on the test thread.
         */
        public volatile int calls;
        private volatile String method;
        private volatile Object[] args;

        @SuppressWarnings("unchecked")
        Reply(Class<T> type) {
            callback = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                // Object's methods are answered directly and never counted: equals by identity,
                // hashCode as 0, and anything else, such as toString, as the interface's name.
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
                }
                calls++;
                // Only the first call's name and arguments are kept; later calls just raise the
                // count.
                if (method == null) {
                    // A method without parameters gets null arguments; an empty array keeps the
                    // printed form as "[]".
                    args = a == null ? new Object[0] : a;
                    method = m.getName();
                }
                return null;
            });
        }

        /** Waits for the call and checks it is the expected one; returns its arguments. */
        public Object[] await(String expected) {
            SdkTestHost.await(() -> method != null);
            // Compares the name with the arguments attached, so a wrong call's message shows what
            // it received.
            assertEquals(expected + Arrays.toString(args), method + Arrays.toString(args));
            return args;
        }
    }

    public static <T> Reply<T> reply(Class<T> type) {
        return new Reply<>(type);
    }

    public static void authenticate(CalleBexService service) {
        Reply<AuthenticateCallback> r = reply(AuthenticateCallback.class);
        // The session is opened with this device's access token; the test fails unless the reply
        // is onAuthenticated.
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder(service.getAccessDeviceToken()).create(), r.callback);
        r.await("onAuthenticated");
    }

    /** Authenticates, has the server hold an enabled key of a new vehicle for this device, fetches it and uses it. */
    public static OtaKey keyInUse(CalleBexService service) {
        authenticate(service);
        // The new vehicle's id goes into addKey, and true marks the key as enabled for this
        // device.
        long keyId = server.addKey(service.getAccessDeviceToken(), server.addVehicle("VF1CBX0000000001"), true);
        Reply<GetKeysCallback> keys = reply(GetKeysCallback.class);
        service.getKeys(keys.callback);
        // The keys are fetched first, so that getOtaKey can then look the key up by id.
        keys.await("onGetKeys");
        Reply<UseKeyCallback> used = reply(UseKeyCallback.class);
        service.useKey(service.getOtaKey(keyId, null), used.callback);
        // The first argument of onKeyUsed is the key that was put into use.
        return (OtaKey) used.await("onKeyUsed")[0];
    }
}
