/*
 * Checks that ConfigParams.merge applies an environment JSON on top of the SDK config loaded at
 * init. Only keys present in the JSON change, and switches reach both the readable config info and
 * the switch checks. Blank host entries are dropped, and an empty host list is ignored. Setup and
 * teardown both re-run SDKRuntime.init on the Robolectric application, so each test starts from a
 * freshly initialised runtime and leaves one behind.
 */
package com.galnotra.sdk.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.DependencyManager;
import com.galnotra.sdk.common.constant.CommonSwitchType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigMergeTest {

    @Before
    public void setUp() {
        SDKRuntime.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Requests still running from other tests must find the stand-in host again. */
    @After
    public void tearDown() {
        SDKRuntime.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void envConfigOverridesOnlyWhatItNames() throws Exception {
        ConfigParams p = SDKConfig.INSTANCE.getConfigParams();
        // Baseline before the merge: pup_auth reads false even though the default passed is true,
        // so the key must be present and off.
        assertFalse(SDKRuntime.getInstance().getReadableConfigInfo().getBoolean("lilith_sdk_switcher_pup_auth", true));
        p.merge(new JSONObject("{\"sdk_host_list\":[\" \",\"https://b.test/\"],"
                + "\"switches\":{\"pup_auth\":true,\"show_scan\":true},\"sls_log_level\":4,"
                + "\"park_way_env_state\":true,\"agreement_version\":3}"));

        assertEquals(Collections.singletonList("https://b.test"), p.getSdkHostList());
        // appId is not named in the merged JSON, so the value loaded at init survives.
        assertEquals("100001", p.getAppId());
        assertEquals(4, p.getSlsLogLevel());
        assertTrue(p.isParkWayEnvState());
        assertEquals(3, p.getAgreementVersion());
        assertTrue(SDKRuntime.getInstance().getReadableConfigInfo().getBoolean("lilith_sdk_switcher_pup_auth", false));
        assertTrue(DependencyManager.getInstance().commonSwitchValid(CommonSwitchType.TYPE_SHOW_SCAN));
        // A switch the JSON does not name stays off.
        assertFalse(CommonSwitchManager.commonSwitchValid(CommonSwitchType.TYPE_IS_VIETNAM));

        // an empty host list keeps the hosts in use
        p.merge(new JSONObject("{\"sdk_host_list\":[]}"));
        assertEquals(Collections.singletonList("https://b.test"), p.getSdkHostList());
    }
}
