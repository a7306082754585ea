/*
 * Computes a file's MD5 digest by streaming its bytes through MessageDigest and renders the
 * 16-byte result as a 32-character lowercase hex string, reporting any failure as null.
 */
package com.ss.android.socialbase.downloader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class FileDigest {

    /**
     * Lowercase hex characters, indexed by nibble value 0 to 15.
     */
    static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 获取文件的MD5值
     *
     * @param file 要获取文件MD5值的文件的实体对象
     * @return the file's(parameter) MD5 value string, return <code>null</code> if failed
     */
    public static String computeMd5(File file) {

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[8192];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            if (digest == null) {
                return null;
            }

            in = new FileInputStream(file);
            // Reads fixed 8192-byte chunks until read returns -1 at end of file, so any file size
            // uses the same buffer; an empty file digests zero bytes.
            while ((len = in.read(buffer, 0, 8192)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();

            if (bytes == null) {
                throw new NullPointerException("bytes is null");
            }

            return toHex(bytes, bytes.length);
        } catch (Exception ex) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static String toHex(byte[] bytes, int length) {

        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }

        if (0 + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        }

        // Two characters per byte, so an MD5 digest of 16 bytes becomes 32 characters.
        final int len = 2 * length;

        char[] result = new char[len];

        for (int i = 0, j = 0; i < length; ++i) {
            // Masking with 0xff makes the signed byte non-negative. For example, byte -91 becomes
            // 165, so 165 >> 4 = 10 gives 'a', 165 & 0xf = 5 gives '5', and the output is "a5".
            int val = bytes[i + 0] & 0xff;
            result[j++] = HEX_DIGITS[val >> 4];
            result[j++] = HEX_DIGITS[val & 0xf];
        }

        return new String(result, 0, len);
    }
}
