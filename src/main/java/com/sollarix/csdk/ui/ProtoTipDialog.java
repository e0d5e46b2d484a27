package com.sollarix.csdk.ui;

import android.content.Context;
import android.view.View;

import com.sollarix.utils.ResourceHelper;

/**
 * The privacy tip of the first start: asks the user to agree to the user agreement and the privacy
 * policy. Either button closes the dialog before its callback runs.
 */
public class ProtoTipDialog extends BaseDialog {

    public interface ReadCallBack {
        void agree();

        void denial();
    }

    public ProtoTipDialog(Context context, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_proto_tip"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_tip_title"), false, false);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.agree();
            }
        });
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_deny")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.denial();
            }
        });
    }
}
