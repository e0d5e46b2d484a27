/*
 * Plain stand-in for the carrier one-key login SDK (a sign-in service not rebuilt). The
 * environment check always passes; getLoginToken shows a plain full-screen page with the app's
 * registered layout, the masked number and a login button. The token stands for this device's
 * number (derived from ANDROID_ID), so the server maps it to one phone user. Listener calls are
 * posted to the main thread.
 */
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;

    private static PhoneNumberAuthHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;
    private AuthRegisterXmlConfig xmlConfig;
    private AuthUIConfig uiConfig;
    private Dialog page;
    private Button loginButton;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /** The stand-in checks no key. */
    public void setAuthSDKInfo(String info) {
    }

    /** The stand-in keeps no device tracker id. */
    public void prohibitUseUtdid() {
    }

    public void checkEnvAvailable(int type) {
        report(true, "600024", "终端支持认证", null);
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfig = null;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfig = config;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    /**
     * The timeout argument is not used here, while the real SDK treats it as a time limit in
     * milliseconds for getting the token.
     */
    public void getLoginToken(Context context, int timeout) {
        quitLoginPage();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String token = "onekey-" + (androidId == null ? "0" : androidId);
        // Unlike the real page, which shows the SIM's masked number, this number is made up: 138
        // followed by the token's hash reduced to eight digits, so it stays the same for one
        // ANDROID_ID.
        String phone = String.format("138%08d", Math.floorMod(token.hashCode(), 100000000));
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, 0, 0, (int) (72 * density));
        TextView number = new TextView(context);
        number.setText(phone.substring(0, 3) + "****" + phone.substring(7));
        number.setTextSize(26);
        number.setTextColor(Color.BLACK);
        column.addView(number);
        loginButton = new Button(context);
        loginButton.setText(uiConfig != null && uiConfig.logBtnText != null ? uiConfig.logBtnText : "本机号码一键登录");
        loginButton.setOnClickListener(v -> {
            v.setEnabled(false);
            report(true, "600000", "获取token成功", token);
        });
        column.addView(loginButton, new LinearLayout.LayoutParams((int) (260 * density), ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout root = new FrameLayout(context);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (xmlConfig != null) {
            View custom = LayoutInflater.from(context).inflate(xmlConfig.layoutId, root, false);
            root.addView(custom);
            xmlConfig.delegate.setRootView(custom);
            xmlConfig.delegate.onViewCreated(custom);
        }

        page = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        page.setContentView(root);
        page.setCanceledOnTouchOutside(false);
        page.setOnCancelListener(d -> {
            page = null;
            loginButton = null;
            report(false, "700000", "用户取消登录", null);
        });
        page.show();
        report(true, "600001", "唤起授权页成功", null);
    }

    /** Ends the page's waiting state after the login button, so it can be pressed again. */
    public void hideLoginLoading() {
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }
    }

    public void quitLoginPage() {
        if (page != null) {
            page.dismiss();
            page = null;
            loginButton = null;
        }
    }

    private void report(final boolean success, String code, String msg, String token) {
        Map<String, String> ret = new HashMap<>();
        ret.put("code", code);
        ret.put("msg", msg);
        if (token != null) {
            ret.put("token", token);
        }
        final String json = new JSONObject(ret).toString();
        final TokenResultListener target = listener;
        mainHandler.post(() -> {
            if (success) {
                target.onTokenSuccess(json);
            } else {
                target.onTokenFailed(json);
            }
        });
    }
}
