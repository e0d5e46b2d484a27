/*
 * Channel implementation that routes SollaRix calls to FunSDK. The constructor may set a channel
 * id taken from the app signature, and it forwards activity results to FunSDK. init registers a
 * listener that turns FunSDK events into SollaRix listener calls, reducing init and login results
 * to 1000 or 1001. On a successful FunSDK login the message goes to loginCallBack.doLoginVerify,
 * so login must have stored that callback first. pay repeats the base order request but shows its
 * own failure dialogs and never falls back to payByChannel.
 */
package com.sollarix.psdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.SDKListener;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SignUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FunImpl extends ChannelAdapter {

    private final static String TAG = "FunImpl";

    public FunImpl() {
        try {
            // The signature text is parsed as an int channel id, and an empty value leaves the id
            // unchanged. A non-numeric value throws NumberFormatException, which is caught and
            // logged so construction still continues.
            String signChannelId = SignUtils.getSignatureInfo(SollaRix.getInstance().getApplication());
            SDKLogger.d(TAG, "signChannelId is " + signChannelId);
            if (!TextUtils.isEmpty(signChannelId)) {
                SollaRix.getInstance().setChannelId(Integer.parseInt(signChannelId));
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "get signChannelId error: " + e.getLocalizedMessage());
        }
        // Forwards every activity result that SollaRix delivers to this adapter on to FunSDK.
        SollaRix.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                FunSDK.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public void behaviorReport(Object... behavior) {
        // Expects at least three arguments: two Integers and then a String. Fewer arguments throw
        // ArrayIndexOutOfBoundsException, wrong types throw ClassCastException, and any extra
        // arguments are ignored.
        ApiClient.report(SollaRix.getInstance().getMainActivity(), (int) behavior[0], (int) behavior[1], (String) behavior[2]);
    }

    @Override
    public void exit() {
        FunSDK.getInstance().exit();
    }

    @Override
    public boolean hasExitUI() {
        return true;
    }

    @Override
    public void init() {
        FunSDK.getInstance().init(SollaRix.getInstance().getMainActivity(), new SDKListener() {

            @Override
            public void onExit() {
                SollaRix.getInstance().getListener().onExit();
            }

            @Override
            public void onInit(int code, String message) {
                // Any FunSDK code other than 1000 becomes 1001, and the FunSDK message is not
                // passed on.
                if (code == 1000) {
                    SollaRix.getInstance().getListener().onInit(1000);
                } else {
                    SollaRix.getInstance().getListener().onInit(1001);
                }
            }

            @Override
            public void onLogin(int code, String message) {
                // On success the raw FunSDK message goes to verification, and the listener's
                // onLogin is not called here. On failure the message is forwarded with 1001.
                if (code == 1000) {
                    loginCallBack.doLoginVerify(message);
                } else {
                    SollaRix.getInstance().getListener().onLogin(1001, message);
                }
            }

            @Override
            public void onLogout() {
                SollaRix.getInstance().getListener().onLogout();
            }

            // Does nothing; the user's age is read on demand in queryAntiAddiction instead.
            @Override
            public void onRealName(int age) {

            }
        });
    }

    @Override
    public void login(LoginCallBack callBack) {
        // super stores the callback before FunSDK login starts, so onLogin can use it.
        super.login(callBack);
        FunSDK.getInstance().login();
    }

    @Override
    public void logout() {
        FunSDK.getInstance().logout();
    }

    @Override
    public void pay(final RoleInfo role, final Payment payment) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SollaRix.getInstance().getToken());
        params.put("serverId", role.getServerId());
        params.put("serverName", role.getServerName());
        params.put("roleId", role.getRoleId());
        params.put("roleName", role.getRoleName());
        params.put("orderId", payment.getOrderId());
        params.put("productId", payment.getProductId());
        params.put("productName", payment.getProductName());
        params.put("amount", payment.getProductPrice());
        params.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (!TextUtils.isEmpty(payment.getExt())) {
            params.put("extra", payment.getExt());
        }

       BaseDialog dialog = new BaseDialog(SollaRix.getInstance().getMainActivity(), false);

        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/forder/sdk/create", params, dialog, new ApiListener() {
            @Override
            public void onFailed(int code, String message, JSONObject result) {
               // Codes 1 and 2 show an AntiTipsDialog with the server message. Other codes pass
               // popupMsg and customerURL from the result to showOrderFailedTips. In both cases
               // onPay 1001 follows.
               if(code==1||code==2) {
                   new AntiTipsDialog(SollaRix.getInstance().getMainActivity(),message,
                           ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"),null).show();
               }else{
                   showOrderFailedTips(SollaRix.getInstance().getMainActivity(), message,
                           result.optString("popupMsg"), result.optString("customerURL"));
               }
               SollaRix.getInstance().getListener().onPay(1001, message);

            }

            @Override
            public void onResponse(JSONObject result) throws JSONException {
                if (TextUtils.isEmpty(result.getString("orderNo"))) {
                    SollaRix.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                    return;
                }
                payment.setOrderId(result.getString("orderNo"));

                // Unlike the base flow, productId and channelInfo are not copied from the
                // response. When orderUrl is empty nothing further happens: neither payByChannel
                // nor onPay is called.
                String orderUrl = result.optString("orderUrl");
                if (!TextUtils.isEmpty(orderUrl)) {
                    new WebDialog(SollaRix.getInstance().getMainActivity(), payment, orderUrl).show();
                }
            }
        });
    }

    @Override
    public void payByChannel(RoleInfo role, Payment payment) {

    }

    /**
     * With no customerUrl only a toast of message appears. Otherwise a NormalDialog shows
     * popupMsg, and its click handler opens the floating contact dialog on customerUrl.
     */
    private static void showOrderFailedTips(final Context context, String message, String popupMsg, final String customerUrl) {
        // 弹个toast
        if (TextUtils.isEmpty(customerUrl)) {
            ToastUtil.showToast(context, message, false, true);
        } else {
            new NormalDialog(context, popupMsg, ResourceHelper.getStringById(context, "ffunc_cancel"), null, ResourceHelper.getStringById(context, "ffunc_not_bind"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Floating.getInstance().getContactDialog().show(customerUrl);
                }
            }).show();

        }
    }

    @Override
    public void queryAntiAddiction() {
        // Reads the age from FunSDK at call time and reports it through onAntiAddiction.
        SollaRix.getInstance().getListener().onAntiAddiction(FunSDK.getInstance().getUserAge());
    }

    @Override
    public void showAccountCenter(String url) {
        Floating.getInstance().openFloatByUrl(url);
    }

    @Override
    public void submitExtraData(RoleInfo role) {
        // Only dataType, the role and server ids and names, and the level are copied to the
        // RoleBean.
        RoleBean roleBean = new RoleBean();
        roleBean.setDataType(role.getDataType());
        roleBean.setRoleId(role.getRoleId());
        roleBean.setRoleName(role.getRoleName());
        roleBean.setServerId(role.getServerId());
        roleBean.setServerName(role.getServerName());
        roleBean.setRoleLevel(role.getRoleLevel());
        FunSDK.getInstance().setRoleBean(roleBean);
    }

    @Override
    public void switchLogin() {
        // Only logs out through FunSDK; no new login is started here.
        FunSDK.getInstance().logout();
    }
}
