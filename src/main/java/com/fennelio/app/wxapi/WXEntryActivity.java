/*
 * Receives the SDK's callbacks. Each incoming intent is handed to the shared api, which calls
 * onReq or onResp on this activity. Auth responses become WechatPlugin.onAuth calls carrying
 * either a code or a message, and the activity then closes itself.
 */
package com.fennelio.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennelio.app.WechatPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            // Closes at once if api has not been created in this process, if the intent is not
            // handled, or if handling throws, so no blank activity stays open.
            if (WechatPlugin.api == null || !WechatPlugin.api.handleIntent(intent, this)) finish();
        } catch (Exception e) { finish(); }
    }

    @Override public void onReq(BaseReq req) { finish(); }

    @Override
    public void onResp(BaseResp resp) {
        // 授权登录（SendAuth）的回执
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            // 按 errCode 给出不同的提示文案
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) WechatPlugin.onAuth(r.code, r.state, null);
            else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) WechatPlugin.onAuth(null, null, "取消了微信登录");
            else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) WechatPlugin.onAuth(null, null, "拒绝了微信授权");
            else WechatPlugin.onAuth(null, null, "微信授权失败（" + resp.errCode + "）");
        }
        // Non-auth responses are ignored, but the activity still closes.
        finish();
    }
}
