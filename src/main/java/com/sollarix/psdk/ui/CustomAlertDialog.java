/*
 * Builds a small alert dialog entirely in code, with no layout resource: a rounded 311dp panel
 * holding a centered message and up to two buttons. Callers set up a Builder through chained
 * setters, which only store the message, the button labels and the listeners. Calling create()
 * then constructs the dialog, adds a CustomAlertLayout as its content and wires each button. A
 * button whose label was never set is hidden, and the other button is widened to 200dp and
 * centered. Clicking a shown button first dismisses the dialog and then calls the stored listener,
 * if there is one.
 */
package com.sollarix.psdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.utils.SDKUtils;

/**
 * The window is prepared only by the one-argument constructor, which is the one Builder.create()
 * uses.
 */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context) {
        super(context);
        // This must run before any content is added, because requestWindowFeature throws once the
        // content view exists; create() adds the layout only after construction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The mask also covers FLAG_ALT_FOCUSABLE_IM, which is not in the flags value, so that
        // flag is cleared while FLAG_FULLSCREEN is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The transparent window background lets the rounded corners of the content panel show in
        // place of the default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * This constructor skips the title, fullscreen and background setup done by the other one, so
     * only the given theme applies.
     */
    public CustomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    /**
     * Nothing is built until create(), so setters can be called in any order, and a later call to
     * the same setter replaces the earlier value.
     */
    public static class Builder {

        private Context mContext;
        /**
         * A null button label makes create() hide that button, and a null or empty message hides
         * the message view.
         */
        private String msg, positiveButtonText, negativeButtonText;

        private DialogInterface.OnClickListener
                positiveButtonClickListener, negativeButtonClickListener;

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Create the custom dialog
         */
        public CustomAlertDialog create() {

            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            CustomAlertLayout layout = new CustomAlertLayout(mContext);
            // The wrapper only wraps its content; the 311dp width comes from the inner panel built
            // by CustomAlertLayout.
            dialog.addContentView(layout,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // The message is passed even when it is null, and the layout then hides its text view
            // instead of showing empty text.
            layout.setMsg(msg);

            // set the positive button
            if (positiveButtonText != null) {
                layout.getPositiveBtn().setText(positiveButtonText);
                layout.getPositiveBtn().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs, and with a null
                        // listener the click only dismisses.
                        dialog.dismiss();
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                layout.getPositiveBtn().setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getNegativeBtn().getLayoutParams();
                lp.width = SDKUtils.dip2px(mContext, 200);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            // set the negative button
            if (negativeButtonText != null) {
                layout.getNegativeBtn().setText(negativeButtonText);
                layout.getNegativeBtn().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                layout.getNegativeBtn().setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getPositiveBtn().getLayoutParams();
                lp.width = SDKUtils.dip2px(mContext, 200);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            return dialog;
        }

        /**
         * The string resource is resolved right here, at setter time, rather than later in
         * create().
         */
        public Builder setMsg(int messageId) {
            this.msg = mContext.getString(messageId);
            return this;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        /**
         * A null listener still shows the button, and clicking it then only dismisses the dialog.
         */
        public Builder setNegativeButton(int textId,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = mContext.getString(textId);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = mContext.getString(textId);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * This is a non-static inner class of Builder, and its own mContext field shadows the
         * Builder's. Its constructor builds the panel, the message view and then the buttons, in
         * that order, because the buttons are placed BELOW the message view's id.
         */
        public class CustomAlertLayout extends RelativeLayout {

            /**
             * This id is given to the message view so that both buttons can anchor below it.
             */
            public static final int ID_MSG = 1001;
            private Context mContext;
            private RelativeLayout mLayout;
            private TextView msgTv;
            private Button negativeBtn, positiveBtn;

            public CustomAlertLayout(Context context) {
                super(context);
                this.mContext = context;
                initLayout();
                initMsgTv();
                initButtons();
            }


            /**
             * Both buttons share a 36dp height and 24dp side and bottom margins. They start with
             * WRAP_CONTENT width, pinned to opposite parent edges, and create() may later change
             * one of them to 200dp and centered.
             */
            private void initButtons() {
                negativeBtn = new Button(mContext);
                //buttons
                RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36.0F));

                btnParams.addRule(RelativeLayout.BELOW, ID_MSG);
                btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                btnParams.setMargins(SDKUtils.dip2px(mContext, 24.0F), 0,
                        SDKUtils.dip2px(mContext, 24.0F), SDKUtils.dip2px(mContext, 24.0F));

                negativeBtn.setLayoutParams(btnParams);
                // btnSelector receives two colors and a 6dp corner radius; the positive button
                // gets its own pair of colors the same way.
                negativeBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#F9FAFC"), Color.parseColor("#DCDCDD"),
                        SDKUtils.dip2px(mContext, 6.0F)));
                negativeBtn.setTextColor(Color.parseColor("#BFBFBF"));
                negativeBtn.setTextSize(16.0F);

                mLayout.addView(negativeBtn);

                positiveBtn = new Button(mContext);
                //buttons
                RelativeLayout.LayoutParams positiveBtnParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36.0F));

                positiveBtnParams.addRule(RelativeLayout.BELOW, ID_MSG);
                positiveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                positiveBtnParams.setMargins(SDKUtils.dip2px(mContext, 24.0F), 0,
                        SDKUtils.dip2px(mContext, 24.0F), SDKUtils.dip2px(mContext, 24.0F));

                positiveBtn.setLayoutParams(positiveBtnParams);
                positiveBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#3C84FE"), Color.parseColor("#0070C9"),
                        SDKUtils.dip2px(mContext, 6.0F)));
                positiveBtn.setTextColor(Color.WHITE);
                positiveBtn.setTextSize(16.0F);

                mLayout.addView(positiveBtn);
            }

            /**
             * This creates the visible 311dp-wide panel with an 8dp-rounded background. The
             * message and the buttons are added to mLayout, not directly to this outer
             * RelativeLayout.
             */
            private void initLayout() {
                mLayout = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        SDKUtils.dip2px(mContext, 311.0F), LayoutParams.WRAP_CONTENT);
                mLayout.setLayoutParams(layoutParams);
                //background
                mLayout.setBackground(SDKUtils.cornerDrawable(Color.parseColor("#F9FAFC"),
                        SDKUtils.dip2px(mContext, 8.0F)));
                addView(mLayout);
            }

            private void initMsgTv() {
                msgTv = new TextView(mContext);
                RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tvParams.setMargins(SDKUtils.dip2px(mContext, 24.0F),
                        SDKUtils.dip2px(mContext, 24.0F), SDKUtils.dip2px(mContext, 24.0F),
                        SDKUtils.dip2px(mContext, 24.0F));
                msgTv.setLayoutParams(tvParams);
                // The 60dp minimum keeps some height above the buttons even when the message is a
                // single short line.
                msgTv.setMinHeight(SDKUtils.dip2px(mContext, 60.0F));
                msgTv.setTextColor(Color.parseColor("#282828"));
                msgTv.setTextSize(15.0F);
                msgTv.setId(ID_MSG);
                msgTv.setGravity(Gravity.CENTER);
                mLayout.addView(msgTv);
            }

            public Button getNegativeBtn() {
                return negativeBtn;
            }

            public Button getPositiveBtn() {
                return positiveBtn;
            }

            /**
             * Null or empty text sets the message view to GONE instead of leaving an empty 60dp
             * block.
             */
            public void setMsg(String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    msgTv.setText(msg);
                } else {
                    msgTv.setVisibility(View.GONE);
                }
            }
        }

    }

}
