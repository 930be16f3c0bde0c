/*
 * Checks that EncryptedDeviceStore writes a DeviceInfo as a byte blob that hides its fields and
 * reads it back from a cursor row, and that encryptAes and decryptAes round-trip a text.
 */
package app.device.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDeviceStoreTest {

    /**
     * Built from a 16-character and a 32-character string; both tests use this one store to write
     * and read.
     */
    private final EncryptedDeviceStore store =
            new EncryptedDeviceStore("0123456789abcdef", "0123456789abcdef0123456789abcdef");

    @Test
    public void deviceRecordIsStoredEncryptedAndReadBack() {
        DeviceInfo info = new DeviceInfo();
        info.name = "Front door";
        info.mac = "74DA38000001";
        byte[] blob = store.writeDevice(info);
        assertFalse(new String(blob).contains("Front door"));

        MatrixCursor cursor = new MatrixCursor(new String[] {store.COLUMN_KEY, store.COLUMN_DATA});
        // The row gives the key column 7 and the blob as data; readDevice takes the index from the
        // key column, as the last assertion shows.
        cursor.addRow(new Object[] {7, blob});
        cursor.moveToFirst();
        DeviceInfo back = store.readDevice(cursor);
        assertEquals("Front door", back.name);
        assertEquals("74DA38000001", back.mac);
        assertEquals(7, back.index);
    }

    @Test
    public void qrTextRoundTrips() {
        String code = store.encryptAes("{\"mac\":\"74DA38000001\"}");
        assertFalse(code.contains("74DA38000001"));
        assertEquals("{\"mac\":\"74DA38000001\"}", new String(store.decryptAes(code)));
    }
}
