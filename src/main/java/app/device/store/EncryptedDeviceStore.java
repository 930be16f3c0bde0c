/*
 * Turns a DeviceInfo into an encrypted blob and back for a table whose rows pair an integer key
 * with a data blob. writeDevice serializes only the Expose-annotated fields to JSON, then applies
 * AES/CBC with PKCS5 padding and Base64. readDevice reverses those steps for a Cursor row and then
 * sets the record's index from the key column. The two string helpers use AES/ECB with Base64 and
 * are separate from the blob path; the constructor's key and iv strings supply the cipher bytes
 * for both paths.
 */
package app.device.store;

import android.database.Cursor;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of device records and strings for the device table.
 *
 * <p>Each row's data blob holds the {@link DeviceInfo} JSON, AES-CBC
 * encrypted and Base64-encoded.
 */
public class EncryptedDeviceStore {

    private String key;
    private String iv;

    public EncryptedDeviceStore(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    public final String TABLE_NAME = "ELDBTableDevice";
    public final String COLUMN_KEY = "indexkey";
    public final String COLUMN_DATA = "data";
    /**
     * Instance initializers run in declaration order, so the three names above are set before this
     * string is built; it creates ELDBTableDevice with indexkey as an INTEGER PRIMARY KEY and data
     * as a BLOB.
     */
    public final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + " ("
            + COLUMN_KEY + " INTEGER PRIMARY KEY," + COLUMN_DATA + " BLOB);";

    public String encryptAes(String plaintext) {
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE, and the AES key is built from the UTF-8 bytes of the
            // iv field, which must be 16, 24 or 32 bytes or init fails. Any failure, including
            // null plaintext, returns null. NO_WRAP keeps line breaks out of the Base64.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(1, new SecretKeySpec(iv.getBytes("UTF-8"), "AES"));
            return Base64.encodeToString(cipher.doFinal(plaintext.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decryptAes(String ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE, with the same key bytes as encryptAes, so its output
            // decrypts here. Bad Base64 shows up as IllegalArgumentException and a wrong key or
            // damaged data as BadPaddingException or IllegalBlockSizeException; each is printed
            // and null is returned, while a null argument still throws.
            cipher.init(2, new SecretKeySpec(iv.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(Base64.decode(ciphertext.getBytes("UTF-8"), Base64.DEFAULT));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] encryptBlock(byte[] iv, byte[] key, byte[] data) {
        try {
            // CBC needs a 16-byte IV and AES a 16, 24 or 32-byte key. Any failure, including a
            // null argument, gives null. DEFAULT flags can put line breaks in the Base64, which
            // decryptBlock's decode accepts.
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(1, keySpec, ivSpec);
            return Base64.encode(cipher.doFinal(data), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] decryptBlock(byte[] iv, byte[] key, byte[] data) {
        try {
            // Decodes before decrypting, the reverse of encryptBlock's order; any failure, such as
            // null data or a wrong key, gives null.
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(2, keySpec, ivSpec);
            return cipher.doFinal(decoded);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] writeDevice(DeviceInfo info) {
        // The Expose filter keeps index out of the JSON, because index comes from the row key
        // instead.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(info);
        // encryptBlock takes the IV first and the key second. readDevice passes the same byte
        // arrays in the same positions, which lets a blob written here decrypt there. getBytes()
        // without a charset uses the platform default.
        return encryptBlock(key.getBytes(), iv.getBytes(), json.getBytes());
    }

    public DeviceInfo readDevice(Cursor cursor) {
        // The cursor must already be on a row that has both the key and the data column.
        int index = cursor.getInt(cursor.getColumnIndex(COLUMN_KEY));
        byte[] blob = cursor.getBlob(cursor.getColumnIndex(COLUMN_DATA));
        blob = decryptBlock(this.key.getBytes(), this.iv.getBytes(), blob);
        // If decryption failed, blob is null here and new String throws NullPointerException, so a
        // damaged row never yields a partial record.
        String json = new String(blob);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        DeviceInfo info = gson.fromJson(json, DeviceInfo.class);
        info.index = index;
        return info;
    }
}
