/*
 * Adds a reward bubble to the second-generation float ball: createBubble puts a red label with the
 * award count into the ball's parent layout and shows the red point, and a tap on the ball removes
 * the label before FloatView2's own click handling runs.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.utils.SDKUtils;

/**
 * 侧边栏悬浮球：二代悬浮球加奖励气泡
 */
public class FloatSideView extends FloatView2 {
    private TextView bubble;

    public FloatSideView(Activity mActivity, String accountUrl, String mCustomerUrl, String sideUrl) {
        super(mActivity, accountUrl, mCustomerUrl, sideUrl);
    }

    /**
     * 展示奖励气泡和红点
     * @param awardNum 奖励数
     */
    public void createBubble(int awardNum) {
        if (mParentView == null) {
            return;
        }
        // The label is built and added once; later calls only reposition it and change its text.
        if (bubble == null) {
            bubble = new TextView(mActivity);
            bubble.setTextColor(Color.WHITE);
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            bubble.setGravity(Gravity.CENTER);
            int px2 = SDKUtils.dip2px(mActivity, 2);
            // 2 dp doubled gives 4 dp of padding on each side.
            bubble.setPadding(px2 * 2, 0, px2 * 2, 0);
            bubble.setBackground(SDKUtils.cornerDrawable(Color.RED, SDKUtils.dip2px(mActivity, 8)));
            ((ViewGroup) mParentView).addView(bubble);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 气泡放在远离贴边的一侧
        params.addRule(mHintLocation == RIGHT ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
        bubble.setLayoutParams(params);
        // An award of 5 shows as "+5".
        bubble.setText("+" + awardNum);
        createRedPoint();
    }

    /**
     * 点击悬浮球时先移除气泡
     */
    @Override
    protected boolean directContact(String result) {
        if (bubble != null) {
            ((ViewGroup) mParentView).removeView(bubble);
            // Cleared so the next createBubble builds and adds a new label.
            bubble = null;
        }
        return super.directContact(result);
    }
}
