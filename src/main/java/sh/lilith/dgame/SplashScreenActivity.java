/*
 * Shows a splash layout with the action bar hidden, lets content extend into the display cutout,
 * and passes the cutout size to DTPlatform when the notch query answers. After two seconds it
 * starts DGameMainActivity, finishes itself and suppresses the transition animation.
 */
package sh.lilith.dgame;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import org.cocos2dx.sdk.DTPlatform;

public class SplashScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        NotchScreenManager manager = NotchScreenManager.getInstance();
        //将app内容扩展到挖孔区域
        manager.setDisplayInNotch(this);
        manager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("DGame", "Is this screen notch? " + notchScreenInfo.hasNotch);

                // For each cutout rectangle touching the left edge, its right coordinate is taken
                // as the height, so Rect(0, 0, 80, 300) gives 80. When several rectangles match,
                // the last one wins.
                if (notchScreenInfo.hasNotch && notchScreenInfo.notchRects.size() > 0) {
                    for (int j = 0; j < notchScreenInfo.notchRects.size(); j++) {
                        Rect r = notchScreenInfo.notchRects.get(j);
                        if (r.left == 0) {
                            int nHeight = r.right;
                            Log.i("DGame", "notchHeight: " + nHeight);
                            DTPlatform.setNotchHeight(nHeight);
                        }
                    }
                }
            }
        });

        //取消启动界面
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashScreenActivity.this, DGameMainActivity.class);
            startActivity(intent);
            finish();
            // Called after finish, this sets both transition animations to none.
            overridePendingTransition(0, 0);
        }, 2000);
    }
}
