/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, wraps ciphertext in
 * Base64, and computes lowercase hex MD5 digests. Every key passes through buildKey before use.
 * Failures are reported to Crashlytics and come back as null or an empty string rather than as
 * exceptions.
 */
package net.vallara.ads.common.util;

import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {
    /**
     * A failed decrypt returns null, which makes new String throw NullPointerException; that is
     * caught and turned into an empty string.
     */
    public static String decryptBase64(String str) {
        try {
            return new String(decrypt(Base64.decode(str, 0), "PLACEHOLDER_KEY1"));
        } catch (NullPointerException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
                return "";
            } catch (Throwable th) {
                return "";
            }
        }
    }

    private static byte[] encrypt(String str, String str2) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(buildKey(str2), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] bytes = str.getBytes("utf-8");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            instance.init(1, secretKeySpec);
            return instance.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Null input returns null; otherwise the result is also null when decryption fails.
     */
    public static byte[] decryptBase64Bytes(byte[] bArr) {
        if (bArr == null) {
            return null;
        }
        return decrypt(Base64.decode(bArr, 0), "PLACEHOLDER_KEY1");
    }

    private static byte[] decrypt(byte[] bArr, String str) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(buildKey(str), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, secretKeySpec);
            return instance.doFinal(bArr);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Unlike encryptBase64WithAltKey, an encrypt failure here returns the empty string without
     * reporting it.
     */
    public static String encryptBase64(String str) {
        try {
            return new String(Base64.encode(encrypt(str, "PLACEHOLDER_KEY1"), 0));
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Same as encryptBase64 but uses the second key.
     */
    public static String encryptBase64WithAltKey(String str) {
        try {
            return new String(Base64.encode(encrypt(str, "PLACEHOLDER_KEY2"), 0));
        } catch (NullPointerException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
        }
        return "";
    }

    /**
     * Null or empty input gives an empty string. str.getBytes uses the platform default charset.
     */
    public static String md5(String str) {
        String str2 = "";
        if (TextUtils.isEmpty(str)) {
            return str2;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes());
            for (byte b : instance.digest()) {
                // Masking with 255 turns a signed byte into 0 to 255, and padding keeps two
                // digits, so byte 0x0A becomes 0a and the result is always 32 characters.
                String toHexString = Integer.toHexString(b & 255);
                if (toHexString.length() == 1) {
                    toHexString = "0" + toHexString;
                }
                str2 = str2 + toHexString;
            }
            return str2;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
            return "";
        }
    }

    // Swaps the first two and the last two 4-character blocks of the key.
    private static byte[] buildKey(String str) {
        byte[] bArr;
        // The key needs at least 16 characters or subSequence throws; characters past 16 are
        // ignored. For example ABCDEFGHIJKLMNOP becomes EFGHABCDMNOPIJKL.
        String str2 = "" + str.subSequence(4, 8) + str.subSequence(0, 4) + str.subSequence(12, 16) + str.subSequence(8, 12);
        try {
            bArr = str2.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
                bArr = null;
            } catch (Throwable th) {
                bArr = null;
            }
        }
        return bArr;
    }
}
