/*
 * Small file helpers that write a string or a stream to a file, and read a raw resource or an
 * app-private file into a byte array. Both reads go through CipherUtils.decryptBase64Bytes. They
 * share one helper that drains a stream into memory. Failures are printed and reported to
 * Crashlytics instead of thrown, so callers only see false or null.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Keeps reading until end of stream. A read that throws ends the loop with the bytes read so far.
     */
    private static ByteArrayOutputStream readToBuffer(InputStream stream) {
        // Data is copied in 1024-byte chunks; a zero-length read writes nothing and the loop goes
        // on.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        do {
            try {
                len = stream.read(buffer);
                if (len > 0) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (Exception e1) {
                len = -1;
                e1.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e1);
                } catch (Throwable ignored) {}
            }
        } while (len != -1);
        return outputStream;
    }

    public static boolean writeStringToFile(File file, String content) {
        // Creates missing parent directories and the file when it does not exist yet.
        if (!file.exists()) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // A failure to create the file is only logged; the FileOutputStream below opens or
            // creates the file anyway and decides the result.
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e1);
                } catch (Throwable ignored) {}
            }
        }

        FileOutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(file);
            // getBytes() uses the platform default charset, and this FileOutputStream replaces any
            // existing content rather than appending.
            outputStream.write(content.getBytes());

            // true is returned only after the whole content was written; the finally block still
            // closes the stream before the caller gets the result.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e1);
                    } catch (Throwable ignored) {}
                }
            }
        }
        return false;
    }

    /**
     * Copies the stream into the named file and closes both streams in the finally block. It
     * returns true only when the copy reached the end of the input; a null stream returns false
     * without touching the file.
     */
    public static boolean copyStreamToFile(InputStream in, String fileName) {
        if (in == null) {
            return false;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e1);
                } catch (Throwable ignored) {}
            }
        }

        FileOutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(fileName);
            // Copies in 1444-byte chunks; each write uses exactly byteCount bytes, so a short
            // final read does not write stale bytes left in the buffer.
            byte[] buffer = new byte[1444];
            int byteCount;
            while ((byteCount = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteCount);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /**
     * Reads a raw resource fully, then decodes it with CipherUtils.decryptBase64Bytes; returns
     * null when the context is null or the resource cannot be opened or read.
     */
    public static byte[] readRawResource(Context context, int resId) {

        byte[] byData = null;
        if (context != null) {
            InputStream stream = null;
            try {
                stream = context.getResources().openRawResource(resId);
                if (stream != null) {
                    ByteArrayOutputStream outputStream = readToBuffer(stream);
                    byData = outputStream.toByteArray();
                    // If decoding throws, byData still holds the undecoded resource bytes, and
                    // those are returned after the error is reported.
                    byData = (byData == null) ? byData : CipherUtils.decryptBase64Bytes(byData);
                }
            } catch (Exception e1) {
                try {
                    CrashlyticsCore.getInstance().logException(e1);
                } catch (Throwable ignored) {}
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {}
                    }
                }
            }


        }
        return byData;
    }

    /**
     * Reads a file from the app's private files directory and decodes it the same way; a missing
     * path or a directory logs a debug message and returns null.
     */
    public static byte[] readFileBytes(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        FileInputStream inputStream = null;
        byte[] result = null;
        try {
            if (file.isFile() && file.exists()) {
                inputStream = new FileInputStream(file);
                ByteArrayOutputStream outputStream = readToBuffer(inputStream);
                result = outputStream.toByteArray();
                // As with raw resources, if decoding throws, result keeps the undecoded file bytes
                // and those are returned.
                result = CipherUtils.decryptBase64Bytes(result);
            } else {
                Logger.debug("找不到指定的文件");
            }
        } catch (Exception e) {
            Logger.debug("读取文件内容出错");
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
        } finally {
            // Only a stream that was actually opened is closed; a closing error is reported but
            // does not change the returned bytes.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e1);
                    } catch (Throwable ignored) {}
                }
            }
        }
        return result;
    }

}
