/*
 * Tests Synthesis decoding of a hex frame: withChecksum prefixes the XOR of all field bytes, one
 * test checks the decoded values and the other replaces the checksum byte and expects an invalid
 * frame with zeroed mileage.
 */
package com.callebex.sdk.csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vehicle module's synthesis frame: an XOR checksum byte, then the packed fields. */
@RunWith(RobolectricTestRunner.class)
public class SynthesisTest {

    // mileage 100, energy type 1 / 32, mileage start 50, distance byte, timestamp, status (doors
    // locked), energy fraction 5, battery 12.4 V, no DTC, version 2, mileage fraction 3, odometer
    private static final String FIELDS = "000064" + "A0" + "000032" + "0A" + "5F5E1000" + "10" + "05" + "7C" + "00" + "02" + "03" + "10";

    private static String withChecksum(String fields) {
        // XORs every two-digit hex byte and prefixes the result as two uppercase digits; fields
        // "0102" give 01 XOR 02 = 03 and return "030102". An odd length makes substring throw.
        int xor = 0;
        for (int i = 0; i < fields.length(); i += 2) xor ^= Integer.parseInt(fields.substring(i, i + 2), 16);
        return String.format("%02X", xor) + fields;
    }

    @Test
    public void aFrameWithItsChecksumIsDecoded() {
        Synthesis synthesis = new Synthesis(withChecksum(FIELDS));

        assertTrue(synthesis.isSynthesisValid());
        // 100 plus the mileage fraction 3 as one decimal gives 100.3; the energy value 32.5 below
        // combines 32 and 5 the same way.
        assertEquals(100.3f, synthesis.getMileageCurrent(), 0.001f);
        assertEquals(32.5f, synthesis.getEnergyCurrent(), 0.001f);
        assertEquals(50, synthesis.getMileageStart());
        assertEquals(0x5F5E1000L, synthesis.getTimestamp());
        assertTrue(synthesis.isDoorsLocked());
        assertFalse(synthesis.isEngineRunning());
        assertEquals(12.4f, synthesis.getBatteryVoltage(), 0.001f);
        assertEquals(2, synthesis.getSynthesisVersion());
    }

    @Test
    public void aWrongChecksumLeavesTheFrameInvalid() {
        String frame = withChecksum(FIELDS);
        // FF, or 00 when the correct checksum is already FF, so the new byte always differs from
        // the right one.
        String corrupted = (frame.startsWith("FF") ? "00" : "FF") + frame.substring(2);

        Synthesis synthesis = new Synthesis(corrupted);

        assertFalse(synthesis.isSynthesisValid());
        // An invalid frame leaves its fields undecoded, so mileage stays 0.
        assertEquals(0f, synthesis.getMileageCurrent(), 0f);
    }
}
