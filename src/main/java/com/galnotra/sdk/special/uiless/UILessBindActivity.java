/*
 * Builds its bind form in code, without a layout resource, and sends the verification code and the
 * bind request through the account service from AccountServiceFactory. The phone flag is fixed in
 * onCreate and picks the hints, the input types, the code sender, the bind parameters and the
 * login type reported on exit. Service results may arrive off the UI thread, so both callbacks
 * switch back with runOnUiThread. The bound flag links bind and onDestroy.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.account.AccountService;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.account.domestic.params.PhoneParams;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.core.async.ResultCallback;

import kotlin.Unit;

/**
 * Bind screen for the current account: account field (email or phone), code field, "send code"
 * and "bind" buttons. A successful bind is told to the game by the bind handler (onBindFinish);
 * leaving the screen without binding tells the game the bind failed.
 */
public class UILessBindActivity extends Activity {

    /** "phone" or "email"; without it the region's Lilith account (email abroad, phone at home). */
    public static final String EXTRA_BIND_TYPE = "bind_type";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";

    private boolean phone;
    /**
     * Set only when bind succeeds, so onDestroy does not report that bind as a failure.
     */
    private boolean bound;
    private EditText etAccount;
    private EditText etCode;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_BIND_TYPE);
        // With no extra, the region default applies; any value other than exactly "phone", e.g.
        // "Phone", selects email.
        phone = type == null ? !SDKConfig.INSTANCE.isForeign() : TYPE_PHONE.equals(type);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        etAccount = new EditText(this);
        // The views have no ids; each carries a string tag instead.
        etAccount.setTag("account");
        etAccount.setHint(phone ? R.string.lilith_sdk_bind_phone_hint : R.string.lilith_sdk_bind_email_hint);
        etAccount.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etCode = new EditText(this);
        etCode.setTag("code");
        etCode.setHint(R.string.lilith_sdk_bind_code_hint);
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button btnSend = new Button(this);
        btnSend.setTag("send");
        btnSend.setText(R.string.lilith_sdk_bind_send_code);
        btnSend.setOnClickListener(v -> sendCode());
        Button btnBind = new Button(this);
        btnBind.setTag("bind");
        btnBind.setText(R.string.lilith_sdk_bind);
        btnBind.setOnClickListener(v -> bind());
        tvMessage = new TextView(this);
        root.addView(etAccount);
        root.addView(etCode);
        root.addView(btnSend);
        root.addView(btnBind);
        root.addView(tvMessage);
        setContentView(root);
    }

    private String account() {
        return etAccount.getText().toString().trim();
    }

    private void sendCode() {
        String account = account();
        if (TextUtils.isEmpty(account)) {
            tvMessage.setText(phone ? R.string.lilith_sdk_bind_enter_phone : R.string.lilith_sdk_bind_enter_email);
            return;
        }
        AccountService service = AccountServiceFactory.getInstance();
        // Any result that is not Success is cast to Error, the only other CallResult subclass, and
        // its code is shown in the failure text.
        ResultCallback<Unit, Unit> callback = result -> runOnUiThread(() -> tvMessage.setText(
                result instanceof CallResult.Success ? getString(R.string.lilith_sdk_bind_code_sent)
                        : getString(R.string.lilith_sdk_bind_send_failed, ((CallResult.Error<?>) result).getCode())));
        if (phone) {
            service.sendPhoneCode(account, callback);
        } else {
            service.sendEmailCode(account, callback);
        }
    }

    private void bind() {
        String account = account();
        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code)) {
            tvMessage.setText(R.string.lilith_sdk_bind_enter_account_and_code);
            return;
        }
        // An empty account or code never reaches the service; phone mode sends PhoneParams and
        // email mode sends EmailLoginParams built from the same account and code.
        AccountServiceFactory.getInstance().bind(this,
                phone ? new PhoneParams(account, code) : new EmailLoginParams(account, code, null),
                result -> runOnUiThread(() -> {
                    if (result instanceof CallResult.Success) {
                        // Must be set before finish so that the onDestroy check sees the bind as
                        // done.
                        bound = true;
                        finish();
                    } else {
                        tvMessage.setText(getString(R.string.lilith_sdk_bind_failed, ((CallResult.Error<?>) result).getCode()));
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, e.g. on rotation, so a
        // configuration change does not report a failed bind.
        if (!bound && isFinishing()) {
            User user = UserManager.getInstance().getCurrentUser();
            // The failure is reported even with no logged-in user, as uid 0 and an empty token;
            // the login type follows the phone flag.
            Observables.getPublic().notifyCmd(SDKObserver.CMD_BIND_FINISH, false,
                    user != null ? user.getAppUid() : 0L, user != null ? user.getAppToken() : "",
                    phone ? LoginType.TYPE_MOBILE_LOGIN : LoginType.TYPE_LILITH_LOGIN);
        }
    }
}
