/*
 * Computes an integer device risk score once and reports it through a CheckCallback, caching it in
 * score and the static scoreReady flag so later calls answer at once. startCheck tries shortcuts
 * in order: a cached score, hpe or cloud devices (10), user configuration (9), then a native score
 * from the check library when that library loaded and the score exceeds 5. Otherwise
 * evaluateFeatures adds points for probed hardware features onto the emulator or native score.
 * getInstance hands out the shared object used across callers.
 */
package com.galnotra.sdk.check.lib;

import android.content.Context;
import android.util.Log;

import com.galnotra.sdk.check.lib.callback.CheckCallback;
import com.galnotra.sdk.check.lib.common.NDKUtil;

public class RiskChecker {

    public int score = 0;

    /**
     * Set only when loading the native check library succeeds; startCheck skips the native score
     * while it is false.
     */
    public static boolean jniLoaded;

    static {
        try {
            System.loadLibrary("check");
            jniLoaded = true;
            System.out.println("===== NDKUtil === is load success === ");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static RiskChecker instance = null;

    /**
     * Lazily creates the single instance, rechecking under the class lock so two threads cannot
     * both construct one.
     */
    public static final RiskChecker getInstance() {
        if (instance == null)
            synchronized (RiskChecker.class) {
                if (instance == null)
                    instance = new RiskChecker();
            }
        return instance;
    }

    /**
     * Every path that reports a fresh score goes through here, so the next startCheck answers from
     * the cache.
     */
    private void setScore(int s) {
        score = s;
        scoreReady = true;
    }

    public static boolean scoreReady = false;

    public void startCheck(Context context, CheckCallback callback) {
        Log.d("check", "=== start === ");

        //如果已经是完全鉴定， 直接返回
        if (scoreReady && null != callback) {
            callback.checkScore(score);
            return;
        }

        //hpe 设备或云手机设备直接给 10 分
        if (DeviceFeatureProbe.isHpeDevice(context) || DeviceFeatureProbe.isCloudDevice(context)) {
            setScore(10);
            if (null != callback) {
                callback.checkScore(10);
            }
            Log.d("check", "=== check success hpe or cloud devices");
            return;
        }

        //如果是用户主动配置，直接给 9 分
        if (DeviceFeatureProbe.isUserConfigured() && callback != null) {
            setScore(9);
            callback.checkScore(9);
            Log.d("check", "=== check success ");
            return;
        }

        int deviceScore = 0; // 设备得分规则
        //模拟器直接给5分
        if (DeviceFeatureProbe.isEmulator()) {
            deviceScore += 5;
        }

        try {
            if (jniLoaded) {
                // The native result replaces the emulator points rather than adding to them. For
                // example, an emulator gets 5, then a native result of 3 leaves deviceScore at 3.
                deviceScore = NDKUtil.CK();
            }

            // Scores of 5 or less, or a null callback, fall through so feature probing adds to the
            // current value.
            if (deviceScore > 5 && callback != null) {
                setScore(deviceScore);
                callback.checkScore(deviceScore);
                Log.d("check", "=== check success JNI");
                return;
            }

        } catch (Exception e) {
            // If the native call throws, deviceScore keeps the emulator points and scoring
            // continues below.
            e.printStackTrace();
        }

        deviceScore = evaluateFeatures(context, deviceScore);
        // With a null callback the computed score is neither cached nor reported.
        if (null != callback) {
            setScore(deviceScore);
            callback.checkScore(deviceScore);
        }
    }

    //device probe
    private int evaluateFeatures(Context context, int deviceScore) {
        // Each missing or weak feature adds one point; for example 4 sensors, a flash and no light
        // sensor give 0+1+0+1 = 2 before the baseband check, and a negative sensor count adds
        // nothing.
        if (null != context) {
            int sensorNumber = DeviceFeatureProbe.getSensorCount(context);
            if (sensorNumber >= 0 && sensorNumber < 10) {
                Log.d("check", "=== sensorNumber " + deviceScore);
                deviceScore += 1;
            }

            boolean supportCameraFlash = DeviceFeatureProbe.supportCameraFlash(context);
            if (!supportCameraFlash) {
                Log.d("check", "=== supportCameraFlash " + deviceScore);
                deviceScore += 1;
            }

            boolean hasLightSensor = DeviceFeatureProbe.hasLightSensor(context);
            if (!hasLightSensor) {
                deviceScore += 1;
            }
            Log.d("check", "=== hasLightSensor " + deviceScore);

            //基带检测
            deviceScore += DeviceFeatureProbe.checkFeaturesByBaseBand();
            Log.d("check", "=== checkFeaturesByBaseBand " + deviceScore);
            // A total under 3 after the baseband check stops here, skipping the board and DRM
            // probes.
            if (deviceScore < 3)
                return deviceScore;

            // board device
            deviceScore += DeviceFeatureProbe.checkFeaturesByBoard();
            Log.d("check", "=== checkFeaturesByBoard " + deviceScore);

            if (DeviceFeatureProbe.isDrmIdMissing()) {
                Log.d("check", "=== getDRMId is null " + deviceScore);
                deviceScore += 1;
            }
            Log.d("check", "=== getDRMId " + deviceScore);
        }
        return deviceScore;
    }
}
