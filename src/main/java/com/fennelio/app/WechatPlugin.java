/*
 * Exposes installed and auth to the web layer and returns a WeChat login authorization code. Both
 * calls lazily create and register the shared static SDK handle from the call's appId. auth keeps
 * one pending call together with a random state, then hands off to the app. The response comes
 * back through WXEntryActivity calling onAuth, which checks the state and passes to finish; finish
 * clears the pending pair and resolves with the code or rejects.
 */
package com.fennelio.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

// 微信登录：调微信 SDK 拉起授权，拿到 code 返给前端
@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {
    public static IWXAPI api;
    private static PluginCall pending;
    private static String pendingState;

    /**
     * Returns false without touching api when appId is missing or empty; once api exists, later
     * appIds are not used.
     */
    private boolean register(PluginCall call) {
        String appId = call.getString("appId");
        if (appId == null || appId.isEmpty()) return false;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
            api.registerApp(appId);
        }
        return true;
    }

    @PluginMethod
    public void installed(PluginCall call) {
        JSObject r = new JSObject();
        // With no appId the short-circuit skips the install check and reports false.
        r.put("installed", register(call) && api.isWXAppInstalled());
        call.resolve(r);
    }

    @PluginMethod
    public void auth(PluginCall call) {
        if (!register(call)) { call.reject("微信登录还没开通"); return; }
        if (!api.isWXAppInstalled()) { call.reject("没有安装微信"); return; }
        // 上一次授权还挂着 → 作废
        if (pending != null) { finish(null, "微信授权没有完成"); }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state 随机化，回执时校验，防止非本次发起的回执被接受
        req.state = UUID.randomUUID().toString().replace("-", "");
        pending = call; pendingState = req.state;
        // Keeps the call open after this method returns, until finish settles it.
        call.setKeepAlive(true);
        if (!api.sendReq(req)) finish(null, "拉起微信失败");
    }

    // 由 WXEntryActivity 回调
    public static void onAuth(String code, String state, String err) {
        // state 对不上 = 非本次发起的回执，不用它的 code
        if (code != null && (pendingState == null || !pendingState.equals(state))) {
            code = null; err = "微信授权失败，再试一次";
        }
        finish(code, err);
    }

    // 取走并清空挂起的 call，再按结果 resolve / reject
    private static void finish(String code, String err) {
        PluginCall c = pending;
        pending = null; pendingState = null;
        if (c == null) return;
        c.setKeepAlive(false);
        if (code != null) {
            JSObject r = new JSObject(); r.put("code", code); c.resolve(r);
        } else c.reject(err == null ? "微信授权没有完成" : err);
    }
}
