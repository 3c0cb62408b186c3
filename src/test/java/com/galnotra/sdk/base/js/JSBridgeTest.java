/*
 * Tests the page bridge and media helpers on Robolectric. openPage starts the full-screen browser
 * on a URL, then takes the WebView inside container_webview and the JavaScript interface
 * registered as parkJSBridge. Bridge calls answer by evaluating JavaScript, so lastReply runs
 * queued main-looper work and reads the last evaluated script. Other tests cover suffix parsing,
 * the content-URI codec, and which custom-scheme requests the WebView client serves. They also
 * cover protocol-page margins by orientation and file-input answers on cancel and on permission
 * denial.
 */
package com.galnotra.sdk.base.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.ProtocolBaseActivity;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.activity.SDKFullScreenBrowserActivity;
import com.galnotra.sdk.base.js.media.Codec;
import com.galnotra.sdk.base.js.media.MediaHelper;
import com.galnotra.sdk.base.js.media.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Page toast/alert through parkJSBridge, and the media and protocol-page rules. */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    /**
     * Set only by openPage; tests that skip it leave these three fields null.
     */
    private SDKFullScreenBrowserActivity page;
    private WebView web;
    private JSBridgeBaseFunction bridge;

    private void openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKFullScreenBrowserActivity.class)
                .putExtra(SDKFullScreenBrowserActivity.EXTRA_URL, "https://localhost/page");
        page = Robolectric.buildActivity(SDKFullScreenBrowserActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the container view.
        web = (WebView) ((ViewGroup) page.findViewById(R.id.container_webview)).getChildAt(0);
        bridge = (JSBridgeBaseFunction) shadowOf(web).getJavascriptInterface("parkJSBridge");
    }

    private String lastReply() {
        // Idling first runs queued work, so a reply produced by the bridge has been evaluated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void toastShownAndBlankContentAnswered400() {
        openPage();
        bridge.showToast("{\"content\":\"Saved!\",\"duration\":3000,\"func\":\"onToast\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom view, so its text is read from lilith_sdk_common_toast_text
        // rather than a plain toast message.
        View view = ShadowToast.getLatestToast().getView();
        assertEquals("Saved!", ((TextView) view.findViewById(R.id.lilith_sdk_common_toast_text)).getText().toString());

        // Content that is only spaces counts as blank and is answered through func with code -400.
        bridge.showToast("{\"content\":\"  \",\"func\":\"onToast\"}");
        assertEquals("onToast({\"code\":-400,\"msg\":\"invalid params\"})", lastReply());
    }

    @Test
    public void toastWithMalformedJsonIsDropped() {
        openPage();
        // Malformed input leaves no func to answer, so the test only checks that the call and the
        // looper run throw nothing.
        bridge.showToast("not json");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertButtonAnswersItsOnClick() {
        openPage();
        bridge.showAlert("{\"title\":\"Quit?\",\"content\":\"Leave the event\",\"func\":\"onAlert\","
                + "\"buttons\":[{\"title\":\"No\",\"onClick\":\"onNo\"},{\"title\":\"Yes\",\"onClick\":\"onYes\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit?", ((TextView) dialog.findViewById(R.id.lilith_sdk_park_dialog_title)).getText().toString());
        // The positive view takes the last button, "Yes", so its onClick name onYes receives code
        // 0, and the dialog closes.
        dialog.findViewById(R.id.lilith_sdk_park_dialog_positive).performClick();
        assertEquals("onYes({\"code\":0,\"msg\":\"success\"})", lastReply());
        assertTrue(!dialog.isShowing());

        // An alert with no buttons is refused, and the -400 reply goes to func.
        bridge.showAlert("{\"content\":\"no buttons\",\"func\":\"onAlert\"}");
        assertEquals("onAlert({\"code\":-400,\"msg\":\"invalid params\"})", lastReply());
    }

    @Test
    public void mediaSuffixAndExtension() throws Exception {
        assertEquals(".png", MediaHelper.getSuffixName("photo.png"));
        // A name without a dot still yields "." rather than an empty string.
        assertEquals(".", MediaHelper.getSuffixName("photo"));
        // With two dots the suffix comes from the last one, "png", while the file name is kept
        // whole.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.a.png");
        new FileOutputStream(file).close();
        MediaInfo info = MediaHelper.getImageInfo(file);
        assertEquals("png", info.getSuffix());
        assertEquals("shot.a.png", info.getFileName());
    }

    @Test
    public void codecEncodesOnlyContentUris() {
        String url = "content://media/external/images/media/12";
        assertEquals("parkjsbridge://media/external/images/media/12", Codec.encodeContentUri(url));
        assertEquals(url, Codec.decodeContentUri(Codec.encodeContentUri(url)));
        assertEquals("https://localhost/a.png", Codec.encodeContentUri("https://localhost/a.png"));
        // Decoding null gives an empty string, not null.
        assertEquals("", Codec.decodeContentUri(null));
    }

    /** A provider whose DATA column is the Uri's path ("/none" gives null), as MediaStore answers. */
    public static class PathProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query returns a single row whatever the projection or selection; _data is the Uri
         * path, or null for "/none".
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{"/none".equals(uri.getPath()) ? null : uri.getPath()});
            return c;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only Uri-returning methods such as
        // getUrl can be called on it; others would fail the cast.
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void bridgeSchemeServesOnlyPickedMedia() throws Exception {
        openPage();
        // Registers PathProvider under the authority jsbridge.test, so content URIs on that
        // authority resolve to file paths.
        Robolectric.setupContentProvider(PathProvider.class, "jsbridge.test");
        // The file lives in the app's private files directory.
        File file = new File(page.getFilesDir(), "private.png");
        new FileOutputStream(file).close();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // This request is made before Codec.encodeContentUri has handled this URI and gets null;
        // the next one uses the encoded form and is served.
        assertNull(client.shouldInterceptRequest(web, request("parkjsbridge://jsbridge.test" + file.getAbsolutePath())));
        String picked = Codec.encodeContentUri("content://jsbridge.test" + file.getAbsolutePath());
        assertNotNull(client.shouldInterceptRequest(web, request(picked)));
    }

    @Test
    public void pickedMediaWithoutDataHasNoPath() {
        Robolectric.setupContentProvider(PathProvider.class, "jsbridge.test");
        String[] path = {null};
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        Codec.decodeUrl2Path(RuntimeEnvironment.getApplication(), Codec.encodeContentUri("content://jsbridge.test/none"),
                p -> { path[0] = p; return kotlin.Unit.INSTANCE; });
        // A row whose _data is null yields "" rather than null.
        assertEquals("", path[0]);
    }

    public static class ProtocolPage extends ProtocolBaseActivity {
        /**
         * Exposes the protected setContentViewMargin to the test.
         */
        void margin(View v, int top, int bottom) {
            setContentViewMargin(v, top, bottom);
        }
    }

    @Test
    public void protocolMarginsFollowOrientation() {
        ProtocolPage page = Robolectric.buildActivity(ProtocolPage.class).setup().get();
        page.setContentView(R.layout.lilith_sdk_protocol_base);
        View safe = page.findViewById(R.id.ll_common_web_safe);
        try {
            // Orientation is static on BaseActivity, so the finally block resets it to -1 to keep
            // other tests unaffected.
            BaseActivity.setOrientation(0); // landscape: notch on the left
            // In landscape the top argument 80 becomes the left margin, while right and top stay 0
            // even with a bottom argument of -5.
            page.margin(safe, 80, -5);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) safe.getLayoutParams();
            assertEquals(80, lp.leftMargin);
            assertEquals(0, lp.rightMargin);
            assertEquals(0, lp.topMargin);
            BaseActivity.setOrientation(1); // portrait: notch on top
            // In portrait the same 80 becomes the top margin and the left margin returns to 0.
            page.margin(safe, 80, 0);
            lp = (FrameLayout.LayoutParams) safe.getLayoutParams();
            assertEquals(0, lp.leftMargin);
            assertEquals(80, lp.topMargin);
        } finally {
            BaseActivity.setOrientation(-1);
        }
    }

    /** <input type=file> through the chrome client: cancel answers null, a denial answers []. */
    @Test
    public void fileInputAnsweredOnCancelAndDenial() {
        openPage();
        java.util.List<android.net.Uri[]> answers = new java.util.ArrayList<>();
        android.webkit.WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String[] perms = com.galnotra.sdk.base.js.media.MediaPermissionHelper.getMediaPermissions();

        // Returning true means the page has taken the callback and must answer it exactly once.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        int[] denied = new int[perms.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        // Answering the media permission request with every permission denied delivers an empty
        // array, not null.
        page.onRequestPermissionsResult(20000, perms, denied);
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).length);

        // With the permissions granted, the chooser starts a picker activity instead; cancelling
        // it delivers null as the second answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        chrome.onShowFileChooser(web, answers::add, null);
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertEquals(null, answers.get(1));
    }
}
