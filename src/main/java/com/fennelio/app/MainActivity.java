/*
 * Hosts the Capacitor web app in an immersive full-screen window that extends into the display
 * cutout, and reports the cutout sizes and the APK version name to the page's JavaScript. onCreate
 * registers the plugin, sets the cutout mode around super.onCreate, paints the window and WebView
 * dark, hides the system bars and installs an insets listener. The listener stores cutout sizes in
 * the volatile fields, which pushCut turns into a script. pushCut also runs on timers after
 * startup and whenever the window regains focus, so a page that loads late still receives the
 * values.
 */
package com.fennelio.app;

import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Cutout insets in CSS pixels (device pixels divided by density), zero until the first insets
     * pass; written by the insets listener and read each time pushCut builds its script.
     */
    private volatile float cutL, cutR, cutT, cutB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge created there already knows the plugin.
        registerPlugin(WechatPlugin.class);
        fullCutout(); // 全屏 + 让内容铺进刘海/挖孔区域
        super.onCreate(savedInstanceState);
        // Repeated once the bridge is set up; fullCutout only writes window attributes when the
        // mode differs, so an unchanged mode costs nothing.
        fullCutout();
        // 保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 窗口底色改成前端的深色背景，避免白闪
        int dark = 0xFF090316;
        getWindow().getDecorView().setBackgroundColor(dark);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(dark));
        // webview 背底也配成同色
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(dark);
            // 进来后反复推几次 cutout + 版本号，确保不漏
            getBridge().getWebView().postDelayed(this::pushCut, 1500);
            // The pushes at 1.5 s and 5 s resend the current values in case the page had not yet
            // attached its kumaocut listener at an earlier push.
            getBridge().getWebView().postDelayed(this::pushCut, 5000);
        }
        hideBars();

        // Only the bottom gets padding, equal to the keyboard height, so content otherwise runs
        // under bars and cutout; returning the insets unconsumed lets child views see them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, in) -> {
            // 只留底部软键盘防遮挡
            v.setPadding(0, 0, 0, in.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            // 把刘海/摄像头偏移（像素→CSS px）告诉 JS，让 UI 避让挖孔区
            Insets ci = in.getInsets(WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            // Example: density 2.75 with a 110 px top cutout gives cutT = 40.0.
            cutL = ci.left / d; cutR = ci.right / d; cutT = ci.top / d; cutB = ci.bottom / d;
            pushCut();
            return in;
        });
    }

    // 重新获得焦点时重新设置全屏 + 收起系统栏 + 重传 cutout
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or another app, can bring the bars back, so
        // both are reapplied and the values resent.
        if (hasFocus) { fullCutout(); hideBars(); pushCut(); }
    }

    // 全屏跨过刘海：Android 9/10 用 SHORT_EDGES，Android 11 起用 ALWAYS
    private void fullCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            int mode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                mode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            // Writing only on change avoids redundant setAttributes calls from the repeated calls
            // in onCreate and onWindowFocusChanged.
            if (lp.layoutInDisplayCutoutMode != mode) { lp.layoutInDisplayCutoutMode = mode; getWindow().setAttributes(lp); }
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    // 读 apk 的 versionName
    private String apkVersion() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "?"; } }

    private void pushCut() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Sets two globals and fires 'kumaocut'. The version falls back to "?" if the package
        // lookup throws, and floats print like {l:0.0,r:0.0,t:40.0,b:0.0}.
        final String js = "window.__kumaoApk='" + apkVersion() + "';"
            + "window.__kumaoCut={l:" + cutL + ",r:" + cutR + ",t:" + cutT + ",b:" + cutB + "};"
            + "window.dispatchEvent(new Event('kumaocut'))";
        // Posted so evaluateJavascript runs from the WebView's message queue, whichever thread
        // called pushCut.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    // 沉浸式：隐藏状态栏+底部导航条；从边缘滑出可临时唤出
    private void hideBars() {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        // An edge swipe shows the bars only temporarily, and the system hides them again.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
