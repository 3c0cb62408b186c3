/*
 * Static, stateless checks, each of which reads one device signal: system features, battery
 * presence, build properties, sensors, baseband, board and the DRM device id. Each returns a
 * boolean or a small int for RiskChecker to combine. The probes are independent, so the order in
 * which they are called does not matter. Probes that touch Context, sensors or DRM catch Throwable
 * and fall back to a fixed answer. That answer is "not detected" (false or -1) for features,
 * battery and sensors, but "missing" (true) for the DRM id. The baseband and board probes return 1
 * when their values are empty.
 */
package com.galnotra.sdk.check.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.galnotra.sdk.gamekit.devicescore.SystemProps;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * The device probes behind {@link RiskChecker}. Each probe answers from the running device only.
 */
final class DeviceFeatureProbe {

    /** Google Play Games on PC. */
    private static final String FEATURE_HPE = "com.google.android.play.feature.HPE_EXPERIENCE";
    /** Set this property to "1" to mark the device as configured by the user (score 9). */
    private static final String PROP_USER_CONFIGURED = "debug.check.user_configured";
    /**
     * Scheme id passed to MediaDrm in isDrmIdMissing. On a device without that scheme the
     * constructor throws, and the probe reports the id as missing.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /**
     * Each entry is matched as a substring against both the lower-cased Build.BOARD and
     * ro.board.platform. For example, platform "goldfish_x86" contains "goldfish" and yields 1.
     */
    private static final String[] EMULATOR_BOARDS = {"goldfish", "ranchu", "vbox86", "nox", "ttvm"};

    private DeviceFeatureProbe() {
    }

    static boolean isHpeDevice(Context context) {
        return hasFeature(context, FEATURE_HPE);
    }

    /** A cloud phone runs on a server: it has no battery. */
    static boolean isCloudDevice(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // With a null receiver, registerReceiver only returns the sticky battery intent and
            // registers nothing. A null intent gives false, and a missing EXTRA_PRESENT defaults
            // to true, which counts as having a battery.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && !battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean isUserConfigured() {
        // Only the exact string "1" counts. "true" or "01" do not.
        return "1".equals(SystemProps.get(PROP_USER_CONFIGURED));
    }

    static boolean isEmulator() {
        // lower turns null Build fields into "", so the startsWith and contains tests below cannot
        // throw.
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        // One marker is enough. Product is checked with an exact match for "sdk" and "google_sdk"
        // but with a prefix match for "sdk_", so "sdk_phone" matches while "sdkx" does not.
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || model.contains("sdk_gphone") || model.contains("emulator")
                || model.contains("android sdk built for")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86")
                || product.equals("sdk") || product.equals("google_sdk") || product.startsWith("sdk_")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || "1".equals(SystemProps.get("ro.kernel.qemu"))
                || new File("/dev/qemu_pipe").exists();
    }

    /** The number of sensors, -1 when they cannot be listed. */
    static int getSensorCount(Context context) {
        try {
            SensorManager sm = sensors(context);
            // -1 separates "no SensorManager or an error" from a genuine count of 0 sensors.
            return sm == null ? -1 : sm.getSensorList(Sensor.TYPE_ALL).size();
        } catch (Throwable e) {
            return -1;
        }
    }

    static boolean supportCameraFlash(Context context) {
        return hasFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
    }

    private static boolean hasFeature(Context context, String feature) {
        try {
            return context != null && context.getPackageManager().hasSystemFeature(feature);
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean hasLightSensor(Context context) {
        try {
            SensorManager sm = sensors(context);
            return sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private static SensorManager sensors(Context context) {
        // Does not check context for null. Both callers wrap this call in try, so a null context
        // ends up as -1 or false.
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** 1 when the device reports no baseband (no radio), else 0. */
    static int checkFeaturesByBaseBand() {
        String radio = null;
        try {
            // getRadioVersion can throw on some devices. In that case radio stays null and the
            // system property fallback is used.
            radio = Build.getRadioVersion();
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(radio)) {
            radio = SystemProps.get("gsm.version.baseband");
        }
        // Reports 1 only when both the radio version and gsm.version.baseband are empty.
        return TextUtils.isEmpty(radio) ? 1 : 0;
    }

    /** 1 when the board is unknown or an emulator board, else 0. */
    static int checkFeaturesByBoard() {
        String board = lower(Build.BOARD);
        String platform = lower(SystemProps.get("ro.board.platform"));
        // An empty or "unknown" value in either the board or the platform is enough for 1, before
        // any emulator name is checked.
        if (board.isEmpty() || board.equals("unknown") || platform.isEmpty() || platform.equals("unknown")) {
            return 1;
        }
        for (String emulatorBoard : EMULATOR_BOARDS) {
            if (board.contains(emulatorBoard) || platform.contains(emulatorBoard)) {
                return 1;
            }
        }
        return 0;
    }

    /** True when the device has no Widevine device id. */
    static boolean isDrmIdMissing() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // A null or zero-length id counts as missing, and so does any exception, for example
            // an unsupported scheme.
            return id == null || id.length == 0;
        } catch (Throwable e) {
            return true;
        } finally {
            if (drm != null) {
                try {
                    // MediaDrm.close exists from API 28; older versions have only release. Cleanup
                    // errors are swallowed so that they cannot replace the value being returned.
                    if (Build.VERSION.SDK_INT >= 28) {
                        drm.close();
                    } else {
                        drm.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the lower-casing independent of the device locale, for example the
        // Turkish dotless i.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
