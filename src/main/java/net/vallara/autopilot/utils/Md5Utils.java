/*
 * Computes MD5 hex digests of streams, strings and files, each returned by toHex32 as lowercase
 * hex, or as an empty string when reading fails or MD5 is unavailable. md5OfFile opens and closes
 * the file and delegates to md5OfStream, which leaves closing to its caller.
 */
package net.vallara.autopilot.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.tormerio.app.framework.AppContext;

public final class Md5Utils {
    public static String md5OfStream(InputStream stream) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            int len = 0;
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read returns -1, so the stream is fully consumed.
            while ((len = stream.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
        } catch (IOException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        return toHex32(md);
    }

    public static String md5OfString(final String source) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII text the digest depends
            // on that encoding.
            md.update(source.getBytes());
            return toHex32(md);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // hex digest, left-padded with zeros to 32 characters
    private static String toHex32(MessageDigest md) {
        // Signum 1 keeps the value non-negative, but leading zero bytes vanish from the text. A
        // digest starting with byte 0x00 yields 30 hex digits, and the loop below then prepends
        // two '0's.
        String str = (new BigInteger(1, md.digest())).toString(16);
        if (AppDebugChecker.isDebuggable(AppContext.getContext()) && str.length() > 32) {
            DebugLog.assertFailed(AppContext.getContext(), "md5's length > 32, the AssertionError indicated a bug in Autopilot SDK. Please contract Autopilot Support Team to report the bug");
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 32 - str.length(); ++i) {
                builder.append('0');
            }
            str = builder.append(str).toString();
        }
        return str;
    }

    public static String md5OfFile(final String filePath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            String ms = md5OfStream(fis);
            fis.close();
            return ms;
        } catch (IOException e) {
            return "";
        }
    }
}
