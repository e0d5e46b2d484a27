// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams);

    void onFailed(String cpOrderID, String message, String trace);

    void onCancel(String cpOrderID);
}
