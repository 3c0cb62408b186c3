/*
 * Drives the customer-service feature. setUpCustomerService stores the app id and listener, then
 * on a short-task executor resolves a device uuid and asks the server for the unread count, which
 * becomes red point on or off. showCustomerServicePage builds a page URL from the same base URL,
 * app id, uuid, user id and language, opens SDKBrowserActivity and registers a receiver that
 * reports the close once. The debug flag is read each time the base URL is built, so it affects
 * later queries and pages. Listener notifications are posted to the main thread.
 */
package sh.lilith.lilithpsp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotra.sdk.CustomerServiceInterface;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.config.AndroidResConfig;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Customer service (PSP): the unread-message red point and the service page. The page opens in
 * SDKBrowserActivity; listener codes are 1/2 red point on/off and 3/4 page shown/closed.
 */
public class LilithPSP {

    private static final String TAG = "LilithPSP";
    /** SDKBrowserActivity's broadcast when it closes. */
    private static final int TYPE_BROWSER_CLOSED = 33;

    /**
     * The one shared instance; its fields carry state between the setup call, the background task
     * and later page openings.
     */
    private static final LilithPSP INSTANCE = new LilithPSP();

    /**
     * Posting through this handler puts every listener callback on the main thread, whether it
     * comes from the network task or from a broadcast.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client serves every unread query; the connect and read timeouts bound how long the
     * background task can block.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * These fields are written on the caller's thread and read on the executor thread, so they are
     * volatile.
     */
    private volatile boolean debug;
    private volatile String appId;
    private volatile String uuid;
    private volatile CustomerServiceInterface.CustomerServiceListener listener;
    /**
     * Set while a close receiver is registered; it stops a second registration when the page is
     * opened again before it closes.
     */
    private BroadcastReceiver closeReceiver;

    public static LilithPSP getInstance() {
        return INSTANCE;
    }

    public void setCustomerServiceDebug(boolean debug) {
        this.debug = debug;
        LLog.d(TAG, "debug " + debug);
    }

    /** Keeps appId and listener, then resolves the device uuid and asks for the unread count. */
    public void setUpCustomerService(String appId, CustomerServiceInterface.CustomerServiceListener listener) {
        // Stored before the context check, so the page can still be opened even when the
        // background step is skipped.
        this.appId = appId;
        this.listener = listener;
        final Context context = SDKRuntime.getInstance().getApplicationContext();
        // Without a context no uuid is resolved and uuid stays null, so a later page falls back to
        // the saved uuid.
        if (context == null) {
            LLog.e(TAG, "SDK not initialised");
            return;
        }
        // Both steps block, so they run off the caller's thread; the order matters because
        // queryUnread sends the uuid that resolveUuid sets.
        ThreadManager.getInstance().getShortTaskExecutor().execute(() -> {
            resolveUuid(context);
            queryUnread(context);
        });
    }

    public void showCustomerServicePage(String param) {
        Activity activity = LilithSDK.getInstance().getActivity();
        Context context = SDKRuntime.getInstance().getApplicationContext();
        HttpUrl base = baseUrl(context);
        // A null listener means setup never ran; in each of these cases nothing opens and no
        // notification is sent.
        if (activity == null || base == null || listener == null) {
            LLog.e(TAG, "customer service not set up");
            return;
        }
        User user = LilithSDK.getInstance().queryCurrentUser();
        // The user's app uid is saved so that later unread queries, which read the saved value,
        // send it.
        if (user != null) {
            LocaleHelper.saveAppUid(context, String.valueOf(user.getAppUid()));
        }
        String url = base.newBuilder().addPathSegment("page")
                .addQueryParameter("app_id", appId)
                .addQueryParameter("uuid", uuid == null ? LocaleHelper.getSavedUuid(context) : uuid)
                .addQueryParameter("app_uid", user != null ? String.valueOf(user.getAppUid()) : LocaleHelper.getAppUid(context))
                .addQueryParameter("lang", LocaleHelper.getPersistedLanguage(context))
                .addQueryParameter("extra", param == null ? "" : param)
                .build().toString();
        // Registered before the activity starts, so the close broadcast cannot arrive before there
        // is a receiver.
        registerCloseReceiver(context);
        Intent intent = new Intent(activity, SDKBrowserActivity.class);
        intent.putExtra(SDKBrowserActivity.EXTRA_URL, url);
        activity.startActivity(intent);
        // Both codes go through the main handler in this order, so the listener sees the page
        // shown before the red point goes off.
        notifyListener(3);
        // Opening the page reads the messages, so the red point goes off.
        notifyListener(2);
    }

    private void registerCloseReceiver(Context context) {
        if (closeReceiver != null) {
            return;
        }
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The action carries other broadcast types as well; only type 33 ends the page,
                // and a missing type reads as -1.
                if (intent.getIntExtra("type", -1) != TYPE_BROWSER_CLOSED) {
                    return;
                }
                // Unregistering a receiver that is no longer registered throws; that is ignored so
                // the state below is still cleared.
                try {
                    ctx.getApplicationContext().unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                // Cleared so the next page opening registers a new receiver.
                closeReceiver = null;
                notifyListener(4);
            }
        };
        IntentFilter filter = new IntentFilter(Constants.BroadcastConstants.getRequiredAction(context));
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(closeReceiver, filter);
        }
    }

    /** Stored uuid, else the advertising id, else a random one; saved for later pages. */
    private void resolveUuid(Context context) {
        String id = LocaleHelper.getSavedUuid(context);
        // A saved uuid wins, keeping the id the same across runs; only when none is saved are the
        // advertising id and then a random UUID tried, and the result is saved.
        if (TextUtils.isEmpty(id)) {
            // Throwable is caught so that any failure of the advertising-id lookup, not only
            // exceptions, falls through to the random UUID.
            try {
                AdvertisingIdClient.AdvertisingIdInfo info = AdvertisingIdClient.getAdvertisingInfo(context);
                id = info == null ? null : info.getAdvertisingId();
            } catch (Throwable t) {
                LLog.d(TAG, "no advertising id: " + t);
            }
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            LocaleHelper.saveUuid(context, id);
        }
        uuid = id;
    }

    /** GET {base}/unread: data.count > 0 turns the red point on (1), otherwise off (2). */
    private void queryUnread(Context context) {
        // Without a configured URL no query runs and the red point is never reported.
        HttpUrl base = baseUrl(context);
        if (base == null) {
            LLog.e(TAG, "no customer service url configured");
            return;
        }
        HttpUrl url = base.newBuilder().addPathSegment("unread")
                .addQueryParameter("app_id", appId)
                .addQueryParameter("uuid", uuid)
                .addQueryParameter("app_uid", LocaleHelper.getAppUid(context))
                .build();
        // execute blocks on the executor thread; try-with-resources closes the response on every
        // path.
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            ResponseBody body = response.body();
            // An HTTP error or a missing body only logs; the red point is left as it was.
            if (!response.isSuccessful() || body == null) {
                LLog.e(TAG, "unread query failed: " + response.code());
                return;
            }
            JSONObject json = new JSONObject(body.string());
            // The body must carry code 0; a missing code reads -1 and counts as an error.
            if (json.optInt("code", -1) != 0) {
                LLog.e(TAG, "unread query error: " + json);
                return;
            }
            JSONObject data = json.optJSONObject("data");
            // For example data.count 3 sends 1 (on), while count 0, a missing count or a missing
            // data object sends 2 (off).
            notifyListener(data != null && data.optInt("count") > 0 ? 1 : 2);
        } catch (Exception e) {
            LLog.e(TAG, "unread query failed: " + e);
        }
    }

    private HttpUrl baseUrl(Context context) {
        // An absent or empty value gives null, and HttpUrl.parse also returns null for a malformed
        // one, so callers treat both as not configured.
        String key = debug ? "lilith_sdk_psp_debug_url" : "lilith_sdk_psp_url";
        String value = AndroidResConfig.getConfigValue(context, key, String.class, null);
        return TextUtils.isEmpty(value) ? null : HttpUrl.parse(value);
    }

    private void notifyListener(int code) {
        // The listener is read once into a local, so the posted call uses the listener seen now
        // even if the field changes before it runs.
        final CustomerServiceInterface.CustomerServiceListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onReceiveNotification(code));
        }
    }
}
