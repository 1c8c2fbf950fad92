/*
 * Robolectric tests that feed hex APDUs to NfcHceService.processCommandApdu as a car's reader
 * would, after a key is in use, NFC is enabled and an NFC event listener is registered. send
 * converts hex in both directions, and told collects listener events, last-data answers and errors
 * in the order they arrive. The first test builds its expected responses from the stored token and
 * key id, then checks the events, the last data and the saved rows; the second checks refusals by
 * status word.
 */
package com.callebex.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.callebex.sdk.SdkTestHost;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.VehicleSynthesisDao;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.nfc.service.NfcHceService;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

/** A car's NFC reader talking to the card emulation, as the host sends its APDUs to the service. */
@RunWith(RobolectricTestRunner.class)
public class NfcHceServiceTest {

    /**
     * Status word ending every accepted response.
     */
    private static final String OK = "9000";
    // The 20-byte synthesis frame of SynthesisTest (mileage 100.3), with its checksum
    private static final String SYNTHESIS = "95000064A00000320A5F5E100010057C00020310";

    private Key key;
    private VirtualKey token;
    private CalleBexService service;
    private final List<Object> told = new ArrayList<>();

    @Before
    public void aKeyIsInUse() throws Exception {
        // The host's part: a device with NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        SdkTestHost.startServer();
        service = SdkTestHost.startService();
        key = new KeyService().getKey(SdkTestHost.keyInUse(service).getOtaId(), null);
        // The expected responses are built from this token's fields, so they follow whatever token
        // the server issued.
        token = new KeyService().getVirtualKey(key, false);
        service.setNfcEnabled(true);
        // Each event is recorded as its operation and mileage; 100.3 comes from the SYNTHESIS
        // frame.
        service.registerNfcEvent(1, (event, data) -> told.add(event.getOtaOperation() + " " + data.getMileageCurrent()));
    }

    private static String send(NfcHceService hce, String apdu) {
        // Hex in and out; HexUtils gives lowercase, which is why the status words are compared in
        // lowercase.
        return HexUtils.toHexString(hce.processCommandApdu(HexUtils.fromHexString(apdu), null));
    }

    private void lastNfcData() {
        service.getLastNfcData(new LastNfcDataCallback() {
            @Override
            public void onNfcLastData(OtaEvent otaEvent, OtaVehicleData otaVehicleData) {
                told.add("last " + otaEvent.getOtaOperation() + " " + otaVehicleData.getMileageCurrent());
            }

            @Override
            public void onNfcError(NfcError nfcError) {
                told.add(nfcError);
            }
        });
    }

    @Test
    public void theReaderGetsTheTokenAndTheEventsReachTheAppAndAreSaved() {
        // Asked before any exchange, this gives the NO_OPERATION error expected first.
        lastNfcData();
        NfcHceService hce = Robolectric.setupService(NfcHceService.class);

        assertEquals(OK, send(hce, "00a4040000"));
        assertEquals(token.getRandom() + OK, send(hce, "007a000000"));
        assertEquals(OK, send(hce, "007a010004" + token.getT2()));
        assertEquals(token.getTokenPart1() + token.getTokenPart2() + OK, send(hce, "0078000000"));
        // The key id as eight lowercase hex digits followed by 60 zero bytes; key id 5 gives
        // "00000005".
        assertEquals(String.format("%08x", key.getOtaId()) + "00".repeat(60) + OK, send(hce, "0040000000"));
        assertEquals(OK, send(hce, "005a000014" + SYNTHESIS));
        // The two events sent here come back concatenated in the same order from the last command.
        assertEquals(OK, send(hce, "0018000004" + "00010401"));
        assertEquals(OK, send(hce, "0018000004" + "00020402"));
        assertEquals(OK, send(hce, "0044000000"));
        // Runs the work queued on the main looper; the listener records expected below depend on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0001040100020402" + OK, send(hce, "003a000000"));
        lastNfcData();

        List<Object> expected = new ArrayList<>();
        expected.add(NfcError.NO_OPERATION);
        expected.add(OtaOperation.LOCK_DOORS + " 100.3");
        expected.add(OtaOperation.UNLOCK_DOORS + " 100.3");
        expected.add("last " + OtaOperation.LOCK_DOORS + " 100.3");
        assertEquals(expected, told);
        // Both events are stored, each with the synthesis frame.
        assertEquals("one saved row per event", 2, new VehicleSynthesisDao().findAll().size());
    }

    @Test
    public void anUnknownInstructionAWrongProofAndDisabledNfcAreRefused() {
        NfcHceService hce = Robolectric.setupService(NfcHceService.class);
        // ISO/IEC 7816-4 status words: instruction not supported, conditions not satisfied, wrong data, wrong P1-P2
        assertEquals("6d00", send(hce, "00c0000000"));
        assertEquals("6a80", send(hce, "007a01000400000000"));
        // The command that returned the token parts in the first test is refused here after the
        // failed exchange.
        assertEquals("6985", send(hce, "0078000000"));
        assertEquals("6b00", send(hce, "007a020000"));
        service.setNfcEnabled(false);
        // With NFC disabled even the opening command of the first test's token exchange is
        // refused.
        assertEquals("6985", send(hce, "007a000000"));
    }
}
