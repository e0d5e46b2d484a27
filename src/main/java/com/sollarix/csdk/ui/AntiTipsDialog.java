/*
 * Shows a message with up to two buttons and a link that opens WebActivity on a rules page. A
 * button is hidden when its label is empty; when shown, a click first dismisses the dialog and
 * then calls its listener if one was given. The shorter constructor passes null for the left label
 * and listener, so only the right button appears.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

public class AntiTipsDialog extends BaseDialog {

    private TextView tv_msg;
    private Button btn_left, btn_right;
    private String content, btnLeft, btnRight;
    private View.OnClickListener lisLeft, lisRight;

    public AntiTipsDialog(Context context,
                          String content,
                          String btnRight, View.OnClickListener lisRight) {
        // A null left label hides the left button.
        this(context, content, null, null, btnRight, lisRight);
    }

    /**
     * The arguments are stored before initView because initView reads them to fill the text and
     * buttons.
     */
    public AntiTipsDialog(final Context context,
                          String content,
                          String btnLeft, View.OnClickListener lisLeft,
                          String btnRight, View.OnClickListener lisRight) {
        super(context);
        setContentView(ResourceHelper.getIdByName(context, "layout", "ffunc_dialog_anti_tips"));
        this.content = content;
        this.btnLeft = btnLeft;
        this.lisLeft = lisLeft;
        this.btnRight = btnRight;
        this.lisRight = lisRight;
        initView(context);
    }

    private void initView(final Context context) {
        tv_msg =  findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"));
        btn_left =  findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_left"));
        btn_right =  findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_right"));
        // An empty message leaves whatever text the layout defines.
        if(!TextUtils.isEmpty(content)){
            tv_msg.setText(content);
        }
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_read_anti")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the context the dialog was built with.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url","https://s-sdk.example/web/antiRules.html");
                context.startActivity(intent);
            }
        });
        // Visibility depends only on the label; a button with a label but a null listener still
        // dismisses.
        if (TextUtils.isEmpty(btnLeft)) {
            btn_left.setVisibility(View.GONE);
        } else {
            btn_left.setText(btnLeft);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal comes first, so the listener runs after this dialog is closed.
                    dismiss();
                    if (lisLeft != null) {
                        lisLeft.onClick(v);
                    }
                }
            });
        }
        if (TextUtils.isEmpty(btnRight)) {
            btn_right.setVisibility(View.GONE);
        } else {
            btn_right.setText(btnRight);
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (lisRight != null) {
                        lisRight.onClick(v);
                    }
                }
            });
        }
    }
}
