/*
 * Binds a phone number to the signed-in user in two server calls: send an SMS code, then bind with
 * phone and code. Both buttons go through one onClick that tells them apart by view id. On success
 * the user record is updated, saved and the dialog closed. Skip or a successful bind both end in
 * dismiss, which runs the caller's listener.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;

import org.json.JSONObject;

/**
 * Binds a phone number to the current user with an SMS code. Skipping just closes the dialog; the
 * listener runs on every dismiss.
 */
public class PhoneBindDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Read on every click; the constructor must have found both fields before any button can fire.
     */
    private EditText et_phone, et_code;

    /**
     * @param hasAccount the user has an account and password, which only changes the tip text
     */
    public PhoneBindDialog(Activity context, boolean hasAccount, DialogInterface.OnDismissListener listener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_phone_bind"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_bind_title"), false, false);
        setCancelable(false);
        setOnDismissListener(listener);

        TextView tv_tip = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_bind_tip"));
        // The tip text is the only thing hasAccount changes.
        tv_tip.setText(ResourceHelper.getStringById(mContext, hasAccount ? "ffunc_bind_tip_account" : "ffunc_bind_tip_visitor"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        et_code = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_code"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_send_code")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_bind")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_skip")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read before branching because both send-code and bind need it; final so the bind
        // callback can use it in the stored phone.
        final String phone = et_phone.getText().toString().trim();
        // Ids are resolved by name on each click, so the layout must define btn_skip,
        // btn_send_code and btn_bind.
        if (id == ResourceHelper.getIdByName(mContext, "id", "btn_skip")) {
            dismiss();
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "btn_send_code")) {
            // An empty phone stops here with a hint toast, and no request is sent.
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_phone_hint"), false, true);
                return;
            }
            // Success only shows a toast; the dialog stays open so the user can type the code.
            ApiClient.sendCode(mContext, phone, new ApiListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_code_sent"), false, true);
                }

                @Override
                public void onFailed(int code, String msg, JSONObject resp) {
                    ToastUtil.showToast(mContext, msg, false, true);
                }
            });
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "btn_bind")) {
            String code = et_code.getText().toString().trim();
            // Both fields are required. For example, a phone with an empty code shows the prompt
            // and sends nothing.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_input_phone_code"), false, true);
                return;
            }
            // The keyboard is hidden before the request, so it does not cover the toast that
            // follows.
            hideSoftInput();
            // The callback updates this same UserBean instance, so the in-memory current user gets
            // the new phone too.
            final UserBean user = LoginController.getInstance().getCurrUser();
            ApiClient.bindPhone(mContext, user.getToken(), phone, code, new ApiListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    // Stored as LoginController.loginSuccess stores a phone: "<areaCode>+<phone>".
                    user.setPhone(resp.optInt("areaCode", 86) + "+" + phone);
                    // The store is written only after the server accepted the bind, never on
                    // failure.
                    DBHelper.getInstance().saveUser(user);
                    ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_bind_success"), false, true);
                    // The dialog closes only after a successful bind, which runs the dismiss
                    // listener.
                    dismiss();
                }

                @Override
                public void onFailed(int code, String msg, JSONObject resp) {
                    // On failure the server message is shown and the dialog stays open for another
                    // try.
                    ToastUtil.showToast(mContext, msg, false, true);
                }
            });
        }
    }
}
