/*
 * Keeps one shared floating-window controller that LoginController builds after login, and
 * forwards show, hide, URL-open and award-bubble requests to it. createFloat first tears down any
 * existing view and polling thread. It then picks one of three view variants from floatType, but
 * falls back to the plain view when the sidebar content is empty or the package signature doesn't
 * match. queryAward starts a ScheduledThread whose results arrive on a main-looper Handler and
 * become a bubble count on the side view. The contact dialog is cached, rebuilt whenever the
 * cached one isn't showing, and receives activity results only while visible.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FloatSideView;
import com.sollarix.csdk.ui.FloatView;
import com.sollarix.csdk.ui.FloatView2;
import com.sollarix.utils.SignUtils;

import java.util.Objects;

import org.json.JSONObject;

public class Floating {

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * object.
     */
    private static Floating sFloat;

    protected AFloatView mFloatView;
    private ContactDialog cDialog;
    /**
     * Award-polling thread; queryAward and destroyFloat interrupt and drop the previous one, so a
     * new poll doesn't run beside an old one.
     */
    private ScheduledThread awardThread;

    public static String qiyuChatUrl = "";
    public static long qiyuCloseTime = 0L;

    public static synchronized Floating getInstance() {
        if (sFloat == null) {
            sFloat = new Floating();
        }
        return sFloat;
    }

    public void createFloat(Activity act, int floatType, String accountUrl, String customerUrl, String redContent) {
        // Removing the previous view's windows and stopping its polling first keeps repeated
        // logins from stacking float windows.
        destroyFloat();

        // The version is appended with "&", so customerUrl is expected to carry a query string
        // already; e.g. "...?a=1" becomes "...?a=1&sdkVersion=5.3.0".
        String versionedCustomerUrl = customerUrl + "&sdkVersion=5.3.0";
        // without sidebar content or with a foreign package signature only the plain float view is used
        if (TextUtils.isEmpty(redContent)
                || !Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(act))) {
            floatType = 0;
        }
        // 1 gives the side view and 2 the second float view; any other value, including the forced
        // 0, gives the plain FloatView without sidebar content.
        switch (floatType) {
            case 1:
                mFloatView = new FloatSideView(act, accountUrl, versionedCustomerUrl, redContent);
                break;

            case 2:
                mFloatView = new FloatView2(act, accountUrl, versionedCustomerUrl, redContent);
                break;

            default:
                mFloatView = new FloatView(act, accountUrl, versionedCustomerUrl);
        }
    }

    public void destroyFloat() {
        if (mFloatView != null) {
            mFloatView.removeAllWindow();
        }
        mFloatView = null;

        if (awardThread != null) {
            awardThread.interrupt();
        }
        awardThread = null;
    }

    public ContactDialog getContactDialog() {
        // A new dialog is built on the SDK's main activity when none exists or the last one was
        // closed, so a visible dialog is reused instead of duplicated.
        if (cDialog == null || !cDialog.isShowing()) {
            cDialog = new ContactDialog(FunSDK.getInstance().getMainAct());
        }
        return cDialog;
    }

    public void hideFloat() {
        if (mFloatView != null) {
            mFloatView.hideFloat();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cDialog != null && cDialog.isShowing()) {
            cDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void openFloatByUrl(String url) {
        if (mFloatView == null) return;

        // Only the two sidebar-capable variants can show a URL popup; with a plain FloatView the
        // call does nothing.
        if (mFloatView instanceof FloatSideView) {
            ((FloatSideView) mFloatView).showPopByWin(url);
        }
        if (mFloatView instanceof FloatView2) {
            ((FloatView2) mFloatView).showPopByWin(url);
        }
    }

    public void queryAward() {
        if (mFloatView == null) return;

        // A still-running poll is stopped so only the new thread delivers to the current view.
        if (awardThread != null && awardThread.isAlive()) {
            awardThread.interrupt();
            awardThread = null;
        }
        // The Handler is bound to the main looper so the bubble is created on the UI thread
        // although the response comes from the polling thread.
        awardThread = new ScheduledThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A missing or non-numeric awardNum throws inside this block and the empty catch
                // swallows it, so that poll result is simply skipped.
                try {
                    // msg.obj is the JSON string of the "data" object that ScheduledThread sends.
                    JSONObject resp = new JSONObject((String) msg.obj);
                    int awardNum = resp.getInt("awardNum");

                    // Zero or negative counts show no bubble.
                    if (awardNum <= 0) return;

                    // Checked again at delivery because the view may have been destroyed or
                    // replaced since the poll started; only FloatSideView shows bubbles.
                    if (mFloatView != null && mFloatView instanceof FloatSideView) {
                        ((FloatSideView) mFloatView).createBubble(awardNum);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        awardThread.start();
    }

    public void showFloat() {
        if (mFloatView != null) {
            mFloatView.showFloat();
        }
    }
}
