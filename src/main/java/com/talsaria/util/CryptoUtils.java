/*
 * Single decrypt entry point for protected picture files. It throws UnsupportedOperationException
 * for every input, whatever the data or key, so callers always take their exception path.
 */
package com.talsaria.util;

/**
 * The decryption of protected picture files. The cipher and its key are not part of this code
 * (PictureManager.getKey holds only a placeholder), so no file is decrypted here: callers get the
 * exception and handle it as a file that can't be read.
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        throw new UnsupportedOperationException("protected picture files can't be decrypted in this build");
    }
}
