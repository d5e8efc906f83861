/*
 * Checks that the device values UnityBridge reports come from the Robolectric device: screen,
 * storage, memory, battery, locale, time zone, Android ID, IMEI, Play services, advertising ID and
 * signing MD5. Each test first sets the device state through Robolectric shadows and JVM defaults,
 * then reads the value through a static UnityBridge getter. The screen is fixed by the class-level
 * qualifiers at 360x640 dp, portrait, xhdpi. tearDown puts back the process-wide defaults that the
 * tests change.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The device values the sdk UnityBridge reports, read from the Robolectric device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SdkDeviceTest {
    /**
     * Captured when each test instance is built, before any test changes the JVM-wide defaults, so
     * tearDown can restore them and later tests see the original locale and zone.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The activity that SdkBridgeTest.start returns gives the system services and content
        // resolver whose shadows the tests configure.
        activity = SdkBridgeTest.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
        // The advertising ID is held statically, so it is cleared here or it would carry into the
        // next test.
        AdvertisingIdClient.setAdvertisingId(null);
    }

    /**
     * Only totalMem is set on a fresh MemoryInfo, so every other memory field reads as zero to the
     * code under test.
     */
    private void setRam(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    @Test
    public void deviceValuesComeFromTheDevice() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 64 * 262144, 0, 0); // 64 GB of 4 KB blocks
        // 3L << 30 is 3 × 1,073,741,824 bytes, which is 3072 MiB and matches the "3072" expected
        // from getRamMB.
        setRam(3L << 30);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        // An empty JSON config is enough for these getters; the sign-in keys are not needed here.
        UnityBridge.initNativeSDK("{}");
        assertEquals("720x1280", UnityBridge.getResolutionInfo());
        // 360x640 dp at xhdpi (2x) gives 720x1280 px. The pixel diagonal, about 1468.6, divided by
        // xhdpi's 320 dpi gives about 4.59, which shows as "4.6".
        assertEquals("4.6", UnityBridge.getDisplaySize());
        assertEquals("64", UnityBridge.getRomGB());
        assertEquals("3072", UnityBridge.getRamMB());
        assertEquals("42", UnityBridge.getBatteryInfo());
        assertEquals("Android", UnityBridge.getOsName());
        assertEquals(Build.VERSION.RELEASE, UnityBridge.getOsVersion());
        assertEquals(35, UnityBridge.getAndroidVersion());
        assertEquals("Asia/Tokyo", UnityBridge.getCurrentTimeZone());
        assertEquals("fr", UnityBridge.getDeviceLanguage());
        assertEquals("FR", UnityBridge.getCountryCode());
        assertEquals("a1b2c3", UnityBridge.getAndroidId());
        String id = UnityBridge.getDeviceId();
        // 36 characters is the length of a hyphenated UUID string. The second call must return the
        // same value, so the ID stays stable once it has been made.
        assertEquals(36, id.length());
        assertEquals(id, UnityBridge.getDeviceId());
        // a 1 GB device is low end whatever its CPU
        setRam(1L << 30);
        assertEquals(1, UnityBridge.judgeDeviceLevel());
    }

    @Test
    public void imeiNeedsThePhonePermission() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Without READ_PHONE_STATE the IMEI is an empty string, not null, even though the
        // telephony shadow has a device ID.
        assertEquals("", UnityBridge.getAndroidIMEI());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", UnityBridge.getAndroidIMEI());
    }

    @Test
    public void playServicesAdIdAndSigningMd5ComeFromTheInstalledPackages() throws Exception {
        AdvertisingIdClient.setAdvertisingId("ad-42");
        // Play services count as present only once a package named com.google.android.gms is
        // installed.
        assertFalse(UnityBridge.checkGooglePlayServices());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(UnityBridge.checkGooglePlayServices());
        KGSDK.getInstance().onNewIntent(new Intent());
        // The ID arrives asynchronously. The loop idles the main looper so posted work runs, and
        // gives up after 500 rounds of about 10 ms; the assertion after it reports a timeout.
        for (int i = 0; i < 500 && !"ad-42".equals(UnityBridge.getAndroidGAID()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("ad-42", UnityBridge.getAndroidGAID());

        // Swaps in a three-byte signature on the app's own package info. The expected digest is
        // written as colon-separated uppercase hex pairs.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        assertEquals("52:89:DF:73:7D:F5:73:26:FC:DD:22:59:7A:FB:1F:AC", UnityBridge.getAndroidKeyStoreMD5());
    }
}
