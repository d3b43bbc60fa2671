/*
 * Stand-in for the WeChat app (com.tencent.mm), which can't run here: installed under the certificate
 * that the WeChat SDK checks, it answers the SDK's requests by starting the sender's WXEntryActivity.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";

    public static void install() {
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.signatures = new Signature[] {new Signature(ReflectionHelpers.<String>getStaticField(
            load("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** A copy, as the sender's PendingIntent is reused for its next request. */
    public static Intent nextRequest() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (PACKAGE.equals(i.getComponent().getPackageName())) return new Intent(i);
        return null;
    }

    /**
     * Returns the answer at once with whatever errCode and code the caller passes, where the real
     * WeChat app would first ask the user to approve the login.
     */
    public static Activity answerAuth(Intent request, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = new SendAuth.Req(request.getExtras()).state;
        Bundle message = new Bundle();
        resp.toBundle(message);
        return send(request, message);
    }

    public static Activity send(Intent request, Bundle message) {
        String content = request.getStringExtra("_mmessage_content");
        int version = request.getIntExtra("_mmessage_sdkVersion", 0);
        Intent answer = new Intent().putExtras(message).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", PACKAGE).putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version).putExtra("_mmessage_checksum", b.a(content, version, PACKAGE));
        Class<?> entry = load(request.getStringExtra("_mmessage_appPackage") + ".wxapi.WXEntryActivity");
        return Robolectric.buildActivity(entry.asSubclass(Activity.class), answer).create().get();
    }

    private static Class<?> load(String name) {
        return ReflectionHelpers.loadClass(WeChatApp.class.getClassLoader(), name);
    }
}
