/*
 * Screen with read, agree and decline buttons; read opens the agreement URL in the web view set up
 * by ProtocolBaseActivity. answer is the single exit: it records the choice once, notifies, and
 * then finishes. Back first hides an open web view, and a finishing destroy with no answer counts
 * as a decline.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galnotra.sdk.R;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore;

/**
 * Agreement confirm screen: the agreement page opens in the SDKBrowser overlay, agree or decline
 * answers. The answer is stored in UserAgreementStateStore, sent to the public observers
 * (userDoInProtocolView) and to the listener given to start. Leaving without an answer declines.
 */
public class UserAgreementActivity extends ProtocolBaseActivity {

    public interface ResultListener {
        void onResult(boolean accepted);
    }

    /**
     * Static so it survives the hop into the new activity; a second start before an answer
     * replaces the first listener, which then hears nothing.
     */
    private static ResultListener sPendingListener;
    /**
     * Guards answer, so the store, observers and listener run once even though the buttons, back
     * and onDestroy can each call it.
     */
    private boolean mAnswered;

    /** Opens the screen; with no activity the answer is a decline at once. */
    public static void start(Activity activity, ResultListener listener) {
        if (activity == null) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        sPendingListener = listener;
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_protocol_base);
        getLayoutInflater().inflate(R.layout.lilith_sdk_user_agreement,
                (ViewGroup) findViewById(R.id.rl_privacy_view), true);
        initWebView(this, BaseActivity.getOrientation());
        findViewById(R.id.btn_agreement_read).setOnClickListener(v -> showWebView(
                SDKConfig.INSTANCE.getConfigParams().getAgreementUrl(), getString(R.string.lilith_sdk_agreement_title)));
        findViewById(R.id.btn_agreement_agree).setOnClickListener(v -> answer(true));
        findViewById(R.id.btn_agreement_decline).setOnClickListener(v -> answer(false));
    }

    @Override
    public void onBackPressed() {
        // Back with the web view open only hides it; otherwise it declines.
        if (llWebView != null && llWebView.getVisibility() == View.VISIBLE) {
            llWebView.setVisibility(View.GONE);
            return;
        }
        answer(false);
    }

    private void answer(boolean accepted) {
        if (!mAnswered) {
            mAnswered = true;
            // The state is stored only when an agreement id is configured; observers are notified
            // either way.
            String id = SDKConfig.INSTANCE.getConfigParams().getAgreementId();
            if (id != null) {
                UserAgreementStateStore.INSTANCE.setUserAccepted(id,
                        SDKConfig.INSTANCE.getConfigParams().getAgreementVersion(), accepted);
            }
            Observables.getPublic().notifyCmd(SDKObserver.CMD_PROTOCOL_VIEW, accepted);
            ResultListener listener = sPendingListener;
            // Cleared before the call, so a start made from inside the listener keeps its own new
            // listener.
            sPendingListener = null;
            if (listener != null) {
                listener.onResult(accepted);
            }
        }
        // Skipped when already finishing, as when called from onDestroy.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A destroy for a configuration change is not finishing, so it gives no answer.
        if (!mAnswered && isFinishing()) {
            answer(false);
        }
        super.onDestroy();
    }
}
