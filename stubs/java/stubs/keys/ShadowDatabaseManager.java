// Stand-in for the native key library (libKeyJNI) behind DatabaseManager: a Robolectric shadow whose
// getDBKeys / getQRCodeKey fill the key buffers with keys of this stand-in's own (printable ASCII,
// since DatabaseManager turns the buffers into Strings).
package stubs.keys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/** Named by class name: DatabaseManager may still be left out of the build while this compiles. */
@Implements(className = "com.garmetra.edilife.common.db.DatabaseManager")
public class ShadowDatabaseManager {

    /** Database rows: 16 bytes used as the CBC IV, 32 bytes as the AES-256 key. */
    static final String DB_IV = "stand-in-db-iv16";
    static final String DB_KEY = "stand-in-database-key-32-bytes!!";

    /** Shared QR codes: the 32-byte buffer is the AES-256 (ECB) key; the 16-byte one is unused there. */
    static final String QR_IV = "stand-in-qr-iv16";
    static final String QR_KEY = "stand-in-qrcode-key-of-32-bytes!";

    @Implementation
    protected void getDBKeys(byte[] b16, byte[] b32) {
        fill(b16, DB_IV);
        fill(b32, DB_KEY);
    }

    @Implementation
    protected void getQRCodeKey(byte[] b16, byte[] b32) {
        fill(b16, QR_IV);
        fill(b32, QR_KEY);
    }

    private static void fill(byte[] buffer, String key) {
        byte[] k = key.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(k, 0, buffer, 0, Math.min(k.length, buffer.length));
    }
}
