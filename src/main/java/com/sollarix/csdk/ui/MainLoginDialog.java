/*
 * Validates the typed name and password and sends them to ApiClient's login or register call, both
 * answered by the same loginListener; visitor and one-key login go through LoginController and
 * ThirdLoginController. On success the dialog closes and LoginController.loginSuccess takes the
 * server response; on failure it stays open and LoginController shows the failure tips.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.contro.ThirdLoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and password login or register, plus visitor and one-key login. The context must be an
 * Activity.
 */
public class MainLoginDialog extends BaseDialog implements View.OnClickListener {

    private EditText et_account, et_password;

    /**
     * @param showBack    shows the title's back control, which returns to AccountsDialog
     * @param accountPage fills in the name of the last user
     */
    public MainLoginDialog(Context context, boolean showBack, boolean accountPage) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_main_login"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_login_title"), showBack, false);
        // The back key and outside taps do not close it.
        setCancelable(false);

        et_account = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_account"));
        et_password = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_password"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_register")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_one_key")).setOnClickListener(this);
        View tv_visitor = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_visitor"));
        tv_visitor.setOnClickListener(this);
        // The visitor entry is hidden unless LoginController reports visitor login as enabled.
        tv_visitor.setVisibility(LoginController.getInstance().isVisitorOn() ? View.VISIBLE : View.GONE);

        if (accountPage) {
            UserBean user = LoginController.getInstance().getCurrUser();
            if (user != null) {
                // Only the name is filled in; the password field stays empty.
                et_account.setText(user.getUName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each id is looked up by name through ResourceHelper on every click and compared with the
        // clicked view's id.
        if (id == ResourceHelper.getIdByName(mContext, "id", "title_left")) {
            dismiss();
            // Dismissed before AccountsDialog opens so the two dialogs do not stack.
            new AccountsDialog(mContext).show();
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "btn_login")
                || id == ResourceHelper.getIdByName(mContext, "id", "btn_register")) {
            String name = et_account.getText().toString().trim();
            String pwd = et_password.getText().toString().trim();
            // Input is trimmed first, so a name of only spaces counts as empty and no request is
            // sent.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_input_account_pwd"), false, true);
                return;
            }
            // The keyboard is closed before the request's loading dialog appears.
            hideSoftInput();
            if (id == ResourceHelper.getIdByName(mContext, "id", "btn_login")) {
                ApiClient.accountLogin(mContext, name, pwd, loginListener);
            } else {
                ApiClient.register(mContext, name, pwd, loginListener);
            }
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "tv_visitor")) {
            LoginController.getInstance().guestLogin(mContext, this);
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "tv_one_key")) {
            ThirdLoginController.loginByOneKey((Activity) mContext, this);
        }
    }

    /**
     * Field initializers run before the constructor body, so the listener exists before any button
     * can be clicked.
     */
    private final ApiListener loginListener = new ApiListener() {
        @Override
        public void onResponse(JSONObject resp) throws JSONException {
            // Closed first, then the whole response goes to LoginController.loginSuccess.
            dismiss();
            LoginController.getInstance().loginSuccess((Activity) mContext, resp);
        }

        @Override
        public void onFailed(int code, String msg, JSONObject resp) {
            // With a null response, empty strings are passed for popupMsg and customerURL; the
            // dialog stays open for another try.
            LoginController.showLoginFailedTips(mContext, msg,
                    resp == null ? "" : resp.optString("popupMsg"),
                    resp == null ? "" : resp.optString("customerURL"));
        }
    };
}
