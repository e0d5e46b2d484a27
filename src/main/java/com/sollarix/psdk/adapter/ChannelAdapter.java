/*
 * Base class for channel plugins. It supplies empty defaults for most IChannel calls, keeps the
 * login callback, and runs a shared payment flow. pay sends the role, the payment and the SDK
 * token to "/forder/sdk/create". A success must carry a non-empty orderNo, which is written back
 * into the Payment along with any non-empty productId and channelInfo. startPay then opens a
 * WebDialog when the response has an orderUrl, and otherwise hands the payment to the subclass's
 * payByChannel. Failures are reported through the listener's onPay with code 1001.
 */
package com.sollarix.psdk.adapter;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelAdapter implements IChannel {

    /**
     * Null until login is called; subclasses read it when their channel reports a successful
     * login.
     */
    protected LoginCallBack loginCallBack;

    @Override
    public void init() {

    }

    @Override
    public void exit() {

    }

    @Override
    public Map<String, Object> getInitParams() {
        // Defaults to null; subclasses that need init parameters override this.
        return null;
    }

    @Override
    public void login(LoginCallBack callBack) {
        // Only stores the callback; subclasses call super first and then start their own login.
        this.loginCallBack = callBack;
    }

    @Override
    public void switchLogin() {

    }

    @Override
    public void logout() {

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
        // A null channelInfo is sent as an empty string so the key is always present, while extra
        // is left out entirely when ext is null or empty.
        params.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (!TextUtils.isEmpty(payment.getExt())) {
            params.put("extra", payment.getExt());
        }

        BaseDialog dialog = new BaseDialog(SollaRix.getInstance().getMainActivity(), false);
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/forder/sdk/create", params, dialog, new ApiListener() {

            @Override
            public void onFailed(int code, String message, JSONObject result) {
                SollaRix.getInstance().getListener().onPay(1001,message);
            }

            @Override
            public void onResponse(JSONObject result) throws JSONException {
                // getString throws JSONException when orderNo is absent; an empty value ends the
                // flow with onPay 1001 before startPay is reached.
                if(TextUtils.isEmpty(result.getString("orderNo"))){
                    SollaRix.getInstance().getListener().onPay(1001,"fusion orderNo is empty");
                    return;
                }
                // The server order number overwrites the game's orderId on the caller's own
                // Payment object.
                payment.setOrderId(result.getString("orderNo"));
                // optString yields "" for a missing key, so productId and channelInfo change only
                // when the server sends non-empty values.
                if(!TextUtils.isEmpty(result.optString("productId"))){
                    payment.setProductId(result.optString("productId"));
                }
                if(!TextUtils.isEmpty(result.optString("channelInfo"))){
                    payment.setChannelInfo(result.optString("channelInfo"));
                }
                startPay(result.optString("orderUrl"), role, payment);
            }
        });
    }

    /**
     * Receives the payment already updated from the order response, so either path sees the server
     * order number.
     */
    private void startPay(String orderUrl, RoleInfo role, Payment payment) {
        if(!TextUtils.isEmpty(orderUrl)) {
            new WebDialog(SollaRix.getInstance().getMainActivity(), payment, orderUrl).show();
        }else{
            payByChannel(role, payment);
        }
    }

    /**
     * Reached only when order creation succeeds without an orderUrl.
     */
    protected abstract void payByChannel(RoleInfo role, Payment payment);

    @Override
    public void submitExtraData(RoleInfo role) {

    }

    @Override
    public void showAccountCenter(String url) {

    }

    @Override
    public void realNameRegister() {

    }

    @Override
    public void queryAntiAddiction() {

    }

    @Override
    public void agreedPrivacy() {

    }
}
