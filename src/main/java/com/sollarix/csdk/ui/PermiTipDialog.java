/*
 * Shows a non-cancelable dialog that lists the permissions in a JSON array, one TextView row per
 * object, and closes through its confirm button. The caller picks up again in the dismiss listener
 * passed to the constructor.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the permissions the game asks for, each entry {"name": ..., "desc": ...}. The button closes
 * the dialog, and the listener runs on dismiss.
 */
public class PermiTipDialog extends BaseDialog {

    public PermiTipDialog(Context context, JSONArray permissions, DialogInterface.OnDismissListener listener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_permi_tip"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_permi_title"), false, false);
        setCancelable(false);
        setOnDismissListener(listener);

        LinearLayout llPermissions = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_permissions"));
        int padding = SDKUtils.dip2px(mContext, 6);
        // An empty array adds no rows, but the dialog still shows with only its title and button.
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject item = permissions.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so a malformed element does not abort
            // the list.
            if (item == null) {
                continue;
            }
            TextView tv = new TextView(mContext);
            tv.setPadding(0, padding, 0, padding);
            tv.setTextColor(ResourceHelper.getColorById(mContext, "ffunc_text_dark"));
            // A missing key gives an empty string through optString, so a row can read "：desc" or
            // "name：".
            tv.setText(item.optString("name") + "：" + item.optString("desc"));
            llPermissions.addView(tv);
        }

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only way out because setCancelable(false) blocks the back key;
                // dismissing fires the listener set above.
                dismiss();
            }
        });
    }
}
