/*
 * Hands out small stateless coders that turn bytes into one-line Base64 text and back. Encryptor
 * and Cipher2 give the same output, and Decryptor reverses either one. Each getter returns a new
 * instance.
 */
package app.cgi;

import android.util.Base64;

/**
 * Codes the credentials the plug keeps in its JSON fields (storage.smtp account, basic login) as
 * Base64 without line breaks, like the camera's password fields.
 */
public class CipherManager
{
    public static Encryptor getEncryptor()
    {
        return new Encryptor();
    }

    public static Decryptor getDecryptor()
    {
        return new Decryptor();
    }

    public static Cipher2 getCipher()
    {
        return new Cipher2();
    }

    public static class Encryptor
    {
        public String encrypt(byte[] data)
        {
            // NO_WRAP keeps the output on one line, so it can sit inside a JSON string without
            // embedded line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException.
     */
    public static class Decryptor
    {
        public byte[] decrypt(String data)
        {
            return Base64.decode(data, Base64.NO_WRAP);
        }
    }

    public static class Cipher2
    {
        public String encode(byte[] data)
        {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }
}
