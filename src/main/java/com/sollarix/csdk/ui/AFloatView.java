/*
 * Holds the shared state of a floating button that subclasses show, hide and remove: the host
 * activity, screen size, drag coordinates, the side it is docked to and its window layout
 * parameters. initFloatWindowManage must run after mActivity is set and before the view is added,
 * because it reads the activity to fill wManager, the screen size and wmParams. directContact
 * reopens the contact dialog when the chat was closed less than three minutes ago.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.SDKUtils;

public abstract class AFloatView {

	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int TOP = 3;
	public static final int BOTTOM = 4;

	public View mParentView;
	public Activity mActivity;
	/**
	 * Static, so all instances share the window manager of whichever activity last ran
	 * initFloatWindowManage.
	 */
	public static WindowManager wManager;
	public WindowManager.LayoutParams wmParams;
	public int mHintLocation=LEFT;
	public int screenHeight;
	public int screenWidth;
	public CountDownTimer mOutTimer;
	public String mCustomerUrl="";
	public float movedX;
	public float movedY;
	public float xInScreen;
	public float yInScreen;
	public float xDownInScreen;
	public float yDownInScreen;
	public abstract void removeAllWindow();
	public abstract void showFloat();
	public abstract void hideFloat();

	public void initFloatWindowManage(){

		wManager = mActivity.getWindowManager();
		screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
		screenHeight = mActivity.
				getResources().getDisplayMetrics().heightPixels;
		// 设置LayoutParams(全局变量）相关参数
		wmParams = new WindowManager.LayoutParams();

		wmParams.format = PixelFormat.RGBA_8888;
		// 设置图片格式，效果为背景透明

		wmParams.flags =  WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.gravity = Gravity.START | Gravity.TOP;
		// 调整悬浮窗口至左上角

		// 以屏幕左上角为原点，设置x、y初始值
		wmParams.x = 0;
		// The view starts at the left edge, half way down; on a 1920 px tall screen y is 960.
		wmParams.y = screenHeight/2;

		// 设置悬浮窗口长宽数据
		wmParams.width = SDKUtils.dip2px(mActivity,54);
		// The window is a 54 dp square, converted to pixels for the current display.
		wmParams.height = SDKUtils.dip2px(mActivity,54);

	}
	/**
	 * 直接联系客服
	 *
	 * @return 如果超过有效期则返回false
	 */
	protected boolean directContact(String result) {
		// 如果客服在有效期内（关闭后3分钟内），直接跳转
		long sinceClose = System.currentTimeMillis() - Floating.qiyuCloseTime;
		// 180000 ms is three minutes; both a non-empty chat URL and a recent close are needed,
		// otherwise false is returned and the caller must handle contact itself.
		if (!TextUtils.isEmpty(Floating.qiyuChatUrl) && sinceClose <= 180000L) {
			Floating.getInstance().getContactDialog().show(result, mCustomerUrl);
			return true;
		}
		return false;
	}


}
