/*
 * Tests KeyService queries against rows inserted through the DAOs into a Robolectric database
 * opened with ActiveAndroid before each test. One test checks that switching keys leaves only the
 * last one used, with its vehicle joined; the other checks that getVirtualKey with true hands out
 * stored tokens in insertion order and uses them up until it returns null.
 */
package com.callebex.sdk.database.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.VehicleDao;
import com.callebex.sdk.database.dao.VirtualKeyDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local keys as the SDK stores them: saved through the DAOs, read back through the services' queries. */
@RunWith(RobolectricTestRunner.class)
public class KeyServiceTest {

    private final KeyService keyService = new KeyService();

    @Before
    public void openDatabase() {
        // As KeycoreService.onCreate does.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    private static Key storeKey(long otaId, Vehicle vehicle) {
        // Every stored key is enabled; the vehicle may be null, as in the token test.
        Key key = new Key();
        key.setOtaId(otaId);
        key.setVehicle(vehicle);
        key.setEnabled(true);
        new KeyDao().insert(key);
        return key;
    }

    @Test
    public void switchingKeysLeavesExactlyOneUsedKeyWithItsVehicle() {
        Vehicle vehicle = new Vehicle();
        vehicle.setOtaId(70L);
        vehicle.setVin("VF1TESTVIN");
        new VehicleDao().insert(vehicle);
        storeKey(1L, vehicle);
        storeKey(2L, vehicle);
        // No key counts as used until one is switched to.
        assertNull(keyService.findUsedKey());

        keyService.switchToKey(2L);
        // Switching twice must leave key 1 used and clear the mark on key 2.
        keyService.switchToKey(1L);

        Key used = keyService.findUsedKey();
        assertEquals(Long.valueOf(1L), used.getOtaId());
        assertEquals("VF1TESTVIN", used.getVehicle().getVin());
        assertFalse(keyService.getKey(2L, null).isUsed());
    }

    @Test
    public void storedTokensAreHandedOutOldestFirstAndUsedUp() {
        Key key = storeKey(3L, null);
        VirtualKeyDao virtualKeyDao = new VirtualKeyDao();
        for (String part : new String[]{"first", "second"}) {
            VirtualKey token = new VirtualKey();
            token.setKey(key);
            token.setTokenPart1(part);
            virtualKeyDao.insert(token);
        }

        // Each call with true takes the oldest token left; a third call returns null once both are
        // used.
        assertEquals("first", keyService.getVirtualKey(key, true).getTokenPart1());
        assertEquals("second", keyService.getVirtualKey(key, true).getTokenPart1());
        assertNull(keyService.getVirtualKey(key, true));
    }
}
