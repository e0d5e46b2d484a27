package com.sollarix.csdk.ui;

import android.content.Context;

/**
 * The privacy tip of the first start: asks the user to agree to the user agreement and the privacy
 * policy, with ProtocolDialog's agree and deny buttons.
 */
public class ProtoTipDialog extends ProtocolDialog {

    public ProtoTipDialog(Context context, ReadCallBack callBack) {
        super(context, "ffunc_proto_tip", "ffunc_tip_title", callBack);
    }
}
