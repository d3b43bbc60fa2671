package com.fennelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The start (mvn test -Dtest=LaunchTest), and the test that the app comes up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Created, started, resumed and focused, as Android does, with a WebView on the device. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The method returns the controller rather than the activity so that callers can fire more
        // focus changes later.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    @Test
    public void startBringsUpTheBridgeWithWechatAndThePage() throws Exception {
        MainActivity app = launch().get();
        ShadowWebView page = shadowOf(app.getBridge().getWebView());
        // The main looper is paused, so this runs whatever the activity posts within five seconds
        // of fake time before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Loaded: " + page.getLastLoadedUrl() + "\nLast JavaScript: " + page.getLastEvaluatedJavascript());
        assertNotNull(app.getBridge().getPlugin("Wechat"));
        assertEquals("https://localhost", page.getLastLoadedUrl());
        // open throws when the asset is missing, so a missing file fails the test as well.
        assertNotNull(app.getAssets().open("public/index.html"));
    }
}
