/*
 * Runs the service's server-side paths under Robolectric against the server started through
 * SdkTestHost. These paths are vehicle data handed in as a BLE read and then stored, synced and
 * logged, and log upload that keeps what the server refuses. They also cover how refusals,
 * outages, lost network, refused connections and timeouts reach the GetKey, GetKeys and
 * SyncVehicleData callbacks as an HttpStatus and ApiCode pair. Tests wait on the server's logs,
 * syntheses and refused lists and on local DAO state, not on fixed delays.
 */
package com.callebex.sdk.service;

import static com.callebex.sdk.SdkTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.callebex.sdk.api.KeycoreApi;
import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.dao.VehicleSynthesisDao;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.database.service.LogActionService;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

/** The car-key SDK's vehicle data and log sync and its REST error paths, against the key server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataAndErrorsTest {

    private CalleBexService sdk;

    @Before
    public void start() throws Exception {
        // The server is started before the service, so the service's requests go to it.
        startServer();
        sdk = startService();
    }

    /** Vehicle data of that key as a BLE read hands it to the service (which stores and logs it). */
    private void capture(long keyId, String mileage) {
        // Hex byte pairs, starting with the given mileage field.
        String body = mileage + "320004B0285F5E1000" + "10007C00010500";
        int xor = 0;
        // XORs every byte of the body. For a body of "0A03", 0x0A ^ 0x03 = 0x09, so the frame
        // becomes "09" followed by "0A03".
        for (int i = 0; i < body.length(); i += 2) {
            xor ^= Integer.parseInt(body.substring(i, i + 2), 16);
        }
        Key key = new KeyService().getKey(keyId, null);
        VehicleSynthesis data = CsmConverter.toVehicleSynthesisWithGps(new Synthesis(String.format("%02X", xor) + body), null);
        data.setIsBleCaptured(true);
        data.setKey(key);
        // NEW marks the row for sending on the next syncVehicleData.
        data.setSyncState(SyncState.NEW);
        data.setVehicle(key.getVehicle());
        // The source is "A" followed by the key id, e.g. "A5" for key 5.
        sdk.handleCsmDataCallback("A" + keyId, null, data);
    }

    private static String syncStates() {
        StringBuilder states = new StringBuilder();
        // Joins the states in findAll order with spaces, e.g. "SYNCHRONIZED NEW".
        new VehicleSynthesisDao().findAll().forEach(s -> states.append(s.getSyncState()).append(' '));
        return states.toString().trim();
    }

    /** Waits until the server holds n logs and none is left to send. */
    private static void logsSent(int n) {
        // Both conditions are needed: the server holds n logs and the local log table is empty.
        await(() -> server.logs.size() == n && new LogActionService().getAll().isEmpty());
    }

    private Object[] getKeyError(long id) {
        Reply<GetKeyCallback> r = reply(GetKeyCallback.class);
        sdk.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(id).create(), r.callback);
        // Returns the onApiError arguments, which the tests compare with an HttpStatus and ApiCode
        // pair.
        return r.await("onApiError");
    }

    private Object[] getKeys(String expected) {
        Reply<GetKeysCallback> r = reply(GetKeysCallback.class);
        sdk.getKeys(r.callback);
        // The expected callback name is passed in, so this helper serves both onGetKeys and
        // onApiError.
        return r.await(expected);
    }

    @Test
    public void vehicleDataIsKeptSentOnceAndLogged() {
        OtaKey key = keyInUse(sdk);
        logsSent(1); // onKeyUsed
        capture(key.getOtaId(), "0004D2");
        assertEquals(1, sdk.getVehicleDataHistory(key).size());
        assertEquals(1234.5f, sdk.getLastVehicleData(key).getMileage(), 0.001f);
        assertEquals(1234.5f, sdk.getLastVehicleData().getMileageCurrent(), 0.001f);
        for (int i = 0; i < 2; i++) { // the second sync has nothing left to send
            Reply<SyncVehicleDataCallback> synced = reply(SyncVehicleDataCallback.class);
            sdk.syncVehicleData(synced.callback);
            synced.await("onVehicleDataSync");
        }
        // Two syncs ran, but the server holds one synthesis because the row was sent once.
        assertEquals(1, server.syntheses.size());
        assertEquals((long) key.getOtaId(), server.syntheses.get(0).get("keyId").getAsLong());
        logsSent(2);
        // The second log records the handled vehicle data.
        assertTrue(server.logs.get(1).get("result").getAsString().startsWith("onCsmData::"));
    }

    @Test
    public void serverErrorsReachTheCallerWithTheirStatusAndCode() {
        OtaKey key = keyInUse(sdk);
        // An id 100 above the key's own is unknown. The server still answers with HTTP_OK and
        // carries the refusal as ERROR_KEY_INVALID_ID.
        assertArrayEquals(new Object[]{HttpStatus.HTTP_OK, ApiCode.ERROR_KEY_INVALID_ID}, getKeyError(key.getOtaId() + 100));

        server.outage = 503;
        Object[] down = {HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_NULL_OBJECT};
        KeycoreApi.timeOffset = -1; // a synced clock (a reply within the same millisecond leaves 0): the request goes out at once
        assertArrayEquals(down, getKeyError(key.getOtaId()));
        KeycoreApi.timeOffset = 0; // the clock is synced first: its failure is reported too
        assertArrayEquals(down, getKeyError(key.getOtaId()));
        // The first call was refused at the key request. The second failed at its time sync, so
        // its key request never went out.
        assertEquals(Arrays.asList("key", "authenticate/time"), server.refused);

        server.outage = 0;
        // Once the device is denied, getKeys reports ACCESS_DENIED, and the service drops its
        // authentication and its stored keys.
        server.denyDevice(sdk.getAccessDeviceToken());
        assertArrayEquals(new Object[]{HttpStatus.HTTP_OK, ApiCode.ACCESS_DENIED}, getKeys("onApiError"));
        assertFalse(sdk.isAuthenticated());
        assertTrue(new KeyService().getKeys().isEmpty());
    }

    @Test
    public void withoutNetworkOrServerCallsFailWithoutACrash() throws Exception {
        // Authenticated first, so getKeys gets as far as the network.
        authenticate(sdk);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the call fails with HTTP_NO_NETWORK; the saved network info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertArrayEquals(new Object[]{HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR}, getKeys("onApiError"));
        shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        assertArrayEquals(new Object[]{HttpStatus.HTTP_CONNECTION_FAILED, ApiCode.UNKNOWN_ERROR}, getKeys("onApiError"));
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(new URL(server.url()).getPort(), 50, InetAddress.getLoopbackAddress())) {
            // Short timeouts make the call give up with HTTP_CLIENT_TIMEOUT.
            assertTrue(sdk.configureNetworkTimeouts(8, 8));
            assertArrayEquals(new Object[]{HttpStatus.HTTP_CLIENT_TIMEOUT, ApiCode.UNKNOWN_ERROR}, getKeys("onApiError"));
        }
    }

    @Test
    public void whatTheServerRefusesStaysToBeSent() {
        OtaKey used = keyInUse(sdk);
        logsSent(1);
        server.outage = 503;
        sdk.log("A1", null, KeycoreService.LogSource.INTERNAL, "first", null, true);
        // During the outage the log upload is refused, and exactly one log stays NEW locally.
        await(() -> server.refused.contains("report/log") && new LogActionService().getAllByState(SyncState.NEW).size() == 1);
        server.outage = 0;
        sdk.log("A2", null, KeycoreService.LogSource.INTERNAL, "second", null, true);
        // The next upload sends the pending log too, so the server goes from 1 to 3 logs.
        logsSent(3);

        // A second key for this device on a new vehicle. getKeys stores it locally so capture can
        // find it through KeyService.
        long other = server.addKey(sdk.getAccessDeviceToken(), server.addVehicle("VF1CBX0000000009"), true);
        getKeys("onGetKeys");
        capture(used.getOtaId(), "0004D2");
        capture(other, "000100");
        server.cancelKey(other); // the server takes the data of the first key only
        Reply<SyncVehicleDataCallback> synced = reply(SyncVehicleDataCallback.class);
        sdk.syncVehicleData(synced.callback);
        // The first key's row is synchronized, while the cancelled key's row stays NEW.
        await(() -> syncStates().equals("SYNCHRONIZED NEW"));
        assertEquals(1, server.syntheses.size());
        // one outcome for the whole sync, after both replies: the refusal
        assertArrayEquals(new Object[]{HttpStatus.HTTP_OK, ApiCode.ERROR_KEY_INVALID_ID}, synced.await("onApiError"));
        // The callback ran exactly once.
        assertEquals(1, synced.calls);
    }
}
