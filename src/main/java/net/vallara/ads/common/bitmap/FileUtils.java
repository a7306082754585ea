/*
 * Maps URLs to files in an app cache directory and writes downloaded bytes there. The directory is
 * chosen once per process and then remembered. It is the external cache when storage is mounted,
 * writable and has at least 10 MB free, and the internal cache otherwise. A file's name is the
 * lowercase hex MD5 of its URL, so the same URL maps to the same path each time. Failures are
 * logged to Crashlytics when it can be reached and reported as null, "", false or -1 instead of
 * thrown.
 */
package net.vallara.ads.common.bitmap;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class FileUtils {
    /**
     * Set on the first successful call, ends with a separator, and is never reset, so a later
     * change in storage state does not move the cache.
     */
    private static String cacheDirPath;
    private static String fallbackDir;

    private static String cacheDirectory(Context context) {
        try {
            File directory;
            if (cacheDirPath == null) {
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    directory = context.getExternalCacheDir();
                } else {
                    directory = null;
                }
                if (directory != null && !directory.canWrite()) {
                    directory = null;
                }
                if (directory == null) {
                    directory = context.getCacheDir();
                    if (directory == null) {
                        return null;
                    }
                } else if (freeSpaceMb(context) < 10) {
                    directory = context.getCacheDir();
                    if (directory == null) {
                        return null;
                    }
                }
                cacheDirPath = directory.getPath() + File.separator;
            }
            // Runs on every call, so the directory is recreated if it was removed after its path
            // was remembered.
            new File(cacheDirPath).mkdirs();
            return cacheDirPath;
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
            return null;
        }
    }

    /**
     * Returns "" when url is empty or no cache directory is available, so callers must handle an
     * empty path. Otherwise the result is the cache directory followed by 32 hex characters.
     */
    public static String cacheFilePath(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String cache = cacheDirectory(context);
        if (TextUtils.isEmpty(cache)) {
            return "";
        }
        return cache + md5(url);
    }

    /**
     * Each byte becomes two hex digits: the high nibble from the shift and mask, the low nibble
     * from the mask alone, so leading zeros are kept. For example, 0x0A gives "0a" and -1 gives
     * "ff".
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(Integer.toHexString((aMessageDigest >> 4) & 15));
                hexString.append(Integer.toHexString(aMessageDigest & 15));
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
            return null;
        }
    }

    /**
     * Creates missing parent directories and overwrites any existing file. On an I/O error it
     * closes the stream, deletes the partial file and returns false. A path with no parent
     * component returns false without writing anything.
     */
    public static boolean writeBytes(String filePath, byte[] bytes) {
        FileOutputStream outputStream = null;
        try {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                return false;
            }
            parentFile.mkdirs();

            outputStream = new FileOutputStream(filePath, false);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();

            return true;
        } catch (IOException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e3) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable th2) {
                    }
                    e3.printStackTrace();
                }
            }
            new File(filePath).delete();
            return false;
        }
    }

    /**
     * Returns free space in whole megabytes on the volume holding the external cache, or -1 when
     * storage is not mounted or the query fails. The product is a long, so large volumes do not
     * overflow: for example, 2,000,000 blocks of 4096 bytes gives 7812 MB.
     */
    private static long freeSpaceMb(Context context) {
        long availableSize = -1;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            try {
                StatFs statFs = new StatFs(context.getExternalCacheDir().getAbsoluteFile().getPath());
                availableSize = (((long) statFs.getAvailableBlocks()) * statFs.getBlockSize()) / 1024 / 1024;
            } catch (Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable th) {
                }
            }
        }
        return availableSize;
    }
}
