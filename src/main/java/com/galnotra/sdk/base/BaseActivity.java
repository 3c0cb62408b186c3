/*
 * A base activity for the SDK that applies a process-wide orientation and an optional locale
 * override, and keeps the window in immersive full-screen. It registers each instance with
 * ActivityRecord between onCreate and onDestroy. When the subclass carries the NotifyLifeCycle
 * annotation, it forwards each lifecycle callback to observers. The static setters must run before
 * an activity is created, because sOverrideLocale is read in attachBaseContext and sOrientation in
 * onCreate. On API 26, a window found to be translucent or floating through reflection has its
 * declared orientation cleared, and its orientation requests are dropped.
 */
package com.galnotra.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galnotra.sdk.base.observer.BaseObserver;
import com.galnotra.sdk.base.observer.Observables;
import com.galnotra.sdk.common.util.LLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;

public abstract class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";
    /**
     * Bits for mFlag. This class only stores them through setFlag and addFlag and returns them
     * from getFlag; it never tests them itself.
     */
    public static final int FLAG_DONT_FINISH_ON_FINISH_ALL = 1;
    public static final int FLAG_BARRIER_ON_FINISH_ALL = 2;
    /**
     * Lifecycle codes passed as the cmd argument of notifyLifeCycle, one for each forwarded
     * callback.
     */
    public static final int ON_CREATE = 0;
    public static final int ON_START = 1;
    public static final int ON_RESUME = 2;
    public static final int ON_PAUSE = 3;
    public static final int ON_STOP = 4;
    public static final int ON_DESTROY = 5;
    public static final int ON_NEW_INTENT = 6;
    public static final int ON_ACTIVITY_RESULT = 7;
    public static final int ON_REQUEST_PERMISSIONS_RESULT = 8;

    /**
     * Shared by every instance. onCreate applies it only to activities created after a change,
     * while isLandScape reads the current value on each call.
     */
    private static int sOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static void setOrientation(int orientation){
        sOrientation = orientation;
        LLog.d(TAG, "orientation set to " + sOrientation);
    }

    public static int getOrientation(){ return sOrientation; }

    /**
     * Read only in attachBaseContext, so it changes the locale of activities attached after it is
     * set; null keeps the system locale.
     */
    protected static Locale sOverrideLocale;
    public static void setOverrideLocale(Locale locale){
        sOverrideLocale = locale;
    }

    /**
     * Defaults to true, so every subclass goes immersive unless it calls setHideSystemUI(false).
     */
    private boolean bHideSystemUI = true;
    /**
     * Read once in onCreate, so it must be set before super.onCreate runs.
     */
    private boolean bSetContentTransparentWithView = false;
    private int mFlag = 0;

    protected void setFlag(int flag){
        mFlag = flag;
    }

    protected void addFlag(int flag){
        mFlag |= flag;
    }

    protected int getFlag(){ return mFlag; }

    //如果Activity增加NotifyLifeCycle注解，会在生命周期回调中触发观察者的通知
    protected void notifyLifeCycle(int cmd, Object... msg){
        // The annotation is looked up on the runtime class at each callback. The call passes 100,
        // the class name and this activity, then the cmd code and the msg values; for example,
        // onActivityResult sends ON_ACTIVITY_RESULT with requestCode, resultCode and data.
        NotifyLifeCycle notifyLifeCycle = this.getClass().getAnnotation(NotifyLifeCycle.class);
        if (notifyLifeCycle != null)
            Observables.getInternal().notifyCmd(100, this.getClass().getName(), this, cmd, msg);
    }

    /**
     * Called to set the base context when first running the activity. You can use this callback to
     * override {@link Context#getResources()}
     * @param newBase
     */
    @Override
    protected  void attachBaseContext(Context newBase){
        // On API 24 and later, the locale goes into a configuration context that wraps newBase.
        // Older releases instead set config.locale and push it into newBase's own Resources with
        // updateConfiguration.
        if (sOverrideLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration config = newBase.getResources().getConfiguration();
            config.setLocale(sOverrideLocale);
            config.setLocales(new LocaleList(sOverrideLocale));
            super.attachBaseContext(newBase.createConfigurationContext(config));
        }
        else{
            if (sOverrideLocale != null) {
                if (newBase == null)
                    return;

                Resources resources = newBase.getResources();
                if (resources == null)
                    return;

                Configuration config = resources.getConfiguration();
                if (config == null)
                    return;
                config.locale = sOverrideLocale;

                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }

            super.attachBaseContext(newBase);
        }
    }

    /**
     * Locks the activity to the orientation it has now; for example, a device held in landscape
     * gets SCREEN_ORIENTATION_LANDSCAPE. Any other configuration value leaves the request
     * unchanged, and exceptions are printed and swallowed.
     */
    private void changeOrientation(Configuration newConfig){
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Runs before super.onCreate, so the cleared orientation in the activity info is already
        // in place when the platform's onCreate runs.
        hookOrientation();
        super.onCreate(savedInstanceState);

        // A fixed orientation in sOrientation is requested as it is. Anything else, such as the
        // default UNSPECIFIED or SENSOR, locks to the current orientation through
        // changeOrientation.
        if ((sOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ||
                (sOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT))
                this.setRequestedOrientation(sOrientation);
        else
            changeOrientation(getResources().getConfiguration());

        // A full-size transparent view becomes the content. Because it goes through the overridden
        // setContentView, it also reapplies hideSystemUI.
        if (this.bSetContentTransparentWithView) {
            View view = new View(this);
            view.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(view, layoutParams);
        }
        // Paired with popActivity in onDestroy.
        ActivityRecord.getInstance().pushActivity(this);
        LLog.d(this.getClass().getSimpleName(), "onCreate...");
        notifyLifeCycle(ON_CREATE, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LLog.d(this.getClass().getSimpleName(), "onStart...");
        notifyLifeCycle(ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LLog.d(this.getClass().getSimpleName(), "onResume...");
        notifyLifeCycle(ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LLog.d(this.getClass().getSimpleName(), "onPause...");
        notifyLifeCycle(ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LLog.d(this.getClass().getSimpleName(), "onStop...");
        notifyLifeCycle(ON_STOP);
    }

    @Override
    protected void onDestroy() {
        // Popped before super.onDestroy and before observers receive ON_DESTROY.
        ActivityRecord.getInstance().popActivity(this);
        super.onDestroy();
        LLog.d(this.getClass().getSimpleName(), "onDestroy...");
        notifyLifeCycle(ON_DESTROY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LLog.d(this.getClass().getSimpleName(), "onNewIntent...");
        notifyLifeCycle(ON_NEW_INTENT, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LLog.d(this.getClass().getSimpleName(), "onActivityResult...");
        notifyLifeCycle(ON_ACTIVITY_RESULT, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LLog.d(this.getClass().getSimpleName(), "onRequestPermissionsResult...");
        notifyLifeCycle(ON_REQUEST_PERMISSIONS_RESULT, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LLog.d(this.getClass().getSimpleName(), "onWindowFocusChanged: " + hasFocus);
        // Reapplied on every focus gain, not only when content is set; hideSystemUI does nothing
        // when bHideSystemUI is false.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Static, so it can be called without an activity instance; it delegates entirely to
     * ActivityRecord.
     */
    public static void finishAll() {
        LLog.d(TAG, "finishAll: ");
        ActivityRecord.getInstance().finishAll();
    }

    /**
     * Observers join the same internal Observables that notifyLifeCycle posts to. Nothing in this
     * class removes them, so pair each add with deleteObserver.
     */
    protected void addObserver(BaseObserver observer) {
        Observables.getInternal().addObserver(observer);
    }

    protected void addObserver(BaseObserver observer, int priority) {
        Observables.getInternal().addObserver(observer, priority);
    }

    protected void deleteObserver(BaseObserver observer) {
        Observables.getInternal().deleteObserver(observer);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    protected boolean isHideSystemUI() {
        return bHideSystemUI;
    }

    protected void setHideSystemUI(boolean bHideSystemUI) {
        this.bHideSystemUI = bHideSystemUI;
    }

    protected boolean isSetContentWithTransparentView() {
        return bSetContentTransparentWithView;
    }

    protected void setContentWithTransparentView(boolean bSetContentTransparentWithView) {
        this.bSetContentTransparentWithView = bSetContentTransparentWithView;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        doAfterSetContentView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        doAfterSetContentView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        doAfterSetContentView();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
        doAfterSetContentView();
    }

    /**
     * Shared by all four content setters, so the immersive flags follow each content change.
     */
    private void doAfterSetContentView() {
        hideSystemUI();
    }

    /**
     * The window and decor view are both null-checked, so a call made before the window exists
     * does nothing.
     */
    protected void hideSystemUI() {
        if (bHideSystemUI) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(getDecorSystemUiVisibility());
                }
            }
        }
    }

    /**
     * Full-screen immersive mode in which bars swiped into view hide again on their own; override
     * this to choose other flags.
     */
    protected int getDecorSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Acts only on API 26 and only for translucent or floating windows; in every other case it
     * does nothing.
     */
    public void hookOrientation(){
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            fixOrientation();
        }
    }

    /**
     * Writes SCREEN_ORIENTATION_UNSPECIFIED into Activity's private mActivityInfo through
     * reflection. If the field is missing or inaccessible, the exception is printed and the
     * declared orientation stays.
     */
    private void fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);

            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            if (activityInfo != null) {
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the platform's internal Window styleable array, resolves it against this activity's
     * theme, and passes it to ActivityInfo's hidden static isTranslucentOrFloating. Any reflection
     * failure leaves the result false, which turns the API 26 handling off. This runs again on
     * every setRequestedOrientation call on that release.
     */
    private boolean isTranslucentOrFloating(){
        boolean isTranslucentOrFloating = false;
        try {
            Class<?> styleableClass =Class.forName("com.android.internal.R$styleable");
            Field windowField = styleableClass.getDeclaredField("Window");
            windowField.setAccessible(true);
            int[] styleableRes = (int[]) windowField.get(null);
            final TypedArray ta = styleableRes != null ? this.obtainStyledAttributes(styleableRes) : null;

            Method m = ActivityInfo.class.getDeclaredMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            // The invoked method's result is converted through its string form; a null return
            // throws and falls into the catch.
            isTranslucentOrFloating = Boolean.parseBoolean(Objects.requireNonNull(m.invoke(null, ta)).toString());
            if (ta != null) {
                ta.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }


    @Override
    public void setRequestedOrientation(int requestedOrientation){
        // On API 26, for a translucent or floating window, the request is logged and dropped,
        // including the ones made from onCreate and changeOrientation. A subclass that overrides
        // isSetRequestedOrientation to return true lets requests through.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating() && !isSetRequestedOrientation()) {
            LLog.w(BaseActivity.TAG, "avoid calling setRequestedOrientation when Oreo." );
            return;
        }
        super.setRequestedOrientation(requestedOrientation);

    }

    /**
     * For SENSOR it reports the current configuration. Otherwise only the landscape values of
     * sOrientation count, so the default UNSPECIFIED gives false even on a landscape screen.
     */
    public boolean isLandScape(){
        if(sOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            return  getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
        else
            return ((sOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                    (sOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE||
                    sOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE ||(sOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)));
    }

    /**
     * Hook for subclasses; returning true lifts the API 26 block in setRequestedOrientation.
     */
    public boolean isSetRequestedOrientation() {
        return false;
    }
}
