package com.sollarix.csdk.ui;

import android.content.Context;
import android.view.View;

import com.sollarix.utils.ResourceHelper;

/**
 * AntiTipsDialog without the anti-addiction rules link. With setCanDismiss(false) the dialog stays
 * up when its buttons are clicked; the button listeners still run.
 */
public class NormalDialog extends AntiTipsDialog {

    private boolean canDismiss = true;

    public NormalDialog(Context context,
                        String content,
                        String btnLeft, View.OnClickListener lisLeft,
                        String btnRight, View.OnClickListener lisRight) {
        super(context, content, btnLeft, lisLeft, btnRight, lisRight);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_read_anti")).setVisibility(View.GONE);
    }

    public void setCanDismiss(boolean canDismiss) {
        this.canDismiss = canDismiss;
    }

    @Override
    public void dismiss() {
        if (canDismiss) {
            super.dismiss();
        }
    }
}
