/*
 * Drives the SDK's login flow, from choosing a login path to the logged-in state, as a singleton
 * that holds the current user, open dialogs and server-supplied visitor and protocol settings.
 * login picks one of four paths: visitor login, one-key login, token auto-login or the accounts
 * dialog. Each successful response handled here goes through loginSuccess, then bindPhone,
 * doVerifyUID and loginCompleted in that order, and each step may pause on a dialog whose callback
 * resumes the chain. loginCompleted marks the SDK logged in, reports code 1000 with the token and
 * builds the float window from floatInfo. Failures show a toast or, when a customer URL is given,
 * a dialog leading to the contact dialog.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    private static volatile LoginController mLogin;

    /**
     * Cached user: loaded from DBHelper's last login on demand, replaced by loginSuccess, cleared
     * by destroy.
     */
    private UserBean currUser;
    /**
     * Live list handed out by getDialogs; removeAllDialog empties it.
     */
    private List<BaseDialog> dialogs;
    private JSONObject idVerifyReward;// 实名通过奖励
    /**
     * visitorOn enables guest login, visitorAutoLogin sends a first-time login straight to guest
     * login, and visitorShowP makes guest login wait for protocol agreement.
     */
    private boolean visitorOn;
    private boolean visitorAutoLogin;
    private boolean visitorShowP;
    private String protocolUrl;

    public static synchronized LoginController getInstance() {
        if (mLogin == null) {
            mLogin = new LoginController();
        }
        return mLogin;
    }

    /**
     * With no customer URL only a toast with desc appears; otherwise popupMsg is shown in a dialog
     * whose second button opens the contact dialog at that URL.
     */
    public static void showLoginFailedTips(Context ctx, String desc, String popupMsg, String customerUrl) {
        if (TextUtils.isEmpty(customerUrl)) {
            ToastUtil.showToast(ctx, desc, false, true);
            return;
        }

        NormalDialog dialog = new NormalDialog(ctx, popupMsg, ResourceHelper.getStringById(ctx, "ffunc_cancel"), null, ResourceHelper.getStringById(ctx, "ffunc_not_bind"),
                v -> Floating.getInstance().getContactDialog().show(customerUrl));
        dialog.show();
    }

    public void destroy() {
        removeAllDialog();
        // Dropping the list is harmless because getDialogs recreates it on next use.
        dialogs = null;
        currUser = null;
    }

    public UserBean getCurrUser() {
        // Because loading is lazy, after destroy the last saved user comes back; null is returned
        // only when DBHelper has no last-login user.
        if (currUser == null) {
            currUser = DBHelper.getInstance().getLastLoginUser();
        }
        return currUser;
    }

    public List<BaseDialog> getDialogs() {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs;
    }

    public JSONObject getIdVerifyReward() {
        // Never null: an absent reward yields an empty object, so callers can read it with opt
        // getters directly.
        return this.idVerifyReward == null ? new JSONObject() : this.idVerifyReward;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    /**
     * dialog is the login dialog that started the request, or null for an automatic first login;
     * on success it is dismissed, and on failure with no dialog the main login dialog opens so the
     * user still has a way to log in.
     */
    public void guestLogin(Context ctx, BaseDialog dialog) {
        if (!visitorShowP) {
            ApiClient.visitorLogin(ctx, new ApiListener() {

                @Override
                public void onFailed(int code, String desc, JSONObject resp) {
                    if (dialog == null) {
                        new MainLoginDialog(ctx, false, false).show();
                    }

                    LoginController.showLoginFailedTips(ctx, desc, resp.optString("popupMsg"),resp.optString("customerURL"));
                }

                @Override
                public void onResponse(JSONObject resp) throws JSONException {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    loginSuccess((Activity) ctx, resp);
                }

            });
        } else {
            // The request happens only after agree(); the protocol page comes from protocolUrl, so
            // setProtocolUrl must have been called first.
            ProtocolDialog protocolDialog = new ProtocolDialog(ctx, protocolUrl, new ProtocolDialog.ReadCallBack() {

                @Override
                public void agree() {
                    ApiClient.visitorLogin(ctx, new ApiListener() {

                        @Override
                        public void onFailed(int code, String desc, JSONObject resp) {
                            if (dialog == null) {
                                new MainLoginDialog(ctx, false, false).show();
                            }

                            LoginController.showLoginFailedTips(ctx, desc, resp.optString("popupMsg"), resp.optString("customerURL"));
                        }

                        @Override
                        public void onResponse(JSONObject resp) throws JSONException {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            loginSuccess((Activity) ctx, resp);
                        }

                    });
                }

                // Declining does nothing here: no request is made and the calling dialog stays as
                // it is.
                @Override
                public void denial() {

                }
            });
            protocolDialog.show();
        }
    }

    public boolean isVisitorOn() {
        return this.visitorOn;
    }

    public void login(final Activity ctx) {
        // Dialogs left from an earlier attempt are closed before the new flow opens its own.
        removeAllDialog();
        if (getCurrUser() == null) {// 首次登录
            // Guest login needs both flags on; otherwise the first login goes to one-key login.
            if (this.visitorOn && this.visitorAutoLogin) {
                guestLogin(ctx, null);
            } else {
                ThirdLoginController.loginByOneKey(ctx, null);
            }
        } else {
            // account auto login
            if (SDKUtils.getSP(ctx, "isAutoLogin", true) && FunSDK.getInstance().getStatus() != FunSDK.Status.Logouted) {

                // currUser is already set because getCurrUser loaded it in the check above.
                ApiClient.token(ctx, currUser.getToken(), new ApiListener() {

                    @Override
                    public void onFailed(int code, String desc, JSONObject resp) {
                        new MainLoginDialog(ctx, false, true).show();

                        LoginController.showLoginFailedTips(ctx, desc, resp.optString("popupMsg"), resp.optString("customerURL"));
                    }

                    @Override
                    public void onResponse(JSONObject resp) throws JSONException {
                        loginSuccess(ctx, resp);
                    }

                });
            } else { // auto login == false || status == logouted
                // Reached when the auto-login preference is off or the status is Logouted, so
                // after a logout the user picks an account instead of being logged back in
                // silently.
                new AccountsDialog(ctx).show();
            }
        }
    }

    public void loginSuccess(Activity ctx, JSONObject resp) throws JSONException {
        // An existing stored row is reused so its other fields survive; an id with no stored row
        // gets a fresh UserBean.
        currUser = DBHelper.getInstance().getUserById(resp.getLong("userId"));
        if (currUser == null) {
            currUser = new UserBean();
        }
        // getLong/getString/getInt throw JSONException when userId, token, userName or age is
        // missing, which ends the chain and passes the exception to the caller.
        currUser.setUId(resp.getLong("userId"));
        currUser.setToken(resp.getString("token"));
        currUser.setUName(resp.getString("userName"));
        // Stored in seconds, not milliseconds.
        currUser.setLastLoginTime(System.currentTimeMillis() / 1000);
        currUser.setAge(resp.getInt("age"));

        String phone = resp.getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            // The area code defaults to 86; e.g. phone "5551234" without areaCode becomes
            // "86+5551234", while an empty phone stays empty.
            phone = resp.optInt("areaCode", 86) + "+" + phone;
        }
        currUser.setPhone(phone);

        // optString returns "" when the key is absent, so only a response carrying a password sets
        // it and marks user type 1; the same test tells bindPhone whether the account has a
        // password.
        String pwd = resp.optString("password");
        if (!"".equals(pwd)) {
            currUser.setPwd(pwd);
            currUser.setUserType(1);
        }

        // The user is saved before any follow-up dialog, so it persists even if the binding or
        // verification steps are abandoned.
        DBHelper.getInstance().saveUser(currUser);
        bindPhone(ctx, resp, !"".equals(pwd));
    }

    public void setIdVerifyReward(JSONObject reward) {
        this.idVerifyReward = reward;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public void setVisitorOn(boolean visitorOn, boolean visitorAutoLogin, boolean visitorShowP) {
        this.visitorOn = visitorOn;
        this.visitorAutoLogin = visitorAutoLogin;
        this.visitorShowP = visitorShowP;
    }

    private void bindPhone(Activity ctx, JSONObject resp, boolean hasAccount) {
        // On "band" 1 the chain continues from the dismiss listener, which fires however the bind
        // dialog closes.
        if (resp.optInt("band") == 1) {
            new PhoneBindDialog(ctx, hasAccount, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    doVerifyUID(ctx, resp);
                }

            }).show();
        } else {
            doVerifyUID(ctx, resp);
        }
    }

    private void doVerifyUID(Activity ctx, JSONObject resp) {
        JSONObject antiAddiction = resp.optJSONObject("antiAddiction");
        // Real-name verification runs only when no positive age is known and the server turned
        // verification on; "antiAddicationMode" 2 is passed to the dialog as a flag.
        if (currUser.getAge() <= 0 && antiAddiction != null && antiAddiction.optInt("isOpenedVerify") != 0) {
            new RealNameDialog(ctx, antiAddiction.optInt("antiAddicationMode") == 2, new RealNameDialog.VerifyCallBack() {

                @Override
                public void fail(String desc) {
                    // A failed verification reports 1001 and never reaches loginCompleted, so the
                    // status is not set to Logined.
                    FunSDK.getInstance().getListener().onLogin(1001, desc);
                }

                @Override
                public void success(int age) {
                    currUser.setAge(age);
                    // The verified age is written to the database before the flow completes.
                    DBHelper.getInstance().updateAge(currUser);
                    loginCompleted(ctx, resp);
                }

            }).show();
        } else {
            loginCompleted(ctx, resp);
        }
    }

    private void loginCompleted(Activity ctx, JSONObject resp) {
        ToastUtil.showAutoLoginToast(ctx, currUser.getUName(), currUser.getPhoneNum());
        // The status is set before the listener call, so the listener already sees Logined.
        FunSDK.getInstance().setStatus(FunSDK.Status.Logined);
        if (FunSDK.getInstance().getListener() != null) {
            FunSDK.getInstance().getListener().onLogin(1000, currUser.getToken());
        }

        // The float is built only when the response includes floatInfo; a missing floatType
        // defaults to 0, the plain view.
        JSONObject info = resp.optJSONObject("floatInfo");
        if (info != null) {
            Floating.getInstance().createFloat(ctx, info.optInt("floatType", 0), info.optString("account"), info.optString("customer"),
                    info.optString("sidebar"));
        }
    }

    private void removeAllDialog() {
        // Every entry leaves the list, including null, hidden ones and ones whose activity is
        // going away.
        Iterator<BaseDialog> iter = getDialogs().iterator();
        while (iter.hasNext()) {
            BaseDialog dialog = iter.next();
            if (dialog != null && dialog.isShowing()) {
                // The dialog's context is unwrapped to its base context to find the owning
                // activity; the cast needs that context to be a ContextWrapper.
                Context ctx = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (ctx instanceof Activity) {
                    // Dialogs whose activity is finishing or destroyed are not dismissed, only
                    // removed from the list.
                    if (!(((Activity) ctx).isFinishing() || ((Activity) ctx).isDestroyed())) {
                        // dismissNotRemove is used because removal is done here through the
                        // iterator.
                        dialog.dismissNotRemove();
                    }
                } else {
                    dialog.dismissNotRemove();
                }
            }
            iter.remove();
        }
    }
}
