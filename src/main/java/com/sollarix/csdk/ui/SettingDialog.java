/*
 * Builds the personal-center dialog from the current user and preferences. It shows the phone or
 * user name with a matching icon, binds a switch to the "isAutoLogin" preference, and logs out
 * through FunSDK. The switch writes the preference on each change, with no separate save step.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

/**
 * Personal center: the current user, the auto-login switch (SP "isAutoLogin", read by
 * LoginController.login) and logout.
 */
public class SettingDialog extends BaseDialog {

    public SettingDialog(Activity context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_setting"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_setting_title"), false, true);

        UserBean user = LoginController.getInstance().getCurrUser();
        // With no signed-in user, the icon and name keep the layout's defaults, and the switch and
        // logout still work.
        if (user != null) {
            ImageView iv_icon = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_user_icon"));
            TextView tv_uname = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"));
            // A bound phone takes precedence: such a user is shown by phone number with the phone
            // icon, not by user name.
            if (!TextUtils.isEmpty(user.getPhoneNum())) {
                iv_icon.setBackground(mContext.getResources().getDrawable(
                        ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_phone")));
                tv_uname.setText(user.getPhoneNum());
            } else {
                iv_icon.setBackground(mContext.getResources().getDrawable(
                        ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_user")));
                tv_uname.setText(user.getUName());
            }
        }

        Switch sw_auto = findViewById(ResourceHelper.getIdByName(mContext, "id", "sw_auto_login"));
        // Defaults to true when the key has never been saved, so auto-login is on until the user
        // turns it off.
        sw_auto.setChecked(SDKUtils.getSP(mContext, "isAutoLogin", true));
        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved with apply on every toggle, so it reaches the next login check without any
                // further step.
                SDKUtils.saveSP(mContext, "isAutoLogin", isChecked);
            }
        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_logout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps the dialog from staying over whatever logout shows next.
                dismiss();
                FunSDK.getInstance().logout();
            }
        });
    }
}
