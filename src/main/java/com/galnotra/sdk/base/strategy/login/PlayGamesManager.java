/*
 * Exposes Play Games sign-in as a ManagerCenter component, so login code reaches it by id and
 * string method name without linking the games library. registerIfAvailable runs from the
 * LoginDependencyManager constructor and registers the component only if the library class loads.
 * getAuthCode chains three Play Games tasks: check authentication, request a server auth code,
 * then load the current player. Any failed step ends the chain with one failure callback, and only
 * the last step reports success.
 */
package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.Callback;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.BaseManager;
import com.galnotra.sdk.base.manager.ManagerCenter;
import com.galnotra.sdk.common.util.LLog;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * The Play Games component (7): "getPGSAuthCode" signs the player in silently and answers the
 * Callback with a Bundle of auth_code (server auth code) and player_id.
 */
public class PlayGamesManager extends BaseManager {

    private static final String TAG = "PlayGamesManager";
    public static final int COMPONENT_ID = ManagerCenter.COMPONENT_PLAY_GAMES;
    public static final String METHOD_GET_AUTH_CODE = "getPGSAuthCode";
    public static final int ERR_NOT_AVAILABLE = 10020012;
    public static final int ERR_NOT_SIGNED_IN = 10020013;

    /**
     * Runs each task listener directly on the thread that completes the task, instead of posting
     * it to the main thread, so the next request starts from there.
     */
    private static final Executor DIRECT = Runnable::run;

    /** Registers the component when the Play Games library is present. */
    static void registerIfAvailable() {
        // Catching Throwable also covers NoClassDefFoundError when the games library is absent;
        // the component then stays unregistered and isLoginValid reports Play Games login as off.
        try {
            Class.forName("com.google.android.gms.games.PlayGames");
            ManagerCenter.getInstance().registerComponent(COMPONENT_ID, new PlayGamesManager());
        } catch (Throwable t) {
            LLog.i(TAG, "Play Games is not available: " + t);
        }
    }

    @Override
    public Object invoke(String method, Object... args) {
        // Only a call with a Callback as its first argument starts the flow; any other call is
        // logged and answers nobody, and invoke always returns null.
        if (METHOD_GET_AUTH_CODE.equals(method) && args != null && args.length > 0 && args[0] instanceof Callback) {
            getAuthCode((Callback) args[0]);
        } else {
            LLog.re(TAG, "unknown call " + method);
        }
        return null;
    }

    private void getAuthCode(final Callback callback) {
        final Activity activity = LilithSDK.getInstance().getActivity();
        // Sign-in needs the SDK's current Activity, and with none there is nothing to sign in
        // with.
        if (activity == null) {
            callback.onResult(false, ERR_NOT_AVAILABLE, null);
            return;
        }
        // isAuthenticated is a silent check with no sign-in UI here, so a player who is not
        // already signed in gets ERR_NOT_SIGNED_IN.
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(DIRECT, auth -> {
            AuthenticationResult result = auth.isSuccessful() ? auth.getResult() : null;
            if (result == null || !result.isAuthenticated()) {
                callback.onResult(false, ERR_NOT_SIGNED_IN, null);
                return;
            }
            // The config's app id serves as the server client id. Passing false asks for the auth
            // code without forcing a refresh token.
            String serverClientId = SDKConfig.INSTANCE.getConfigParams().getAppId();
            PlayGames.getGamesSignInClient(activity).requestServerSideAccess(serverClientId, false)
                    .addOnCompleteListener(DIRECT, code -> {
                        if (!code.isSuccessful()) {
                            callback.onResult(false, ERR_NOT_SIGNED_IN, null);
                            return;
                        }
                        // The code is captured before the player lookup so both values go into one
                        // Bundle at the end.
                        final String authCode = code.getResult();
                        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(DIRECT,
                                (Task<Player> player) -> {
                                    if (!player.isSuccessful() || player.getResult() == null) {
                                        callback.onResult(false, ERR_NOT_SIGNED_IN, null);
                                        return;
                                    }
                                    Bundle data = new Bundle();
                                    data.putString("auth_code", authCode);
                                    data.putString("player_id", player.getResult().getPlayerId());
                                    callback.onResult(true, 0, data);
                                });
                    });
        });
    }
}
