/*
 * Runs RiskChecker.getInstance().startCheck on the Robolectric device and compares the reported
 * score with the points expected for the features each test has set up. Every test starts from
 * forget(), which clears the static singleton and the scoreReady flag, so the first check computes
 * a fresh score. A later check without forget() returns the earlier score, as the first test
 * shows. check() reads the score as soon as startCheck returns, so it relies on the callback
 * running before that return and would give -1 otherwise.
 */
package com.galnotra.sdk.check.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

/** RiskChecker.startCheck on the Robolectric device, and its order of checks. */
@RunWith(RobolectricTestRunner.class)
public class RiskCheckerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        forget();
    }

    private static void forget() {
        RiskChecker.instance = null;
        RiskChecker.scoreReady = false;
    }

    private int check() {
        // A one-element array lets the lambda write the score, since a captured local cannot be
        // assigned.
        int[] score = {-1};
        RiskChecker.getInstance().startCheck(context, s -> score[0] = s);
        return score[0];
    }

    /** Ten sensors with a light sensor, a camera flash and a baseband. */
    private void makeRealPhone() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Types 1 to 10 add ten distinct sensors; type 5 is Sensor.TYPE_LIGHT, which provides the
        // light sensor.
        for (int type = 1; type <= 10; type++) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowBuild.setRadioVersion("baseband-1.0");
    }

    @Test
    public void bareDeviceScoresEveryMissingFeatureAndIsCached() {
        // No native library: the check still runs. No sensors, flash, light sensor, baseband
        // (4 points, so board and DRM id are probed too); not an emulator.
        assertFalse(RiskChecker.jniLoaded);
        int score = check();
        // The board and DRM-id probes are called on the host here instead of being fixed, so the
        // expected value follows whatever they answer.
        assertEquals(4 + DeviceFeatureProbe.checkFeaturesByBoard()
                + (DeviceFeatureProbe.isDrmIdMissing() ? 1 : 0), score);
        makeRealPhone();
        // makeRealPhone alone scores 0 in the next test, so getting the same number back proves
        // the cached score is returned while scoreReady stays set.
        assertEquals(score, check());
    }

    @Test
    public void realPhoneScoresZeroAndEmulatorAddsFive() {
        makeRealPhone();
        assertEquals(0, check());
        forget();
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys");
        assertEquals(5 + DeviceFeatureProbe.checkFeaturesByBoard()
                + (DeviceFeatureProbe.isDrmIdMissing() ? 1 : 0), check());
    }

    @Test
    public void userConfigurationGivesNineAndHpeDeviceTen() {
        // The property override stays in place after forget(), so the 10 below is computed with
        // both the property and the HPE feature present.
        ShadowSystemProperties.override("debug.check.user_configured", "1");
        assertEquals(9, check());
        forget();
        shadowOf(context.getPackageManager())
                .setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertEquals(10, check());
    }
}
