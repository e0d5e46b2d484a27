/*
 * Collects a name and an ID-card number and sends them with the current user's token for real-name
 * verification. A reward text from LoginController is shown when it has one. The close control and
 * the submit button share one onClick. Closing reports fail() with a cancel text. A successful
 * reply dismisses the dialog and reports the age. A failed reply keeps the dialog open.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;

import org.json.JSONObject;

/**
 * Real-name verification of the current user. When forced the only way out is a successful
 * verification; otherwise the close control gives up with fail().
 */
public class RealNameDialog extends BaseDialog implements View.OnClickListener {

    public interface VerifyCallBack {
        void fail(String desc);

        void success(int age);
    }

    private EditText et_name, et_id_card;
    private VerifyCallBack callBack;

    public RealNameDialog(Activity context, boolean forced, VerifyCallBack callBack) {
        super(context);
        this.callBack = callBack;
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_real_name"));
        // The third argument is !forced, so the close control is offered only when verification is
        // not forced.
        setView(ResourceHelper.getStringById(mContext, "ffunc_real_title"), false, !forced);
        // The back key cannot close the dialog, so the close control and a successful submit are
        // the only exits.
        setCancelable(false);

        // The reward of the init reply's idCardCertReward, e.g. {"desc": "实名认证送..."}.
        JSONObject reward = LoginController.getInstance().getIdVerifyReward();
        // Uses "desc" when present, otherwise "content", otherwise "". An empty text leaves
        // tv_reward at its layout visibility.
        String rewardText = reward.optString("desc", reward.optString("content"));
        if (!TextUtils.isEmpty(rewardText)) {
            TextView tv_reward = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_reward"));
            tv_reward.setText(rewardText);
            tv_reward.setVisibility(View.VISIBLE);
        }

        et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_real_name"));
        et_id_card = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_id_card"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_submit")).setOnClickListener(this);
        // Replaces the plain dismiss that setView gave the close control.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismisses before reporting, so fail() always sees the dialog already closed.
        if (id == ResourceHelper.getIdByName(mContext, "id", "title_right")) {
            dismiss();
            callBack.fail(ResourceHelper.getStringById(mContext, "ffunc_real_cancel"));
        } else if (id == ResourceHelper.getIdByName(mContext, "id", "btn_submit")) {
            String name = et_name.getText().toString().trim();
            String idCard = et_id_card.getText().toString().trim();
            // Both fields are required. If either is empty after trimming, only a prompt toast is
            // shown.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_input_name_id"), false, true);
                return;
            }
            hideSoftInput();
            // The current user's token identifies who is being verified.
            ApiClient.realName(mContext, LoginController.getInstance().getCurrUser().getToken(), name, idCard, new ApiListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    // Closes only on success. A reply without "age" reports 0 through optInt.
                    dismiss();
                    callBack.success(resp.optInt("age"));
                }

                @Override
                public void onFailed(int code, String msg, JSONObject resp) {
                    // The server message is shown and the form stays filled for a retry.
                    ToastUtil.showToast(mContext, msg, false, true);
                }
            });
        }
    }
}
