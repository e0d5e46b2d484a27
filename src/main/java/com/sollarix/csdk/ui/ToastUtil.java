/*
 * Builds toasts from the SDK's own layouts, found by resource name through ResourceHelper.
 * showAutoLoginToast shows a long, top-aligned login message whose icon and text depend on whether
 * a phone number is given. showToast shows any text in a custom layout, short or long, and
 * optionally centered.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollarix.utils.ResourceHelper;

public class ToastUtil {

    public static void showAutoLoginToast(Context context, String userName, String phone) {
        Toast toast = new Toast(context);
        // Inflated without a parent because the toast owns the view, so root layout parameters
        // from the XML are not applied.
        @SuppressLint("InflateParams")
        ViewGroup toastView = (ViewGroup) LayoutInflater.from(context).inflate(
                ResourceHelper.getIdByName(context, "layout", "ffunc_logined_tip"), null,
                false);
        TextView tv_content = toastView.findViewById(ResourceHelper.getIdByName(context, "id",
                "toast_content2"));
        tv_content.setSingleLine(true);
        tv_content.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Selection is what lets a single-line MARQUEE text scroll.
        tv_content.setSelected(true);
        tv_content.setFocusable(true);
        tv_content.setFocusableInTouchMode(true);
        ImageView imageView = toastView.findViewById(ResourceHelper.getIdByName(context, "id",
                "iv_user_icon"));

        // A non-empty phone wins; otherwise userName is shown, and a null userName appears as the
        // text null.
        if (!TextUtils.isEmpty(phone)) {
            imageView.setBackground(
                    context.getResources().getDrawable(ResourceHelper.getIdByName(context, "drawable", "ffunc_ic_phone")));
            tv_content.setText(phone + ResourceHelper.getStringById(context, "ffunc_login_success"));
        } else {
            imageView.setBackground(
                    context.getResources().getDrawable(ResourceHelper.getIdByName(context, "drawable", "ffunc_ic_user")));
            tv_content.setText(userName + ResourceHelper.getStringById(context, "ffunc_login_success"));
        }

        toast.setView(toastView);
        if (context.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the toast view is asked to lay out as if fullscreen.
            toast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        // Pinned to the top with a 20 px downward offset.
        toast.setGravity(Gravity.TOP,0,20);
        toast.show();
    }

    public static void showToast(Context context, String content, boolean isLong, boolean isCenter) {
        // makeText sets the duration from isLong; the default view it creates is replaced below
        // with the custom layout.
        Toast toast = Toast.makeText(context, content, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        @SuppressLint("InflateParams")
        ViewGroup toastView = (ViewGroup) LayoutInflater.from(context).inflate(
                ResourceHelper.getIdByName(context, "layout", "ffunc_layout_toast"), null,
                false);
        TextView textView = toastView.findViewById(ResourceHelper.getIdByName(context, "id",
                "ffunc_toast_content1"));
        textView.setText(content);
        toast.setView(toastView);
        // Without isCenter the platform's default toast position is kept.
        if(isCenter){
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
