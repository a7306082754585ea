/*
 * Collects total RAM, internal storage and external storage as human-readable strings from
 * Formatter, only when CesConfig.collectMemory is nonzero; otherwise an empty object is returned.
 * Results live in public static fields, so a step that fails keeps the value from a previous call,
 * or the initial "". Free space is computed into romFree and sdFree, while the JSON carries only
 * the totals under ram, rom and sd.
 */
package com.ss.sys.ces.a;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.ss.sys.ces.CesConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public final class StorageInfo {

    public static String ramTotal = "";
    public static String romTotal = "";
    public static String romFree = "";
    public static String sdTotal = "";
    public static String sdFree = "";

    public static JSONObject getStorageInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            if (CesConfig.collectMemory != 0) {
                // Sets ramTotal as a side effect; its return value is not used here.
                readMemTotal(context);
                try {
                    File root = Environment.getDataDirectory();
                    if (null != root) {
                        StatFs statFs = new StatFs(root.getPath());
                        // From SDK 18 File gives byte totals directly; below that StatFs block
                        // counts are multiplied by block size as longs, so 4096-byte blocks times
                        // 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
                        if (Build.VERSION.SDK_INT >= 18) {
                            romTotal = Formatter.formatFileSize(context, root.getTotalSpace());
                            romFree = Formatter.formatFileSize(context, root.getFreeSpace());
                        } else {
                            long blockSize = (long) statFs.getBlockSize();
                            long blockCount = (long) statFs.getBlockCount();
                            long availCount = (long) statFs.getAvailableBlocks();
                            romTotal = Formatter.formatFileSize(context, blockCount * blockSize);
                            romFree = Formatter.formatFileSize(context, availCount * blockSize);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    String status = Environment.getExternalStorageState();
                    // External storage is measured only when its state is "mounted"; otherwise
                    // sdTotal and sdFree keep their earlier values.
                    if (status.equals("mounted")) {
                        File path = Environment.getExternalStorageDirectory();
                        if (null != path) {
                            StatFs sf = new StatFs(path.getPath());
                            if (Build.VERSION.SDK_INT >= 18) {
                                sdTotal = Formatter.formatFileSize(context, path.getTotalSpace());
                                sdFree = Formatter.formatFileSize(context, path.getFreeSpace());
                            } else {
                                long blockSize = (long) sf.getBlockSize();
                                long blockCount = (long) sf.getBlockCount();
                                long availCount = (long) sf.getAvailableBlocks();
                                sdTotal = Formatter.formatFileSize(context, blockCount * blockSize);
                                sdFree = Formatter.formatFileSize(context, availCount * blockSize);
                            }
                        }
                    }
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }

                info.put("ram", ramTotal);
                info.put("rom", romTotal);
                info.put("sd", sdTotal);
            }
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
        return info;
    }

    /**
     * Reads the first line of /proc/meminfo, splits it on whitespace and treats the second token
     * as kB times 1024. "MemTotal: 3809532 kB" gives 3,900,960,768 bytes, which is then formatted
     * into ramTotal.
     */
    private static String readMemTotal(Context context) {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // first line is "MemTotal: <kB> kB"
            String[] arrayOfString = br.readLine().split("\\s+");
            Integer.valueOf(arrayOfString[1]).intValue();
            long memTotal = Integer.valueOf(arrayOfString[1]).longValue() * 1024L;
            br.close();
            ramTotal = Formatter.formatFileSize(context, memTotal);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ramTotal;
    }
}
