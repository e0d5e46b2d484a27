/*
 * Singleton core of the SDK that holds the main activity, listener, login status and current role,
 * and uses the status to gate login and logout. init() must come first. It stores the activity and
 * listener, opens the database helper and fetches a remote config into shared prefs and
 * LoginController, and moves to Initialized only when the response has no errorCode. Login and
 * logout go to LoginController and Floating, and Logined is set only through setStatus. Exit and
 * the startup-error dialog tear down and drop the singleton, so getInstance then builds a new one.
 */
package com.sollarix.csdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunSDK
{
    public enum Status
    {
        Default, Initialized, Logined, Logouted
    }
    
    /**
     * Nulled by exit and by the error dialog, so a later getInstance returns a fresh instance in
     * the Default state.
     */
    private static volatile FunSDK mCenter;
    
    private Activity mActivity;
    private SDKListener mListener;
    private Status status = Status.Default;
    private RoleBean roleBean;
    /**
     * Seconds timestamp of the last accepted login() call; it starts at 0, so the first call
     * always passes the throttle.
     */
    private long interval;
    
    public static synchronized FunSDK getInstance()
    {
        if (mCenter == null) {
            mCenter = new FunSDK();
        }
        return mCenter;
    }
    
    /*
     * Default -> Initialized -> Logined -> Logouted -> Logined
     * 
     * */

    public void init(final Activity activity, SDKListener listener)
    {
        mActivity = activity;
        mListener = listener;
        DBHelper.getInstance().init(mActivity);

        ApiClient.init(activity, new ApiListener()
        {
            @Override
            public void onResponse(JSONObject o) 
            {
                Map<String, String> config = new ArrayMap<>();
                config.put("customerQQ", o.optString("customerQQ"));
                config.put("customerURL", o.optString("customerURL"));
                config.put("customerTEL", o.optString("customerTEL"));
                config.put("wxOfficeNo", o.optString("wxOfficeNo"));
                // aliPhoneAuthKey is saved only when the package signature matches a fixed value.
                if (Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(mActivity))) {
                    config.put("aliPhoneAuthKey", o.optString("aliPhoneAuthKey"));
                }
                config.put("wxAppId", o.optString("wxAppId"));
                JSONArray areaCodes = o.optJSONArray("areaCode");
                // A missing areaCode array is saved as an empty string.
                config.put("areas", areaCodes == null ? "" : areaCodes.toString());
                config.put("activeTime", o.optString("activeTime"));
                SDKUtils.saveSP(mActivity, config);

                LoginController.getInstance()
                        .setVisitorOn(o.optInt("tourist") == 1, o.optInt("touristAutoLogin") == 1, o.optInt("touristProtocol") == 1);
                LoginController.getInstance().setProtocolUrl(o.optString("protocolUrl"));
                LoginController.getInstance().setIdVerifyReward(o.optJSONObject("idCardCertReward"));

                // A non-empty errorCode counts as failure: the status stays unchanged, the
                // listener gets 1001 with that code, and a dialog built from popupMsg and
                // customerURL is shown.
                if (TextUtils.isEmpty(o.optString("errorCode"))) {
                    status = Status.Initialized;
                    mListener.onInit(1000, "init success!");
                    ApiClient.report(activity, 1, 1, "SDK初始化成功");
                } else {
                    mListener.onInit(1001, o.optString("errorCode"));
                    ApiClient.report(activity, 1, 0, "模拟器环境启动");
                    emulatorTip(o.optString("popupMsg"), o.optString("customerURL"));
                }
            }
            
            @Override
            public void onFailed(int code, String msg, JSONObject o)
            {
                // A failed request shows its message as a toast, reports 1001 and leaves the
                // status at Default.
                ToastUtil.showToast(mActivity, msg, false, true);
                mListener.onInit(1001, msg);
                ApiClient.report(activity, 1, 0, msg);
            }
        });
    }

    private void emulatorTip(String tipMsg, final String url) {
        // The dialog cannot be dismissed. One button tears down the database, listener and
        // singleton and finishes the activity; the other opens the contact dialog with the given
        // URL.
        NormalDialog dialog = new NormalDialog(mActivity, tipMsg, ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"), (v) -> {
            DBHelper.getInstance().destroy();
            mListener = null;
            mCenter = null;
            mActivity.finish();
        }, ResourceHelper.getStringById(mActivity, "ffunc_not_bind"), (v) -> {
            Floating.getInstance().getContactDialog().show(url);
        });
        dialog.setCancelable(false);
        dialog.setCanDismiss(false);
        dialog.show();
    }
    
    public void login()
    {
        // Default is refused here and Logined just below. Initialized and Logouted both pass, so
        // logging in again after a logout works.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            if (mListener != null) {
                mListener.onLogin(1001, "not init success!");
            }
            return;
        }
        if (status == Status.Logined) {
            if (mListener != null) {
                mListener.onLogin(1001, "sdk is already logged in!");
            }
            return;
        }
        // Calls under 3 seconds apart are refused. With the last accepted call at 100, a call at
        // 102 gets 1001 and one at 103 goes through.
        long now = System.currentTimeMillis() / 1000;
        if (now - interval < 3) {
            if (mListener != null) mListener.onLogin(1001, "frequently call login!");
            return;
        }
        interval = now;
        // Clears the previous role before a new login.
        roleBean = null;
        ApiClient.report(mActivity, 2, 1, "success");
        LoginController.getInstance().login(mActivity);
    }
    
    public void logout()
    {
        // Runs from Logined and also from Logouted, whose ordinal is higher, so a repeated logout
        // calls onLogout again.
        if (status.ordinal() < Status.Logined.ordinal()) {
            return;
        }
        LoginController.getInstance().destroy();
        Floating.getInstance().destroyFloat();
        status = Status.Logouted;
        if (mListener != null) mListener.onLogout();
    }
    
    public void exit()
    {
        if (mActivity == null) return;
        // Only the confirm button has an action. It tears down login, the floating window and the
        // database, calls onExit, then drops the listener and the singleton.
        NormalDialog dialog = new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ffunc_exit_tips"), ResourceHelper.getStringById(mActivity, "ffunc_exit_no"), null, ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"), (v) -> {
            LoginController.getInstance().destroy();
            Floating.getInstance().destroyFloat();
            DBHelper.getInstance().destroy();
            if (mListener != null) mListener.onExit();
            mListener = null;
            mCenter = null;
        });
        dialog.show();
    }
    
    public SDKListener getListener()
    {
        return mListener;
    }
    
    public Activity getMainAct()
    {
        // Before init() stores an activity, this falls back to whatever SDKUtils reports as
        // current.
        if (mActivity != null) return mActivity;
        return SDKUtils.getCurActivity();
    }
    
    public RoleBean getRoleBean()
    {
        return roleBean;
    }
    
    public Status getStatus()
    {
        return status;
    }
    
    public int getUserAge()
    {
        // Returns 0 unless the status is Logined.
        if (status != Status.Logined) return 0;
        return LoginController.getInstance().getCurrUser().getAge();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Floating.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    public void setRoleBean(RoleBean bean)
    {
        roleBean = bean;
        // Data type 1 only records that a role exists. Type 2 also records it, queries awards and
        // asks the server for a popup.
        if (roleBean.getDataType() == 1) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
        } else if (roleBean.getDataType() == 2) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
            Floating.getInstance().queryAward();
            ApiClient.getPopupInfo(getMainAct(), LoginController.getInstance().getCurrUser().getToken(), roleBean.getServerId(), roleBean.getRoleId(), new ApiListener()
            {
                @Override
                public void onResponse(JSONObject o) throws JSONException 
                {
                    // getString throws JSONException when popupUrl is absent, and onResponse
                    // passes it on. A non-empty URL is shown in a web dialog 3 seconds later on
                    // the main thread.
                    final String popupUrl = o.getString("popupUrl");
                    if (!TextUtils.isEmpty(popupUrl)) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new FirstWebDialog(getMainAct(), popupUrl).show();
                            }
                        }, 3000);
                    }
                }
            });
        }
    }
    
    public void setStatus(Status status)
    {
        this.status = status;
    }
}
