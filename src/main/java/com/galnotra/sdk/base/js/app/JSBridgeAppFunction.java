/*
 * Binds app-level bridge work to one page view. attach stores a weak reference to the view, its
 * context and a new single-thread executor, and detach clears all three and stops the executor.
 * onMediaChosen and saveMedia each take a snapshot of the context, queue their work on that
 * executor, and reply through JSMessenger only if the view is still attached when the work ends. A
 * reply computed after detach, or after the view has been collected, is therefore dropped. Calls
 * made before attach or after detach return at once and send no reply.
 */
package com.galnotra.sdk.base.js.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galnotra.sdk.base.js.JSMessenger;
import com.galnotra.sdk.base.js.media.Codec;
import com.galnotra.sdk.base.js.media.MediaHelper;
import com.galnotra.sdk.base.js.media.MediaInfo;
import com.galnotra.sdk.base.js.media.MediaType;
import com.galnotra.sdk.base.web.BrowserView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-level work for the page bound by attach: the long-running media calls run on its own worker
 * and reply through JSMessenger. After detach no further reply reaches the page.
 */
public class JSBridgeAppFunction {

    /**
     * Weak, so holding this object does not keep the view alive; isAttached treats a collected
     * view the same as a detach.
     */
    private WeakReference<BrowserView> webViewRef;
    private Context context;
    private ExecutorService worker;

    public void attach(BrowserView view) {
        if (view == null) {
            return;
        }
        webViewRef = new WeakReference<>(view);
        context = view.getContext();
        // Each attach gets a new executor, because the shutdownNow in detach leaves the old one
        // unable to take tasks.
        worker = Executors.newSingleThreadExecutor();
    }

    public void detach() {
        webViewRef = null;
        context = null;
        if (worker != null) {
            // shutdownNow interrupts the running task and drops queued ones; after this,
            // runOnWorker finds no worker and queues nothing.
            worker.shutdownNow();
            worker = null;
        }
    }

    private boolean isAttached() {
        return webViewRef != null && webViewRef.get() != null;
    }

    private void runOnWorker(Runnable task) {
        // Reads the field once, so the check and the execute use the same executor even if detach
        // runs on another thread in between.
        ExecutorService w = worker;
        if (w != null && !w.isShutdown()) {
            w.execute(task);
        }
    }

    /**
     * Replies {list:[{url,width,height,suffix,name,orientation}]}: each picked content Uri as a
     * parkjsbridge:// URL the page can load, with its size and name.
     */
    public void onMediaChosen(Uri[] uris, String func) {
        // The context is captured before queuing, so the task can still read image info if detach
        // clears the field mid-run.
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        runOnWorker(() -> {
            try {
                JSONArray list = new JSONArray();
                // Each Uri becomes one list item; when MediaHelper returns no info, the item
                // carries only its url.
                for (Uri uri : uris) {
                    JSONObject item = new JSONObject();
                    item.put("url", Codec.encodeContentUri(uri.toString()));
                    MediaInfo info = MediaHelper.getImageInfo(ctx, uri);
                    if (info != null) {
                        item.put("width", info.getWidth());
                        item.put("height", info.getHeight());
                        item.put("suffix", info.getSuffix());
                        item.put("name", info.getFileName());
                        item.put("orientation", info.getOrientation());
                    }
                    list.put(item);
                }
                // Checked after the whole list is built, so a detach during the loop suppresses
                // the reply.
                if (isAttached()) {
                    JSMessenger.INSTANCE.sendSuccessMsgToJS(func, new JSONObject().put("list", list));
                }
            } catch (JSONException e) {
                if (isAttached()) {
                    JSMessenger.INSTANCE.sendFailMsgToJS(func, -1);
                }
            }
        });
    }

    /**
     * Saves a parkjsbridge:// or http(s) media URL into the gallery; remote files are downloaded
     * first.
     */
    public void saveMedia(String url, MediaType mediaType, String func) {
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        // Uses two worker hops: decodeUrl2Path turns the url into a local path, and its callback
        // queues the gallery insert back onto the worker, whatever thread delivered the path.
        runOnWorker(() -> Codec.decodeUrl2Path(ctx, url, path -> {
            runOnWorker(() -> {
                // A null or empty path counts as failure without calling MediaHelper.
                boolean saved = !TextUtils.isEmpty(path) && MediaHelper.insertMedia(ctx, new File(path), mediaType);
                if (!isAttached()) {
                    return;
                }
                if (saved) {
                    JSMessenger.INSTANCE.sendSuccessSimpleMsgToJS(func);
                } else {
                    JSMessenger.INSTANCE.sendFailMsgToJS(func, -1);
                }
            });
            // The lambda implements a Kotlin function type that returns Unit, so Java must return
            // Unit.INSTANCE explicitly.
            return kotlin.Unit.INSTANCE;
        }));
    }
}
