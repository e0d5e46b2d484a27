/*
 * Base for the SDK's dialogs. Every constructor registers the dialog in LoginController's dialog
 * list, and dismiss removes it again, while dismissNotRemove hides it but leaves it registered.
 * init sets the window to have no title, full screen, hardware acceleration, a transparent
 * background and no cancel on outside touch. setContentView(View) sizes the window to the screen's
 * short side minus a margin by half the long side, and setView fills the shared title bar once a
 * layout holding it is set.
 */
package com.sollarix.csdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollarix.csdk.contro.LoginController;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class BaseDialog extends Dialog {
    /**
     * Set only by the single-argument constructor; after the two-argument one it is null and
     * hideSoftInput does nothing.
     */
    private InputMethodManager inputManager;
    protected Context mContext;
    protected BaseDialog cacheDialog;

    public BaseDialog(Context context) {
        super(context);
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        init(context);
    }

    /**
     * Shows the loading layout with the given cancel behaviour.
     */
    public BaseDialog(Context context, boolean cancelable) {
        super(context);
        init(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_loading"));
        setCancelable(cancelable);
    }

    private void init(Context context) {
        this.mContext = context;
        LoginController.getInstance().getDialogs().add(this);
        // A window feature must be requested before any content view is set, which init does
        // before subclasses set theirs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setFlags sets each bit in the mask to its value in the first argument, so FULLSCREEN is
        // set and ALT_FOCUSABLE_IM is cleared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
    }

    public void dismiss() {
        super.dismiss();
        cacheDialog = null;
        // Keeps the controller's list matching the dialogs that are still open.
        LoginController.getInstance().getDialogs().remove(this);
    }

    /**
     * Hides the window but keeps the dialog registered and keeps cacheDialog.
     */
    public void dismissNotRemove(){
        super.dismiss();
    }

    protected void hideSoftInput() {
        if (inputManager != null && inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * On a 1080 x 1920 screen at density 3, margin is 120 px, so width is 1080 - 120 = 960 and
     * height is 1920 / 2 = 960. The orientation does not matter, because the short and long sides
     * are picked first.
     */
    public int[] onLayoutCallBack() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                mContext.getResources().getDisplayMetrics());
        Point mScreenSize = SDKUtils.getScreenSize(mContext);
        int short_side;
        int long_side;
        //先预置短边 再预置长边
        if (mScreenSize.x<mScreenSize.y){
            short_side=mScreenSize.x;
            long_side=mScreenSize.y;
        }else{
            short_side=mScreenSize.y;
            long_side=mScreenSize.x;
        }
        lp.width = short_side - margin;
        lp.height = long_side / 2;
        dialogWindow.setAttributes(lp);
        return new int[]{lp.width, lp.height};
    }

    @Override
    public void setContentView(View view) {
        // The computed size goes to both the window attributes and the view's layout params;
        // content set by resource id does not pass through this method.
        int[] size = onLayoutCallBack();
        super.setContentView(view, new ViewGroup.LayoutParams(size[0], size[1]));
    }

    /**
     * 设置标题显隐
     *
     * @param title      标题
     * @param isShowLeft 左边按钮
     * @param isShowRight 右边按钮，点击关闭对话框
     */
    public void setView(String title, boolean isShowLeft, boolean isShowRight) {
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(title);
        // The current layout must contain title_name, title_left and title_right, so setView is
        // called after setContentView.
        ImageView iv_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        if (isShowLeft) {
            iv_left.setVisibility(View.VISIBLE);
        } else {
            iv_left.setVisibility(View.GONE);
        }
        ImageView iv_right = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right"));
        if (isShowRight) {
            iv_right.setVisibility(View.VISIBLE);
            // The right button closes through dismiss, so it also unregisters the dialog.
            iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            iv_right.setVisibility(View.GONE);
        }
    }
}
