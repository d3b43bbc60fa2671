/*
 * Checks how MainActivity sets up its window and what it tells the page. The first test reads the
 * immersive state as one string from immersion(), undoes it by hand and shows that it comes back
 * only when focus returns. The second test feeds in made-up insets and checks both the content
 * padding and the script pushed to the WebView. Both tests use mark() to see whether a new script
 * has reached the page since the last look.
 */
package com.fennelio.app;

import static android.view.WindowInsets.Type.navigationBars;
import static android.view.WindowInsets.Type.statusBars;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only the top cutout changes between expectations; the other three edges are 0.0 in every
     * case tested.
     */
    private static final String PUSH = "window.__kumaoApk='1.0.0';window.__kumaoCut={l:0.0,r:0.0,t:%s,b:0.0};"
        + "window.dispatchEvent(new Event('kumaocut'))";

    @Test
    public void screenIsImmersiveAndDarkAndSetAgainWhenFocusReturns() {
        ActivityController<MainActivity> app = LaunchTest.launch();
        Window window = app.get().getWindow();
        assertEquals(0xFF090316, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(0xFF090316, shadowOf(app.get().getBridge().getWebView()).getBackgroundColor());
        // 128 is FLAG_KEEP_SCREEN_ON and 3 is the ALWAYS cutout mode. 0 means neither the status
        // bar nor the navigation bar is requested visible, and 2 is show-transient-bars-by-swipe.
        assertEquals("128 3 false 0 2", immersion(window));

        window.getInsetsController().show(statusBars() | navigationBars());
        window.getAttributes().layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        app.windowFocusChanged(false);
        // Losing focus restores nothing, so the hand-made state shows here: both bars visible (1 |
        // 2 = 3) and the default cutout mode, 0.
        assertEquals("128 0 false 3 2", immersion(window));
        mark(app.get());
        app.windowFocusChanged(true);
        assertEquals("128 3 false 0 2", immersion(window));
        // Regaining focus also pushes the cutout to the page again, besides reapplying immersion.
        assertEquals(String.format(PUSH, "0.0"), mark(app.get()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void pushesCarryTheCutoutInCssPxAndTheKeyboardPadsTheContent() {
        MainActivity app = LaunchTest.launch().get();
        mark(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // No insets changed, yet a push arrived during these 1.5 s, so the activity sends it again
        // after a delay.
        assertEquals(String.format(PUSH, "0.0"), mark(app));

        View content = app.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 800))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).build().toWindowInsets());
        // Only the IME's 600 px pads the content; the 72/800 px system bars and the cutout add no
        // padding.
        assertEquals("0 0 0 600", content.getPaddingLeft() + " " + content.getPaddingTop() + " "
            + content.getPaddingRight() + " " + content.getPaddingBottom());
        assertEquals(String.format(PUSH, "32.0"), mark(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // The delayed push still carries 32.0, so it reuses the last cutout seen rather than
        // resetting it.
        assertEquals(String.format(PUSH, "32.0"), mark(app));
    }

    /** Keep-screen-on flag, cutout mode, decor fits, visible bars, bars behaviour. */
    private static String immersion(Window w) {
        return (w.getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON) + " " + w.getAttributes().layoutInDisplayCutoutMode
            + " " + w.decorFitsSystemWindows() + " " + (w.getInsetsController().getRequestedVisibleTypes() & (statusBars() | navigationBars()))
            + " " + w.getInsetsController().getSystemBarsBehavior();
    }

    /** The last script the page got; then marks the page, so that the next one shows. */
    private static String mark(MainActivity app) {
        shadowOf(Looper.getMainLooper()).idle();
        String last = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The shadow only records this string. If nothing new is evaluated before the next call,
        // that call returns "mark" and the assertion fails.
        app.getBridge().getWebView().evaluateJavascript("mark", null);
        return last;
    }
}
