/*
 * Drives the service's server-backed key, session and vehicle operations and checks both what each
 * callback receives and what the service then holds locally. start() brings up the shared static
 * server and a fresh service before every test. Each call gets a callback from reply(...), and
 * await with the callback method's name blocks until that method is called and returns its
 * arguments. SdkTestHost helpers such as authenticate and keyInUse set up the device, and
 * server.add... methods seed vehicles and keys for the tests to read back.
 */
package com.callebex.sdk.service;

import static com.callebex.sdk.SdkTestHost.*;
import static org.junit.Assert.*;

import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.service.api.callback.*;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicle;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The car-key SDK's REST jobs, each from the started app to its callback, against the key server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {

    /**
     * Reassigned before every test from startService(), after the server is up.
     */
    private CalleBexService sdk;

    @Before
    public void start() throws Exception {
        startServer();
        sdk = startService();
    }

    @SuppressWarnings("unchecked")
    private List<OtaKey> getKeys() {
        // The callback's arguments come back as Object[], so index 0 of onGetKeys is the key list
        // and the cast is unchecked.
        Reply<GetKeysCallback> r = reply(GetKeysCallback.class);
        sdk.getKeys(r.callback);
        return (List<OtaKey>) r.await("onGetKeys")[0];
    }

    @Test
    public void aNewEnvironmentWipesTheDataAndTheIdentity_timeoutsLieIn8To60() {
        keyInUse(sdk);
        String token = sdk.getAccessDeviceToken();
        // Configuring PRODUCTION on an authenticated service is expected to keep the session.
        sdk.configureEnvironment(Url.PRODUCTION);
        assertTrue(sdk.isAuthenticated());
        // Switching to QA instead is expected to end the session, issue a new device token and,
        // once authenticated again, leave no stored key and no key in use.
        sdk.configureEnvironment(Url.QA);
        assertFalse(sdk.isAuthenticated());
        assertNotEquals(token, sdk.getAccessDeviceToken());
        authenticate(sdk);
        assertTrue(sdk.getLocalKeys().isEmpty());
        assertNull(sdk.getUsedKey());

        // Both bounds are inclusive: 8 and 60 pass, while 7 (below the first range) and 61 (above
        // the second) each fail with the other value in range.
        assertTrue(sdk.configureNetworkTimeouts(8, 60));
        assertFalse(sdk.configureNetworkTimeouts(7, 20));
        assertFalse(sdk.configureNetworkTimeouts(10, 61));
    }

    @Test
    public void aSessionOpensOnceAndClosesIntoANewIdentity() {
        assertFalse(sdk.isAuthenticated());
        // Before authentication, getKeys fails at once with a thrown CoreException instead of
        // reporting through the callback.
        assertThrows(CoreException.class, () -> sdk.getKeys(reply(GetKeysCallback.class).callback));
        authenticate(sdk);
        assertTrue(sdk.isAuthenticated());
        assertTrue(getKeys().isEmpty());

        String token = sdk.getAccessDeviceToken();
        server.stop(); // already authenticated: answered at once, without the server
        Reply<AuthenticateCallback> again = reply(AuthenticateCallback.class);
        sdk.openSession(new OtaSessionRequest.AccessDeviceBuilder(token).create(), again.callback);
        again.await("onAuthenticated");

        // Closing the session is expected to end authentication and replace the device token.
        sdk.closeSession();
        assertFalse(sdk.isAuthenticated());
        assertNotEquals(token, sdk.getAccessDeviceToken());
    }

    @Test
    public void aKeyIsCreatedEnabledUpdatedGivenTokensAndEnded() {
        authenticate(sdk);
        long vehicle = server.addVehicle("VF1CBX0000000002");
        // Milliseconds are zeroed so the end date can be compared exactly with what the update
        // returns later.
        DateTime end = DateTime.now().plusDays(1).withMillisOfSecond(0);
        Reply<CreateKeyCallback> created = reply(CreateKeyCallback.class);
        sdk.createKey(new OtaKeyRequest.CreateKeyBuilder(end).setVehicleId(vehicle).setTokenNumber(3).create(), created.callback);
        OtaKey key = (OtaKey) created.await("onCreateKey")[0];
        Reply<GetKeyCallback> fetched = reply(GetKeyCallback.class);
        sdk.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(key.getOtaId()).create(), fetched.callback);
        // A newly created key is expected to be disabled until enableKey is called on it.
        assertFalse(((OtaKey) fetched.await("onGetKey")[0]).isEnabled());

        Reply<EnableKeyCallback> enabled = reply(EnableKeyCallback.class);
        sdk.enableKey(new OtaKeyRequest.EnableKeyBuilder(key.getOtaId()).setTokenNumber(3).create(), enabled.callback);
        enabled.await("onEnableKey");
        assertTrue(sdk.getOtaKey(key.getOtaId(), null).isEnabled());
        // The 3 tokens requested at enabling are counted as remaining.
        assertEquals(3, sdk.getRemainingTokenAmount(key));

        Reply<UpdateKeyCallback> updated = reply(UpdateKeyCallback.class);
        sdk.updateKey(new OtaKeyRequest.UpdateKeyBuilder(key.getOtaId(), DateTime.now(), end.plusDays(1)).create(), updated.callback);
        updated.await("onUpdateKey");
        // Compared as millis, so only the instant matters and not the DateTime's zone or
        // chronology.
        assertEquals(end.plusDays(1).getMillis(), sdk.getOtaKey(key.getOtaId(), null).getEndDate().getMillis());

        Reply<GenerateTokensCallback> tokens = reply(GenerateTokensCallback.class);
        sdk.generateVirtualKeys(new OtaKeyRequest.GenerateVirtualKeys(key.getOtaId(), 2).create(), tokens.callback);
        tokens.await("onTokensUpdated");
        // Generating 2 more tokens takes the remaining count from 3 to 5.
        assertEquals(5, sdk.getRemainingTokenAmount(key));
        Reply<GetKeyCallback> again = reply(GetKeyCallback.class);
        sdk.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(key.getOtaId()).create(), again.callback);
        again.await("onGetKey");
        assertEquals("the server's tokens replace the stored ones", 5, sdk.getRemainingTokenAmount(key));

        Reply<EndKeyCallback> ended = reply(EndKeyCallback.class);
        sdk.endKey(new OtaKeyRequest.EndKeyBuilder(key.getOtaId()).create(), ended.callback);
        ended.await("onEndKey");
        // Ending a key is expected to remove it from the local store and from the server's list.
        assertTrue(sdk.getLocalKeys().isEmpty());
        assertTrue(getKeys().isEmpty());

        Reply<EndKeyCallback> unknown = reply(EndKeyCallback.class);
        sdk.endKey(new OtaKeyRequest.EndKeyBuilder(key.getOtaId()).create(), unknown.callback);
        // Ending the same key again fails through onApiError with HTTP_OK and
        // ERROR_SDK_OBJECT_NOT_FOUND: the failure comes as a code alongside a 200 status, not as
        // an HTTP error.
        assertArrayEquals(new Object[]{HttpStatus.HTTP_OK, ApiCode.ERROR_SDK_OBJECT_NOT_FOUND}, unknown.await("onApiError"));
    }

    @Test
    public void theKeysOfTheServerReplaceTheLocalOnes() {
        authenticate(sdk);
        long vehicle = server.addVehicle("VF1CBX0000000003");
        long first = server.addKey(sdk.getAccessDeviceToken(), vehicle, true);
        long second = server.addKey(sdk.getAccessDeviceToken(), vehicle, false);
        // Both keys of this device come back from the server, enabled or not, and both are stored
        // locally.
        assertEquals(2, getKeys().size());
        assertEquals(2, sdk.getLocalKeys().size());

        server.cancelKey(first);
        assertEquals(1, getKeys().size());
        // After the server cancels the first key, a fresh getKeys also removes it from the local
        // store.
        assertNull(sdk.getOtaKey(first, null));

        Reply<GetKeyCallback> one = reply(GetKeyCallback.class);
        // Looked up by its external id instead: for a key with id 7 that is "K7", and it resolves
        // to the same ota id.
        sdk.getKey(new OtaKeyRequest.GetKeyBuilder().setExtId("K" + second).create(), one.callback);
        assertEquals(Long.valueOf(second), ((OtaKey) one.await("onGetKey")[0]).getOtaId());
        assertEquals("VF1CBX0000000003", sdk.getOtaKey(second, null).getVehicle().getVin());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void localKeysAndTheKeyInUse() {
        OtaKey used = keyInUse(sdk);
        assertEquals(used.getOtaId(), sdk.getUsedKey().getOtaId());
        // The key set up by keyInUse has no remaining tokens, though a virtual key is stored for
        // it.
        assertEquals(0, sdk.getRemainingTokenAmount(used));
        // Reads the stored keys directly instead of through the service's API.
        KeyService store = new KeyService();
        assertNotNull(store.getVirtualKey(store.getKey(used.getOtaId(), null), false));
        Reply<GetKeyCallback> fetched = reply(GetKeyCallback.class);
        sdk.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(used.getOtaId()).create(), fetched.callback);
        fetched.await("onGetKey");
        assertEquals("fetching the key in use keeps it in use", used.getOtaId(), store.findUsedKey().getOtaId());
        long other = server.addKey(sdk.getAccessDeviceToken(), server.addVehicle("VF1CBX0000000004"), true);
        // Fetching all keys stores the second key, so two local keys are expected below.
        getKeys();

        Object[] loaded = new Object[1];
        // The cast gives the lambda its target type; the one-element array lets the lambda publish
        // its result, which await polls for.
        sdk.getLocalKeys((DataLoader<List<OtaKey>>) keys -> loaded[0] = keys);
        await(() -> loaded[0] != null);
        assertEquals(2, ((List<OtaKey>) loaded[0]).size());

        Reply<SwitchToKeyCallback> switched = reply(SwitchToKeyCallback.class);
        sdk.switchToKey(sdk.getOtaKey(other, null), switched.callback);
        assertEquals(Long.valueOf(other), ((OtaKey) switched.await("onKeySwitched")[0]).getOtaId());
        assertEquals(Long.valueOf(other), sdk.getUsedKey().getOtaId());
        // Switching moves the in-use mark, so the previous key is no longer marked used.
        assertFalse(sdk.getOtaKey(used.getOtaId(), null).isUsed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void vehiclesComeInPages() {
        authenticate(sdk);
        for (int i = 0; i < 3; i++) {
            server.addVehicle("VIN" + i);
        }
        Reply<GetVehiclesCallback> page0 = reply(GetVehiclesCallback.class);
        // Pages are indexed from 0: with page size 2, page 0 holds VIN0 and VIN1, and page 1
        // starts at the third vehicle, VIN2.
        sdk.getVehicles(new OtaVehicleRequest.GetVehiclesBuilder(0, 2).create(), page0.callback);
        assertEquals(2, ((List<OtaVehicle>) page0.await("onGetVehicles")[0]).size());
        Reply<GetVehiclesCallback> page1 = reply(GetVehiclesCallback.class);
        sdk.getVehicles(new OtaVehicleRequest.GetVehiclesBuilder(1, 2).create(), page1.callback);
        assertEquals("VIN2", ((List<OtaVehicle>) page1.await("onGetVehicles")[0]).get(0).getVin());
    }
}
