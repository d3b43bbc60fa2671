/*
 * Drives the Wechat plugin the way the page does, by posting bridge messages to the WebView's
 * androidBridge interface, with the WeChatApp stub acting as the WeChat app. call() posts a
 * message under the next callbackId and returns answer(). answer() drains the loopers and cuts the
 * callback script the WebView last evaluated down to "id success,payload". The tests cover the
 * installed check, an auth that outlasts unrelated WeChat traffic, and the message each failure
 * rejects with.
 */
package com.fennelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.fennelio.app.wxapi.WXEntryActivity;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {
    private static final String APP_ID = "{\"appId\":\"wx1\"}";
    private ShadowWebView page;
    /**
     * Holds the callbackId of the latest call; call() pre-increments it. Arguments are evaluated
     * left to right, so an id + 1 written before call() in the same assertion names that call.
     */
    private int id;

    @Before
    public void launch() {
        // The static api would otherwise carry over from an earlier test, so it is cleared before
        // each launch.
        WechatPlugin.api = null;
        page = shadowOf(LaunchTest.launch().get().getBridge().getWebView());
    }

    @Test
    public void installedTellsWhetherWeChatIsThere() {
        String no = " true,\"data\":{\"installed\":false}";
        assertEquals(id + 1 + no, call("installed", APP_ID));
        WeChatApp.install();
        assertEquals(id + 1 + " true,\"data\":{\"installed\":true}", call("installed", APP_ID));
        // Even with WeChat installed, a missing or empty appId reports false.
        assertEquals(id + 1 + no, call("installed", "{}"));
        assertEquals(id + 1 + no, call("installed", "{\"appId\":\"\"}"));
    }

    @Test
    public void authGivesThePageWeChatsCodeOnceWeChatAnswersIt() {
        WeChatApp.install();
        String before = call("auth", APP_ID);
        Intent request = WeChatApp.nextRequest();
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);
        for (int command : new int[] {2, 3}) { // a share's answer and a request from WeChat leave the call
            Bundle message = new Bundle();
            message.putInt("_wxapi_command_type", command);
            assertTrue(WeChatApp.send(request, message).isFinishing());
        }
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get().isFinishing());
        // The last script is unchanged, so the auth call is still pending after those three
        // deliveries.
        assertEquals(before, answer());
        assertTrue(WeChatApp.answerAuth(request, 0, "061xyz").isFinishing());
        assertEquals(id + " true,\"data\":{\"code\":\"061xyz\"}", answer());
    }

    @Test
    public void authRejectsWithTheCodesMessages() {
        assertEquals(rejected(id + 1, "微信登录还没开通"), call("auth", "{}"));
        assertEquals(rejected(id + 1, "没有安装微信"), call("auth", APP_ID));
        WeChatApp.install();
        call("auth", APP_ID);
        Intent first = WeChatApp.nextRequest();
        // rejected(id, ...) is built before call() bumps id. So it is the first auth that gets
        // rejected once a second one starts.
        assertEquals(rejected(id, "微信授权没有完成"), call("auth", APP_ID));
        WeChatApp.answerAuth(first, 0, "061old");
        // The late answer carries the first request's state, so the second call, now pending, is
        // rejected instead of getting that code.
        assertEquals(rejected(id, "微信授权失败，再试一次"), answer());
        for (String errCodeAndMessage : new String[] {"-2 取消了微信登录", "-4 拒绝了微信授权", "-1 微信授权失败（-1）"}) {
            call("auth", APP_ID);
            // An answer with no code and errCode -2, -4 or -1 rejects with a message for each
            // code; for -1 the message includes the number.
            WeChatApp.answerAuth(WeChatApp.nextRequest(), Integer.parseInt(errCodeAndMessage.split(" ")[0]), null);
            assertEquals(rejected(id, errCodeAndMessage.split(" ")[1]), answer());
        }
    }

    /** Posts a call to the bridge as the page's JS does. */
    private String call(String method, String options) {
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + ++id
            + "\",\"pluginId\":\"Wechat\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** The page's last answer as "callbackId success,result", once the plugin thread and main looper are idle. */
    private String answer() {
        // The main looper is idled last, so anything the other loopers posted to it also runs
        // before reading.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // When no callback script matches, replaceAll returns the whole script unchanged. That is
        // why answer() can return the same text twice while a call is pending.
        return page.getLastEvaluatedJavascript().replaceAll("^.*\\{\"save\":false,\"callbackId\":\"(\\d+)\",.*\"success\":(.*)\\}\\)$", "$1 $2");
    }

    private static String rejected(int id, String message) {
        return id + " false,\"error\":{\"message\":\"" + message + "\"}";
    }
}
