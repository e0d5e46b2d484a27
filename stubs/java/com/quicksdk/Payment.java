// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;

/**
 * Billing stand-in: no money moves, so every order is answered unpaid unless a test has called
 * setPaid(true). Results come back on the main thread.
 */
public class Payment {
    private static final String TAG = "QuickPayment";
    private static final Payment INSTANCE = new Payment();

    private boolean paid;
    private OrderInfo lastOrderInfo;

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        lastOrderInfo = orderInfo;
        final boolean isPaid = paid;
        Log.d(TAG, "pay cpOrderID=" + orderInfo.getCpOrderID() + " goods=" + orderInfo.getGoodsName()
                + " x" + orderInfo.getCount() + " amount=" + orderInfo.getAmount() + " paid=" + isPaid);
        new Handler(Looper.getMainLooper()).post(() -> {
            PayNotifier notifier = QuickSDK.getInstance().getPayNotifier();
            if (notifier == null) return;
            if (isPaid) {
                notifier.onSuccess("QK" + System.currentTimeMillis(), orderInfo.getCpOrderID(), orderInfo.getExtrasParams());
            } else {
                notifier.onFailed(orderInfo.getCpOrderID(), "未支付", "");
            }
        });
    }

    /** Only tests call this: marks the following orders as paid (true) or unpaid (false). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public OrderInfo getLastOrderInfo() {
        return lastOrderInfo;
    }
}
