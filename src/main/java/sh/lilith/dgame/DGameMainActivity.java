/*
 * Selects LilithPlatform and runs the media or storage permission flow for the game.
 * ShouldRequestPermissions tells whether anything is missing. The confirm dialog explains the
 * need, and on agreement RequestPermissions asks only for the missing permissions under request
 * code 124. onRequestPermissionsResult merges the answer with what was already granted and reports
 * the string "true" or "false" to Lua under RequestPermissionsResult. Which permissions are wanted
 * depends on the Android API level.
 */
package sh.lilith.dgame;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.platform.LilithPlatform;
import org.cocos2dx.sdk.DTConfigure;
import org.cocos2dx.sdk.DTPlatform;
import org.cocos2dx.sdk.DTTools;

public class DGameMainActivity extends DGameShare {

    @Override
    protected DTPlatform newPlatform() {
        return new LilithPlatform();
    }

    /**
     * Only results with this code are handled here. Other codes go through DGame to the platform.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    //权限请求回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {

            // Every wanted permission is seeded as granted, because the request names only the
            // missing ones. Without the seed, perms.get would return null for a permission granted
            // earlier, and the == comparison would unbox it and throw.
            Map<String, Integer> perms = new HashMap<>();
            for (String permission : GetRequestPermissions()) {
                perms.put(permission, PackageManager.PERMISSION_GRANTED);
            }

            // If images were granted earlier and video is asked for and denied, the map becomes
            // IMAGES=0 and VIDEO=-1, and false is reported. Empty arrays leave only seeded
            // entries, which gives true.
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            boolean allPermWasGranted = true;
            for (String permission : GetRequestPermissions()) {
                allPermWasGranted = (perms.get(permission) == PackageManager.PERMISSION_GRANTED) && allPermWasGranted;
            }

            DTTools dtTools = DTConfigure.getInstance().getTools();
            if (allPermWasGranted) {
                dtTools.doSetDataToLua("RequestPermissionsResult", "true");
                Log.d("DGameMainActivity", "onRequestPermissionsResult true");
            } else {
                // Only the denial path shows this toast.
                Toast.makeText(this, "部分权限被禁止，可能影响部分游戏功能", Toast.LENGTH_SHORT).show();
                dtTools.doSetDataToLua("RequestPermissionsResult", "false");
                Log.d("DGameMainActivity", "onRequestPermissionsResult false");
            }
        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    /**
     * TIRAMISU is API 33, where the two media permissions replace the storage pair. A new list is
     * built on every call.
     */
    private List<String> GetRequestPermissions() {
        List<String> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.add(Manifest.permission.READ_MEDIA_IMAGES);
            result.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return result;
    }

    public boolean ShouldRequestPermission(String perName) {
        // Returns true when the permission is not granted. It depends on the static gameContext
        // that DGame.onCreate sets.
        return PermissionChecker.checkSelfPermission(gameContext, perName) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean ShouldRequestPermissions() {
        // Below API 23 (M) there is no runtime request, so nothing is ever reported as missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String permission : GetRequestPermissions()) {
            if (ShouldRequestPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    public void RequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : GetRequestPermissions()) {
            if (ShouldRequestPermission(permission)) {
                listPermissionsNeeded.add(permission);
            }
        }
        // When nothing is missing, the system call is skipped, so onRequestPermissionsResult does
        // not fire and Lua receives no result from this path.
        if (listPermissionsNeeded.size() > 0) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }


    public interface Callback {
        void onClick(boolean agree);
    }

    /**
     * Holds the most recently shown dialog, and each call replaces it.
     */
    private AlertDialog mDialog;

    public void ShowRequestPermissionsConfirmDialog(String desc) {
        ShowRequestPermissionsConfirmDialog(desc, null);
    }

    /**
     * callback may be null. On confirm, the callback receives true right after the request is
     * launched, before the user answers it. On cancel, "false" goes to Lua before the callback
     * receives false.
     */
    public void ShowRequestPermissionsConfirmDialog(String desc, Callback callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("授权提示");
        dialog.setMessage(desc);

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                RequestPermissions();
                if (callback != null) {
                    callback.onClick(true);
                }
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                Toast.makeText(DGameMainActivity.this, "部分权限未获取，可能影响部分游戏功能", Toast.LENGTH_SHORT).show();
                DTConfigure.getInstance().getTools().doSetDataToLua("RequestPermissionsResult", "false");
                Log.d("DGameMainActivity", "ShowRequestPermissionsConfirmDialog NegativeButton");

                if (callback != null) {
                    callback.onClick(false);
                }
            }
        });
        mDialog = dialog.create();
        // This blocks only taps outside the dialog. The back key can still cancel it, and then
        // neither button handler runs, so Lua gets nothing.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }
}
