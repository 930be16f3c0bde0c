/*
 * Stores camera records through the DatabaseManager singleton and reads them back, one record per
 * MAC and sub number. The manager is closed after each test, so the next test opens it afresh.
 */
package com.garmetra.edilife.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.device.store.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        db.close();
    }

    /**
     * Builds a record with a fixed user name, model and device type; only the MAC, sub number,
     * name and password vary.
     */
    private static DeviceInfo device(String mac, int subNo, String name, String password) {
        DeviceInfo d = new DeviceInfo();
        d.mac = mac;
        d.deviceSubNo = subNo;
        d.name = name;
        d.username = "admin";
        d.password = password;
        d.modelName = "IC-5150W";
        d.deviceType = 1;
        return d;
    }

    @Test
    public void saveReplacesSameMacAndSubNumberAndReadsBack() {
        // Hall (sub 0) and Hall 2 (sub 1) share a MAC, so they are kept as two records.
        db.saveDevice(device("74DA38000001", 0, "Hall", "1234"));
        db.saveDevice(device("74DA38000001", 1, "Hall 2", "1234"));
        // same MAC in another case and the same sub number: replaces "Hall"
        db.saveDevice(device("74da38000001", 0, "Porch", "abcd"));
        // a record without password is not stored
        db.saveDevice(device("74DA38000002", 0, "Garage", ""));

        List<DeviceInfo> devices = db.getDevices();
        assertEquals(2, devices.size());
        // In read order the replacing record comes after Hall 2.
        DeviceInfo hall2 = devices.get(0);
        DeviceInfo porch = devices.get(1);
        assertEquals("Hall 2", hall2.name);
        assertEquals("Porch", porch.name);
        assertEquals("abcd", porch.password);
        assertEquals("IC-5150W", porch.modelName);
        // a missing duid becomes the MAC plus a number
        assertEquals(true, porch.duid.startsWith("74da38000001"));
        assertNotEquals(hall2.index, porch.index);

        porch.name = "Back door";
        // The update finds the record from what was read back, its index included.
        db.updateDevice(porch);
        assertEquals("Back door", db.getDevices().get(1).name);
    }
}
