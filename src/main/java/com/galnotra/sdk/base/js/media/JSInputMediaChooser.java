/*
 * Serves a WebView file input through an activity result. showFileChooser first settles any
 * earlier callback with null, stores the new one and starts a picker under a fixed request code.
 * The host activity must forward its onActivityResult, which turns the result into Uris and
 * answers. answer clears the stored callback before invoking it, so a callback receives at most
 * one value even if a result arrives twice.
 */
package com.galnotra.sdk.base.js.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.galnotra.sdk.common.util.LLog;

/**
 * Serves a page's {@code <input type=file>}: starts a picker built from the chooser params and
 * answers the page's callback exactly once, with the picked Uris or null on cancel.
 */
public class JSInputMediaChooser {

    private static final String TAG = "JSInputMediaChooser";
    /**
     * The host must route results with this code here; onActivityResult ignores every other code.
     */
    private static final int REQUEST_CODE = 20010;

    private ValueCallback<Uri[]> callback;

    public void showFileChooser(Activity activity, ValueCallback<Uri[]> filePathCallback,
                                WebChromeClient.FileChooserParams params) {
        // A callback left unanswered would block later file inputs.
        answer(null);
        callback = filePathCallback;
        Intent intent;
        if (params != null) {
            // The WebView's params set the accept types; multiple selection is added explicitly
            // when the input allows it.
            intent = params.createIntent();
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        } else {
            // Without params, any openable file of any type can be picked.
            intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            LLog.e(TAG, "no picker: " + e);
            // If starting the picker throws, the page is answered null, as for a cancel, so its
            // input is not left waiting.
            answer(null);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A duplicate or late result, arriving after the callback was answered, is ignored.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        answer(resultCode == Activity.RESULT_OK ? urisOf(data) : null);
    }

    public static Uri[] urisOf(Intent data) {
        if (data == null) {
            return null;
        }
        // A multi-select result comes as ClipData and a single pick through getData. For example,
        // three picked images give a three-element array, while a result with neither gives null,
        // which the page sees as a cancel.
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }

    private void answer(Uri[] result) {
        // Cleared before the call, so a showFileChooser made from inside the callback cannot be
        // answered with this value.
        ValueCallback<Uri[]> cb = callback;
        callback = null;
        if (cb != null) {
            cb.onReceiveValue(result);
        }
    }
}
