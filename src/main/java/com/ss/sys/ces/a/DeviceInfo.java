/*
 * Gathers device details into JSON objects and strings: build identity and hardware through
 * getBuildInfo, identifiers gated by CesConfig flags through getDeviceIds, and separate probes for
 * a tun0 interface, the Wi-Fi BSSID, the last known location and running tasks. A build property
 * is read first from /system/build.prop by readBuildProp and then from the getprop command by
 * getSystemProperty; brand and model finally fall back to Build constants. getBuildInfo refreshes
 * DisplayInfo before reading its static fields, and pulls CPU and storage data from CpuInfo and
 * StorageInfo. Each public method catches its own exceptions instead of throwing, and the static
 * fields androidId and cachedDeviceId keep values between calls.
 */
package com.ss.sys.ces.a;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ss.sys.ces.CesConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class DeviceInfo {

    /**
     * getAndroidId only queries Settings while this is empty, so the first non-empty id found is
     * returned by every later call.
     */
    private static String androidId = "";
    private static String cachedProp = "";
    /**
     * Overwritten by each getImei call; if that lookup throws, the value from an earlier call is
     * returned instead.
     */
    private static String cachedDeviceId = "";

    /**
     * Falls back to getprop when build.prop has no matching line or cannot be read, and never
     * returns null.
     */
    public static String getBuildFingerprint() {
        String localFingerprint = "";
        try {
            localFingerprint = readBuildProp("ro.build.fingerprint");
            if (TextUtils.isEmpty(localFingerprint)) {
                localFingerprint = getSystemProperty("ro.build.fingerprint");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return localFingerprint != null ? localFingerprint : "";
    }

    /**
     * Scans build.prop for the first line starting with "key=" and returns the rest, trimmed, so
     * "ro.product.brand=foo " gives "foo". A missing file, no match or any read error all yield
     * "".
     */
    private static String readBuildProp(String paramString) {
        String value = "";
        String key = paramString.trim() + "=";
        FileInputStream buildInputStream = null;
        InputStreamReader is = null;
        BufferedReader in = null;
        try {
            buildInputStream = new FileInputStream("/system/build.prop");
            is = new InputStreamReader(buildInputStream);
            in = new BufferedReader(is);
            while (true) {
                String str = in.readLine();
                // Reaching end of file without a match leaves value null, which the check at the
                // end turns into "".
                if (str == null) {
                    value = str;
                    break;
                }
                if (str.startsWith(key)) {
                    value = str.substring(key.length());
                    break;
                }
            }
        } catch (Throwable e) {
        } finally {
            // Readers are closed in reverse order of opening, and each close error is ignored so
            // the others still run.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (buildInputStream != null) {
                try {
                    buildInputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (value != null) {
            value = value.trim();
        }

        return value != null ? value : "";
    }

    /**
     * Fills the keys brand, model, board, device, product, bt, display, dpi, bat, cpu and mem in
     * that order. An exception stops filling, so keys already put stay and later ones are absent.
     */
    public static JSONObject getBuildInfo(Context context) {
        JSONObject buildObj = new JSONObject();
        try {
            String brand = readBuildProp("ro.product.brand");
            if (TextUtils.isEmpty(brand)) {
                brand = getSystemProperty("ro.product.brand");
                if (TextUtils.isEmpty(brand)) {
                    brand = Build.BRAND;
                }
            }
            buildObj.put("brand", brand != null ? brand : "");

            String model = readBuildProp("ro.product.model");
            if (TextUtils.isEmpty(model)) {
                model = getSystemProperty("ro.product.model");
                if (TextUtils.isEmpty(model)) {
                    model = Build.MODEL;
                }
            }
            buildObj.put("model", model != null ? model : "");

            String board = readBuildProp("ro.board.platform");
            board = Build.BOARD;
            if (TextUtils.isEmpty(board)) {
                board = getSystemProperty("ro.board.platform");
                if (TextUtils.isEmpty(board)) {
                    board = Build.BOARD;
                }
            }
            buildObj.put("board", board != null ? board : "");

            buildObj.put("device", Build.DEVICE);
            buildObj.put("product", Build.PRODUCT);
            buildObj.put("bt", Build.BOOTLOADER);

            // Must run before the next two lines, which read the static fields it sets; otherwise
            // they hold values from an earlier call or 0.
            DisplayInfo.refresh(context);
            // Formatted as width*height, e.g. 1080*2340.
            buildObj.put("display", DisplayInfo.screenWidth + "*" + DisplayInfo.screenHeight);
            buildObj.put("dpi", DisplayInfo.densityDpi);
            // Capacity from PowerProfile truncated to an int; 0 when the reflection fails.
            buildObj.put("bat", getBatteryCapacity(context).intValue());
            buildObj.put("cpu", CpuInfo.getCpuInfo());
            buildObj.put("mem", StorageInfo.getStorageInfo(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return buildObj;
    }

    /**
     * Runs getprop with stderr merged into stdout and takes the text between the last '[' and the
     * last ']' on the first line starting with "[prop]". For "[ro.product.model]: [Pixel 5]" that
     * gives "Pixel 5". Because the key includes the closing bracket, a longer name such as
     * "ro.product.model2" does not match.
     */
    private static String getSystemProperty(String prop) {
        String value = "";
        String key = "[" + prop + "]";
        Process pro = null;
        BufferedReader in = null;
        try {
            pro = (new ProcessBuilder(new String[]{"getprop"})).redirectErrorStream(true).start();
            in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            String line;
            // getprop prints lines of the form "[key]: [value]"
            while ((line = in.readLine()) != null) {
                if (line.startsWith(key)) {
                    int start = line.lastIndexOf("[") + 1;
                    int end = line.lastIndexOf("]");
                    // start is 0 only when no '[' was found, since lastIndexOf returns -1; lines
                    // with missing or reversed brackets are skipped.
                    if (start <= end && start != 0 && -1 != end) {
                        value = line.substring(start, end);
                        break;
                    }
                }
            }
            // exitValue throws IllegalThreadStateException while getprop is still running, as
            // after an early break, and the process is then destroyed.
            if (pro != null) {
                try {
                    pro.exitValue();
                } catch (IllegalThreadStateException e) {
                    pro.destroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (value != null) {
            value = value.trim();
        }
        return value != null ? value : "";
    }

    /**
     * Each identifier is read only when its CesConfig flag is nonzero; a disabled one is still
     * put, as "". Keys are imei, imsi, adid, mac and serial.
     */
    public static JSONObject getDeviceIds(Context context) {
        JSONObject deviceIdObj = new JSONObject();
        try {
            String imei = CesConfig.collectImei != 0 ? getImei(context) : "";
            deviceIdObj.put("imei", imei);

            String imsi = CesConfig.collectImsi != 0 ? getImsi(context) : "";
            deviceIdObj.put("imsi", imsi);

            String android_id = CesConfig.collectAndroidId != 0 ? getAndroidId(context) : "";
            deviceIdObj.put("adid", android_id);

            String mac = CesConfig.collectMac != 0 ? getMacAddress2(context) : "";
            deviceIdObj.put("mac", mac);

            String serial = CesConfig.collectSerial != 0 ? Build.SERIAL : "";
            deviceIdObj.put("serial", serial);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceIdObj;
    }

    /**
     * True only when an interface named exactly "tun0" is up; an error while listing interfaces
     * leaves the names gathered so far, often none, giving false.
     */
    public static boolean hasTunInterface() {
        List ifNameList = new ArrayList();
        try {
            for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (netInterface.isUp()) {
                    ifNameList.add(netInterface.getName());
                }
            }
        } catch (Exception ex) {
        }
        return ifNameList.contains("tun0");
    }

    /**
     * Returns "" if the Wi-Fi service or connection info lookup throws; otherwise whatever
     * getBSSID returns.
     */
    public static String getWifiBssid(Context context) {
        String bssid = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            bssid = wifiManager.getConnectionInfo().getBSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bssid;
    }

    /**
     * Prefers the gps provider over network among enabled providers and returns the last known fix
     * as "longitude,latitude", longitude first; "" when there is no fix or on an exception.
     */
    public static String getLocation(Context context) {
        String location = "";
        String provider = "";
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List providers = locationManager.getProviders(true);
            if (providers.contains("gps")) {
                provider = "gps";
            } else if (providers.contains("network")) {
                provider = "network";
            }

            Location _location = locationManager.getLastKnownLocation(provider);
            if (_location != null) {
                location = _location.getLongitude() + "," + _location.getLatitude();
            }
        } catch (Exception ex) {
        }
        return location;
    }

    /**
     * Only on SDK levels below 21; from 21 on the list is always empty. Collects the top activity
     * package of up to 100 tasks, skipping this app's own package, without removing duplicates.
     */
    public static ArrayList<String> getRunningPackages(Context context) {
        ArrayList<String> packages = new ArrayList<>();

        if (Build.VERSION.SDK_INT < 21) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
                if (tasks.size() > 0) {
                    String self = context.getPackageName();

                    for (ActivityManager.RunningTaskInfo info : tasks) {
                        String packageName = info.topActivity.getPackageName();
                        if (!self.equals(packageName)) {
                            packages.add(packageName);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        return packages;
    }

    /**
     * Stores the telephony device id in cachedDeviceId and turns null or empty into "".
     */
    @SuppressLint({"MissingPermission"})
    private static String getImei(Context context) {
        TelephonyManager tm;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            cachedDeviceId = tm.getDeviceId();
        } catch (Throwable th) {
        }
        if (cachedDeviceId == null || cachedDeviceId.length() <= 0) {
            cachedDeviceId = "";
        }
        return cachedDeviceId;
    }

    /**
     * Returns the subscriber id, or "" when it is null, empty or the call throws, such as for a
     * missing permission.
     */
    @SuppressLint({"MissingPermission"})
    private static String getImsi(Context context) {
        String subscriberId = "";
        TelephonyManager tm;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = tm.getSubscriberId();
        } catch (Throwable th) {
        }
        if (subscriberId == null || subscriberId.length() <= 0) {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * An empty result is not cached in effect, so the next call queries Settings again.
     */
    private static String getAndroidId(Context context) {
        try {
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                // this value is shared by many emulators and devices and is treated as no id
                if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                    androidId = "";
                }
            }
        } catch (Exception e) {
            androidId = "";
        }

        // Trimming happens on every call, including when the cached value is returned.
        androidId = androidId == null ? "" : androidId.trim();
        return androidId;
    }

    /**
     * Returns the Wi-Fi connection MAC in lower case; if the lookup throws, the "" set first is
     * returned.
     */
    private static String getMacAddress2(Context context) {
        String macAddress = "";
        try {
            macAddress = "";
            if (TextUtils.isEmpty(macAddress) && TextUtils.isEmpty("")) {
                macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            }
            macAddress = macAddress != null ? macAddress.toLowerCase() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * Builds the internal PowerProfile class by reflection with the context and reads its average
     * power for "battery.capacity". Returns 0.0 when the class, constructor or method is
     * unavailable or the call fails.
     */
    private static Double getBatteryCapacity(Context context) {
        double batteryCapacity = 0.0;
        Class powerProfile;
        try {
            powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object object = powerProfile.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});
            Method method = powerProfile.getDeclaredMethod("getAveragePower", new Class[]{String.class});
            method.setAccessible(true);
            batteryCapacity = (double) ((Double) method.invoke(object, new Object[]{"battery.capacity"})).doubleValue();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Double.valueOf(batteryCapacity);
    }
}
