/*
 * Runs a heartbeat on its own thread. Roughly once a minute it posts the common SDK parameters, a
 * beat counter, the wait length and the current time as plain, unencrypted JSON to the report
 * host's /report/h path. When a reply has code 0 and data.offline equal to 1, it passes the
 * reply's msg to the given Handler and ends the loop. interrupt() ends it from outside, and failed
 * or unexpected replies are skipped until the next beat.
 */
package com.sollarix.psdk.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicThread extends Thread {
    private static final String TAG = "PeriodicThread";
    private String url = "https://fs.api.example";
    /**
     * Counts sent beats; the first request carries 1.
     */
    private int serialId = 0;
    private volatile boolean running = true;
    /**
     * The caller's own map, not a copy: the constructor adds the common fields to it, and every
     * beat rewrites serialId, blank and time in it.
     */
    private Map<String, Object> params;
    private Handler mHandler;

    public PeriodicThread(Map<String, Object> params, Handler handler) {
        url = url.replaceFirst("fs", "sbx");
        url += "/report/h";
        this.params = params;
        // Common fields are gathered only once, so extMap keeps the extJson value that existed
        // when the thread was built.
        ApiTask.assembleParams(SollaRix.getInstance().getMainActivity(), this.params);
        this.mHandler = handler;
        this.setUncaughtExceptionHandler(new ErrHandler());
    }

    @Override
    public void interrupt() {
        // Clearing the flag first ends the loop; the interrupt then wakes a sleeping beat early.
        running = false;
        super.interrupt();
        SDKLogger.d(TAG, "PeriodicThread interrupted");
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The wait is 60 to 69 seconds: Math.random() stays below 1, so 60 + 9.99…
                // truncates to at most 69.
                int blank = (int) (60 + Math.random() * 10);
                SDKLogger.d(TAG, String.format("PeriodicThread sleep %ss", blank));
                sleep(blank * 1000L);
                // Checked after waking, so a stop requested during the sleep sends no further
                // beat.
                if (!running) {
                    return;
                }
                serialId++;
                params.put("serialId", serialId);
                params.put("blank", blank);
                params.put("time", System.currentTimeMillis());

                SDKLogger.d(TAG, "URL: " + url);
                String paramString = new JSONObject(params).toString();
                SDKLogger.d(TAG, "Request: " + paramString);
                String resp = SDKUtils.httpConnect(url, "POST", "application/json", paramString);
                // Empty replies, non-zero codes and offline values other than 1 all wait for the
                // next beat.
                if (TextUtils.isEmpty(resp)) {
                    continue;
                }
                SDKLogger.d(TAG, "Response: " + resp);
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.getInt("code") != 0) {
                    continue;
                }
                String msg = jsonObject.getString("msg");
                JSONObject dataJson = jsonObject.getJSONObject("data");
                if (dataJson.getInt("offline") != 1) {
                    continue;
                }
                Message message = mHandler.obtainMessage();
                message.obj = msg;
                mHandler.sendMessage(message);
                // The loop ends after the first offline notice is sent.
                running = false;
            } catch (InterruptedException | IOException | JSONException e) {
                // When interrupt() was used, running is already false and the loop exits.
                // Interruptions go unlogged; other listed errors are logged, and the next beat
                // follows.
                if (!(e instanceof InterruptedException)) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                }
            }
        }
    }

    static class ErrHandler implements UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            // A started thread can't be started again: the heartbeat goes on in this same thread.
            t.run();
        }
    }
}
