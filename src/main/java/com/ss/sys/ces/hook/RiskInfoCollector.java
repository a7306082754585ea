/*
 * Builds a JSON object of runtime-environment risk flags for the app. collectInfo starts from the
 * JSON text returned by SecurityCore.getEnvInfo, or from an empty object if that fails. It then
 * adds 0/1 flags from isXposed, isCydia and SecurityCore.isFridaPresent, the result of
 * SecurityCore.checkVirtualApp, and an "api" array of flagged API names. Each module check pairs a
 * scan of this process's /proc maps for a mapped file name with a walk of the current stack for a
 * specific class. The API list comes from HookModuleScanner when the VM version starts with "2";
 * otherwise it comes from testing whether chosen framework methods are declared native.
 */
package com.ss.sys.ces.hook;

import android.content.ContentResolver;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ss.sys.ces.SecurityCore;

public class RiskInfoCollector {

    private static String marker = "a";

    private static String xposedJarName = "XposedBridge.jar";
    private static String xposedBridgeClass = "de.robv.android.xposed.XposedBridge";

    /**
     * isModuleLoaded matches by substring, so any mapped path containing this package name counts.
     */
    private static String substratePackage = "com.saurik.substrate";
    private static String substrateHookClass = "com.saurik.substrate.MS$2";

    /**
     * Never throws, and never returns null, because an empty object replaces a failed parse. A
     * failure in the second block keeps the keys already put and skips the rest, so later keys
     * such as "api" may be missing.
     */
    public static JSONObject collectInfo(Context context) {
        JSONObject json = null;

        // 获取APP 风险信息
        try {
            String cacheInfoStr = SecurityCore.getEnvInfo();
            json = new JSONObject(cacheInfoStr);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // 获取设备Hook风险信息
        try {
            // Needed because a failed parse in the first block leaves json null.
            if (null == json) {
                json = new JSONObject();
            }

            if (isXposed()) {
                json.put("xposed", 1);
            } else {
                json.put("xposed", 0);
            }

            if (isCydia()) {
                json.put("cydia", 1);
            } else {
                json.put("cydia", 0);
            }

            if (SecurityCore.isFridaPresent()) {
                json.put("frida", 1);
            } else {
                json.put("frida", 0);
            }

            String dexRoot = context.getFilesDir().getAbsolutePath();
            String packageName = context.getPackageName();
            // Passes the app's private files directory and package name, and stores whatever
            // checkVirtualApp returns under "vapp".
            json.put("vapp", SecurityCore.checkVirtualApp(dexRoot, packageName));
            String vmVersion = System.getProperty("java.vm.version");
            JSONArray apiHookNames = null;
            // ART reports a java.vm.version beginning with "2". A null property falls through to
            // the native-method checks.
            if (vmVersion != null && vmVersion.startsWith("2")) {
                ArrayList<String> hookList = HookModuleScanner.getInstance().getHookNames();
                apiHookNames = new JSONArray(hookList);
            }
            else// 非 ART 虚拟机：检查关键 API 是否被改为 native
            {
                LinkedList<String> hookList = new LinkedList<String>();
                if (hasNativeMethod("android.telephony.TelephonyManager", "getDeviceId")) {
                    hookList.add("android.telephony.TelephonyManager" + "." + "getDeviceId" + "()");
                }

                if (hasNativeMethod("android.telephony.TelephonyManager", "getLine1Number")) {
                    hookList.add("android.telephony.TelephonyManager" + "." + "getLine1Number" + "()");
                }

                if (hasNativeMethod("android.telephony.TelephonyManager", "getSubscriberId")) {
                    hookList.add("android.telephony.TelephonyManager" + "." + "getSubscriberId" + "()");
                }

                if (hasNativeMethod("android.app.ActivityManager", "isUserAMonkey")) {
                    hookList.add("android.app.ActivityManager" + "." + "isUserAMonkey" + "()");
                }

                // getDeclaredMethod needs exact parameter types, so this lookup names the
                // (ContentResolver, String) overload. The recorded name still uses empty
                // parentheses.
                if (hasNativeMethod("android.provider.Settings$Secure", "getString", new Class[]{ContentResolver.class, String.class})) {
                    hookList.add("android.provider.Settings$Secure" + "." + "getString" + "()");
                }

                if (hasNativeMethod("android.net.wifi.WifiInfo", "getMacAddress")) {
                    hookList.add("android.net.wifi.WifiInfo" + "." + "getMacAddress" + "()");
                }

                if (hasNativeMethod("java.lang.System", "getProperty", new Class[]{String.class})) {
                    hookList.add("java.lang.System" + "." + "getProperty" + "()");
                }

                if (hasNativeMethod("android.os.Debug", "isDebuggerConnected")) {
                    hookList.add("android.os.Debug" + "." + "isDebuggerConnected" + "()");
                }

                apiHookNames = new JSONArray(hookList);
            }

            // Both branches produce dotted Class.method names, so the "api" array has one format
            // whichever branch ran.
            json.put("api", apiHookNames);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return json;
    }


    /**
     * Both checks must pass. A mapped jar without the bridge class on the current stack gives
     * false.
     */
    public static boolean isXposed() {
        return isModuleLoaded(xposedJarName) && hasXposedBridge();
    }


    /**
     * For each maps line ending in .so or .jar, the text after the last space (the mapped path) is
     * collected. libName is then searched for as a substring of each path. For example, a path
     * ending in "/XposedBridge.jar" contains xposedJarName. Any read error, including an
     * unreadable maps file, yields false.
     */
    private static boolean isModuleLoaded(String libName) {
        try {
            Set<String> libraries = new HashSet<String>();
            String mapsFile = "/proc/" + android.os.Process.myPid()
                    + "/maps";
            BufferedReader reader = new BufferedReader(
                    new FileReader(mapsFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    // 取每行最后一个空格后的路径
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }
            reader.close();
            for (String library : libraries) {
                if (library.contains(libName)) {
                    return true;
                }
            }
        } catch (Throwable th) {
        }

        return false;
    }

    /**
     * Because it uses getDeclaredMethod, only methods declared on that class itself are found. A
     * missing class or method is printed and reported as false. With no parameterTypes, the
     * no-argument overload is looked up.
     */
    private static boolean hasNativeMethod(String className, String methodName, Class... parameterTypes) {
        boolean isHook = false;
        try {

            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);

            int modify = method.getModifiers();
            isHook = Modifier.isNative(modify);

        }
        catch (Throwable th) {
            th.printStackTrace();
        }
        return isHook;
    }


    /**
     * Same two-part test as isXposed, using the package name for the maps scan and the stack walk
     * in hasSubstrate.
     */
    public static boolean isCydia() {
        return isModuleLoaded(substratePackage) && hasSubstrate();
    }

    public static boolean isFrida() {
        return SecurityCore.isFridaPresent();
    }


    /**
     * Throws and catches an exception only to capture the current call stack. Returns true if any
     * frame's class name equals xposedBridgeClass.
     */
    private static boolean hasXposedBridge() {
        try {
            throw new Exception("");
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                if (stackTraceElement.getClassName()
                        .equals(xposedBridgeClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same stack capture. Returns true as soon as a frame belongs to substrateHookClass,
     * or when ZygoteInit has been seen in a second frame while walking the stack in order.
     */
    private static boolean hasSubstrate() {
        try {
            throw new Exception("");
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            int num = 0;
            for (StackTraceElement stackTraceElement : stackTrace) {
                if (stackTraceElement.getClassName()
                        .equals("com.android.internal.os.ZygoteInit")) {
                    num++;
                    if (num == 2) {
                        return true;
                    }
                }
                if (stackTraceElement.getClassName()
                        .equals(substrateHookClass)) {
                    return true;
                }
            }
        }
        return false;
    }


}
