/*
 * Drives LoginHandler.onReceive directly with hand-built answer bodies and reads back the code
 * that a login observer receives, so each test checks which bodies are refused and which go
 * through. The answer helper registers a temporary observer on the internal observables and feeds
 * one answer with request type "3". It then removes the observer so later tests see no stale
 * callbacks.
 */
package com.galnotra.sdk.account.base.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.account.base.observer.LoginObserver;
import com.galnotra.sdk.base.observer.Observables;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Login answers without a usable account are refused before anything is stored. */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {

    /**
     * Returns -1 if neither callback fired, 0 on success, and otherwise the failure code. The
     * one-element array lets the anonymous observer write a result that is read straight after
     * onReceive returns.
     */
    private int answer(JSONObject body) {
        int[] code = {-1};
        LoginObserver observer = new LoginObserver() {
            @Override
            public void onFail(int errCode, Map<String, String> request, JSONObject data) {
                code[0] = errCode;
            }

            @Override
            public void onSuccess(int errCode, Map<String, String> request, JSONObject data) {
                code[0] = 0;
            }
        };
        Observables.getInternal().addObserver(observer);
        Map<String, String> request = new HashMap<>();
        request.put("type", "3");
        // Protocol 1, no bundle, bSuccess true and errCode 0, so only the body decides the
        // outcome.
        new LoginHandler().onReceive(1, request, null, true, 0, body);
        Observables.getInternal().deleteObserver(observer);
        return code[0];
    }

    @Test
    public void answerWithoutTokenOrUidOrBodyIsRefused() throws Exception {
        // Clearing the current user first lets the last assertion prove that none of the refused
        // answers stored a user.
        UserManager.getInstance().setCurrentUser(null);
        // A uid without a token and a token without a uid get the same refusal code, while a null
        // body gets a different one.
        assertEquals(10020011, answer(new JSONObject().put("app_uid", 5)));
        assertEquals(10020011, answer(new JSONObject().put("app_token", "t")));
        assertEquals(10020000, answer(null));
        assertNull(UserManager.getInstance().getCurrentUser());
    }

    @Test
    public void answerThatCannotBeReadFails() throws Exception {
        // Token and uid are both present, so this failure code comes from reading the rest of the
        // body, here with identity given as an array.
        JSONObject body = new JSONObject().put("app_token", "t").put("app_uid", 5).put("identity", new JSONArray());
        assertEquals(10020000, answer(body));
    }

    @Test
    public void nullLilithBindingIsSkipped() throws Exception {
        // A null entry inside lilith_bindings must not stop the login: the answer still reaches
        // onSuccess, so the helper returns 0.
        JSONObject body = new JSONObject().put("app_token", "t").put("app_uid", 5)
                .put("bindings", new JSONArray().put(1)).put("lilith_bindings", new JSONArray().put(JSONObject.NULL));
        assertEquals(0, answer(body));
    }
}
