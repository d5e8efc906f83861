/*
 * Collects hardware, system, network and identity facts that the game reports. initDeviceInfo
 * samples battery, network, screen, storage and IP once into public static fields, which keep
 * their defaults until it runs and are not refreshed afterwards. The other getters query the
 * system on each call, and several catch failures and return "" or -1 instead of throwing. The
 * advertising id is read on a background thread and cached in a volatile field, while the device
 * UUID persists in SharedPreferences across launches.
 */
package com.lorlabex.sdk.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device facts for the game, read from the current context. initDeviceInfo fills the cached
 * fields; the rest are computed on each call.
 */
public class KGDevice {
    private static final String TAG = "[sdk-log-device]";
    /**
     * SharedPreferences file and key under which getDeviceUUID keeps its id; renaming either makes
     * every device get a new id.
     */
    private static final String PREFS = "kg_sdk_device";
    private static final String KEY_UUID = "device_uuid";

    /** Battery level in percent, "" when unknown. */
    public static String BATTERY_INFO = "";
    /** Active network type ("WIFI", "MOBILE", ...) or "NONE". */
    public static String NETWORK_INFO = "";
    /** Screen pixels as "widthxheight". */
    public static String RESOLUTION_INFO = "";
    /** Screen diagonal in inches, one decimal. */
    public static String DISPLAY_SIZE = "";
    /** Total internal storage in GB. */
    public static int ROM_GB = 0;
    /** First non-loopback IPv4 address of the device, "" when none. */
    public static String CLIENT_IP = "";

    /**
     * Written by the background thread in initializeGooglePlayAdId and read from any thread, hence
     * volatile; stays "" until that read succeeds.
     */
    private static volatile String googlePlayAdId = "";

    /**
     * Prefers KGSDK's context and falls back to KGTools' application context, which is null until
     * KGTools.setCurrentActivity has run with an activity.
     */
    private static Context context() {
        Context ctx = KGSDK.getInstance().getContext();
        return ctx != null ? ctx : KGTools.getAppContext();
    }

    public static void initDeviceInfo() {
        Context ctx = context();
        // A null receiver returns the sticky battery broadcast without registering anything, so
        // nothing needs unregistering; a null result leaves BATTERY_INFO unchanged.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Rescales to percent with integer division, e.g. level 45 of scale 50 gives "90"; a
            // missing level (-1) or a non-positive scale gives "" and avoids dividing by zero.
            BATTERY_INFO = level < 0 || scale <= 0 ? "" : Integer.toString(level * 100 / scale);
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as "NONE", as does a missing
        // connectivity service.
        NETWORK_INFO = network != null && network.isConnected() ? network.getTypeName() : "NONE";

        // getRealMetrics reports the whole display including system bar areas, so the resolution
        // is the panel's rather than the app window's.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        RESOLUTION_INFO = dm.widthPixels + "x" + dm.heightPixels;
        // Converts each side to inches with its own axis density and takes the diagonal, e.g.
        // 1080x2340 at 400 dpi gives 2.7 and 5.85 inches, about 6.44.
        double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        // Locale.US keeps a dot as the decimal sign in any user locale, so 6.44 is stored as
        // "6.4", never "6,4".
        DISPLAY_SIZE = String.format(Locale.US, "%.1f", inches);

        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Multiplies in long so large disks cannot overflow, then truncates to whole GiB, e.g.
        // 15,000,000 blocks of 4096 bytes is 61,440,000,000 bytes, giving 57.
        ROM_GB = (int) (statFs.getBlockCountLong() * statFs.getBlockSizeLong() / (1024L * 1024 * 1024));
        CLIENT_IP = getIpAddress();
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces are listed, so with
     * several active networks that order decides; IPv6 addresses are skipped and any exception
     * yields "", as does no match.
     */
    private static String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getIpAddress]==> failed", e);
        }
        return "";
    }

    /**
     * A random id made on first use and kept in SharedPreferences, so it stays the same.
     */
    public static synchronized String getDeviceUUID(Context ctx) {
        // MODE_PRIVATE keeps the id in this app's own storage; clearing the app's data removes it
        // and the next call makes a new one.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, and the synchronized method stops two first calls from saving different ids.
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "" without READ_PHONE_STATE or where the system no longer gives the IMEI to apps.
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidIMEI(Context ctx) {
        try {
            // Checks the permission rather than requesting it; a SecurityException or any other
            // exception is logged and also gives "".
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return imei == null ? "" : imei;
            }
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getAndroidIMEI]==> failed", e);
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context ctx) {
        try {
            // A null service or connection info throws here and is caught, returning "".
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getMacAddress]==> failed", e);
            return "";
        }
    }

    /**
     * Reads the advertising id off the main thread; getGooglePlayAdId returns it once read.
     */
    public static void initializeGooglePlayAdId(final Context ctx) {
        // A null context returns at once without starting the thread, leaving any earlier id as it
        // was.
        if (ctx == null) {
            return;
        }
        // Runs on a new thread because getAdvertisingIdInfo blocks and refuses to run on the main
        // thread; a failure is logged and keeps the previous value.
        ThreadUtil.start(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                googlePlayAdId = info.getId() == null ? "" : info.getId();
            } catch (Exception e) {
                KGLog.w(TAG, "[KGDevice|initializeGooglePlayAdId]==> ad id unavailable", e);
            }
        });
    }

    /**
     * Returns only the cached value, so a call made right after initializeGooglePlayAdId can still
     * see "".
     */
    public static String getGooglePlayAdId(Context ctx) {
        return googlePlayAdId;
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * MD5 of the app's signing certificate as colon-separated upper-case hex, "" when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidKeyStoreMD5() {
        try {
            Context ctx = context();
            Signature[] signatures = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signing certificate is hashed; an empty signature array or missing
            // package info throws and is logged, giving "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Puts a colon before each byte except the first, since the builder is empty only
                // then; %02X prints a byte as two unsigned digits, e.g. bytes 0x0A and 0xFF give
                // "0A:FF".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getAndroidKeyStoreMD5]==> failed", e);
            return "";
        }
    }

    /**
     * Total RAM in bytes.
     */
    public static long getTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * The highest maximum frequency over the CPU cores in kHz, -1 when unknown.
     */
    public static int getCPUMaxFreqKHz() {
        int max = -1;
        // Walks cpu0, cpu1 and so on and stops at the first index whose directory is missing, so
        // with cpu0 to cpu7 present eight files are tried.
        for (int i = 0; new File("/sys/devices/system/cpu/cpu" + i).exists(); i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // A missing file, an empty file (readLine returns null) or a non-number throws and
                // skips only that core; if every core fails, max stays -1.
                max = Math.max(max, Integer.parseInt(reader.readLine().trim()));
            } catch (Exception ignored) {
                // this core has no readable frequency
            }
        }
        return max;
    }

    /**
     * 1 (low), 2 (middle) or 3 (high): the lower of the RAM rank and the CPU rank; RAM alone when
     * the CPU frequency is unknown.
     */
    public static int judgeDeviceLevel() {
        long ramMB = getTotalMemory() / 1024 / 1024;
        // Bytes become MiB first; up to 2048 MiB is level 1, up to 4096 is 2, above that 3, so 3
        // GiB (3072 MiB) gives 2.
        int ramLevel = ramMB <= 2048 ? 1 : ramMB <= 4096 ? 2 : 3;
        int freq = getCPUMaxFreqKHz();
        if (freq <= 0) {
            return ramLevel;
        }
        // Bounds are in kHz: up to 1.8 GHz is level 1, up to 2.4 GHz is 2, above that 3.
        int cpuLevel = freq <= 1800000 ? 1 : freq <= 2400000 ? 2 : 3;
        // The weaker side decides, e.g. RAM level 2 with a 2,800,000 kHz CPU (level 3) gives 2.
        return Math.min(ramLevel, cpuLevel);
    }

    public static boolean checkPlayServices(Context ctx) {
        // True only for SUCCESS; any other status, such as missing, disabled or needing an update,
        // counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }
}
