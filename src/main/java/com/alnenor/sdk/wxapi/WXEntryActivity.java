/*
 * Activity the WeChat open SDK starts with its result intents; it hands the intent to IWXAPI,
 * which calls back onReq or onResp, and every path ends in finish so the page never stays on
 * screen.
 */
package com.alnenor.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页面，授权登录的code通过本地广播交给侧边栏
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id is read from shared preferences under wxAppId and falls back to an empty
        // string when it was never saved.
        IWXAPI api = WXAPIFactory.createWXAPI(this, SDKUtils.getSP(this, "wxAppId", ""), false);
        // 非微信回调的intent不会触发onReq/onResp，直接关闭
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        SDKLogger.d(TAG, "onResp errCode: " + resp.errCode);
        // Only a successful auth response is forwarded; cancelled or denied logins and other
        // response types simply close the page.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent("com.ffunc.wechat.code");
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        finish();
    }
}
