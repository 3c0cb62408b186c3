/*
 * Full-screen camera preview that asks for the camera permission, feeds each preview frame to a
 * zxing QR decoder and, on the first hit, stops the camera and asks the user to confirm.
 * Confirming sends the code with the uid, token and login type from the launching intent, then
 * shows a toast and closes. The camera opens from surfaceCreated when the permission is already
 * held, or from the permission result once granted.
 */
package com.galnotra.sdk.base.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.galnotra.sdk.R;
import com.galnotra.sdk.account.base.handler.AccountRequestHandler;
import com.galnotra.sdk.base.handler.BaseProtoHandler;
import com.galnotra.sdk.base.handler.HandlerFactory;
import com.galnotra.sdk.common.util.LLog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan-to-login: scans the login QR code shown elsewhere (camera preview decoded with zxing),
 * asks "log in as <nick_name>?" and confirms the scan to the server (protocol 10) with the
 * account's uid and token.
 */
public class LilithScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "LilithScanActivity";
    private static final int REQUEST_CAMERA = 1001;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private SurfaceView preview;
    private Camera camera;
    /**
     * Set on the first decoded frame so that frames already queued after it don't show a second
     * dialog or send a second time.
     */
    private boolean decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        // Without the grant the preview stays empty until onRequestPermissionsResult opens the
        // camera or closes the screen.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; a denied or cancelled request (empty grantResults) shows
        // a toast and closes the screen.
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(preview.getHolder());
        } else {
            Toast.makeText(this, R.string.lilith_sdk_scan_camera_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // Both the permission result and surfaceCreated can reach here, so a second call while a
        // camera is open does nothing.
        if (camera != null) return;
        try {
            // Camera.open() returns the first back-facing camera and null when the device has
            // none; in that case the screen closes.
            camera = Camera.open();
            if (camera == null) {
                finish();
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LLog.re(TAG, "open camera failed: " + e);
            releaseCamera();
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches onPreviewFrame for
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoded || data == null || cam == null) return;
        // The frame is decoded at the camera's current preview size; frames come in NV21, the
        // default preview format.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            decoded = true;
            releaseCamera();
            onCodeScanned(text);
        }
    }

    /** The QR text in an NV21 frame, or null when the frame holds none. */
    private static String decode(byte[] nv21, int width, int height) {
        try {
            // The whole frame is used as the luminance source, with no crop and no mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // A frame without a readable code is not an error: null just waits for the next frame.
            return null;
        }
    }

    /** Asks the user to confirm the login with the scanned code. */
    private void onCodeScanned(final String qrCode) {
        String nickName = getIntent().getStringExtra("nick_name");
        // The dialog can't be dismissed by back or outside taps, so it ends only through OK, which
        // confirms, or Cancel, which closes the screen.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.lilith_sdk_scan_login_as, nickName))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> confirm(qrCode))
                .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
                .show();
    }

    private void confirm(String qrCode) {
        Map<String, String> params = new HashMap<>();
        params.put("qr_code", qrCode);
        // Missing extras fall back to 0 for the uid and for the login type.
        params.put("app_uid", String.valueOf(getIntent().getLongExtra("app_uid", 0L)));
        params.put("app_token", String.valueOf(getIntent().getStringExtra("app_token")));
        params.put("type", String.valueOf(getIntent().getIntExtra("login_type", 0)));
        HandlerFactory.get(AccountRequestHandler.class).send(BaseProtoHandler.PROTO_SCAN_CONFIRM, params,
                (success, errCode, data) -> uiHandler.post(() -> {
                    Toast.makeText(this, success ? getString(R.string.lilith_sdk_scan_login_confirmed)
                                    : getString(R.string.lilith_sdk_scan_login_failed, errCode),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }));
    }

    @Override
    protected void onDestroy() {
        // releaseCamera does nothing when the camera is already gone, so this also covers the case
        // where the surface was destroyed first.
        releaseCamera();
        super.onDestroy();
    }
}
