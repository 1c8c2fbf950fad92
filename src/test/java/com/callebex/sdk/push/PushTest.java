/*
 * Tests push registration and delivery against the test server. openSession starts a session,
 * register runs the RegistrationIntentService the app asked for, and deliver hands a message to
 * OtaGcmListenerService and passes the resulting service start to the running CalleBexService.
 * push registers a listener, delivers, waits for the named callback and checks the reported event.
 * The tests check that the server stores a push device id only when registration gives a token,
 * what each action does to the local keys, and that a token refresh replaces the stored id.
 */
package com.callebex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callebex.sdk.SdkTestHost;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaPushData;
import com.callebex.sdk.service.push.callback.PushEventListener;
import com.callebex.sdk.service.push.enumerator.OtaPushEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Push registration with the GCM stand-in, and server pushes reaching the app's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.common")
public class PushTest {

    /**
     * Used both in the session request and as the sender of every delivered message.
     */
    private static final String SENDER = "123456789";

    /** The host's part: a device with Play services (the real check wants Google-signed store and services packages). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always reports success, so tests with this shadow go through registration; the last
            // test runs without it.
            return ConnectionResult.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private CalleBexService sdk;

    @Before
    public void start() throws Exception {
        SdkTestHost.startServer();
        sdk = SdkTestHost.startService();
    }

    /** The host starts the next service the app asked for; returns its intent. */
    private Intent started(Class<?> type) {
        Intent intent;
        do {
            // Skips other started services; when none is left, getNextStartedService returns null
            // and this throws NullPointerException instead of waiting.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private void register() {
        // Runs the registration on the test thread, within this call.
        Robolectric.buildIntentService(RegistrationIntentService.class, started(RegistrationIntentService.class)).create().handleIntent();
    }

    private SdkTestHost.Reply<AuthenticateCallback> openSession() {
        SdkTestHost.Reply<AuthenticateCallback> r = SdkTestHost.reply(AuthenticateCallback.class);
        sdk.openSession(new OtaSessionRequest.AccessDeviceBuilder(sdk.getAccessDeviceToken()).setGcmSenderId(SENDER).create(), r.callback);
        return r;
    }

    private String pushDeviceId() {
        // The id the server holds for this device; null when no push token was sent.
        return SdkTestHost.server.pushDeviceId(sdk.getAccessDeviceToken());
    }

    /** The server pushes an action for a key; the host hands the service start to the running service. */
    private void deliver(String action, long keyId) {
        Bundle data = new Bundle();
        data.putString("messageIdentifier", "CALLEBEX_KEYRAMISU");
        data.putString("messageAction", action);
        // Gson encodes the JSON text again as a JSON string, so for keyId 7 and GET_KEYS the
        // message is a quoted string holding {"keyId":7,...}.
        data.putString("message", new Gson().toJson("{\"keyId\":" + keyId + ",\"messageAction\":\"" + action + "\",\"counter\":1}"));
        Robolectric.setupService(OtaGcmListenerService.class).onMessageReceived(SENDER, data);
        // The listener service only asks for the SDK service to start; the test hands that intent
        // to the running instance.
        sdk.onStartCommand(started(CalleBexService.class), 0, 1);
    }

    private Object[] push(OtaPushEvent action, long keyId, String expected) {
        SdkTestHost.Reply<PushEventListener> r = SdkTestHost.reply(PushEventListener.class);
        sdk.registerPushEvent(1, r.callback);
        deliver(action.name(), keyId);
        Object[] args = r.await(expected);
        // A cancelled key is reported to the listener as RESTITUTE_KEY.
        assertEquals(action == OtaPushEvent.CANCEL_KEY ? OtaPushEvent.RESTITUTE_KEY : action, ((OtaPushData) args[0]).getOtaPushEvent());
        return args;
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void theSessionCarriesThePushTokenPushesReachTheListenerAndARefreshRegistersAgain() {
        SdkTestHost.Reply<AuthenticateCallback> session = openSession();
        // The session is answered only after registration completes, as the broadcast in the next
        // test shows, so registration runs before the await.
        register();
        session.await("onAuthenticated");
        String token = pushDeviceId();
        assertNotNull(token);

        long used = SdkTestHost.keyInUse(sdk).getOtaId();
        long second = SdkTestHost.server.addKey(sdk.getAccessDeviceToken(), SdkTestHost.server.addVehicle("VF1CBX0000000002"), true);
        // GET_KEYS with key id 0 returns both keys of this device.
        assertEquals(2, ((OtaPushData) push(OtaPushEvent.GET_KEYS, 0, "onPushEvent")[0]).getOtaKeyList().size());
        OtaKey created = ((OtaPushData) push(OtaPushEvent.CREATE_KEY, second, "onPushEvent")[0]).getOtaKey();
        assertEquals(Long.valueOf(second), created.getOtaId());
        push(OtaPushEvent.CANCEL_KEY, second, "onPushEvent");
        // Cancelling removes the key from the local store, as restituting does for the key in use
        // below.
        assertNull(sdk.getOtaKey(second, null));
        push(OtaPushEvent.RESTITUTE_KEY, used, "onPushEvent");
        assertNull(sdk.getOtaKey(used, null));
        // Restituting a key already gone reports ERROR_SDK_OBJECT_NOT_FOUND as the third argument
        // of onPushError.
        assertEquals(ApiCode.ERROR_SDK_OBJECT_NOT_FOUND, push(OtaPushEvent.RESTITUTE_KEY, used, "onPushError")[2]);
        // Nothing is awaited; the test only needs this delivery not to throw.
        deliver("SELL_CAR", second); // an action this SDK doesn't know is ignored

        // Play services rotate the instance: its tokens are refreshed and sent to the server again.
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.setupService(OtaInstanceIDListenerService.class).onTokenRefresh();
        register();
        // Waits until the server holds a new, non-null id.
        SdkTestHost.await(() -> pushDeviceId() != null && !token.equals(pushDeviceId()));
        assertNotEquals(token, pushDeviceId());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void aFailedRegistrationOpensTheSessionWithoutPushToken() {
        SdkTestHost.Reply<AuthenticateCallback> session = openSession();
        // Takes the registration start without running it; the completion broadcast below arrives
        // with no token.
        started(RegistrationIntentService.class);
        // What RegistrationIntentService sends when Play services give no token.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(GcmHelper.REGISTRATION_COMPLETE));
        session.await("onAuthenticated");
        assertNull(pushDeviceId());
    }

    @Test
    public void withoutPlayServicesTheSessionOpensWithoutPushToken() {
        // pushes that come before the session is open are dropped without stopping the service
        deliver(OtaPushEvent.GET_KEYS.name(), 0);
        deliver(OtaPushEvent.CREATE_KEY.name(), 1);
        openSession().await("onAuthenticated");
        assertNull(pushDeviceId());
    }
}
