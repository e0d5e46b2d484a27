/*
 * Polls a server endpoint for award data on a background thread about every five to six minutes
 * and hands each successful result to the Handler given at construction. Each round builds
 * parameters from the current user's token and role, encrypts them with RsaUtil into a {"content":
 * ...} body, posts it, decrypts the reply's content and, when code is 0, sends the data object's
 * JSON string as a Message. Polling stops when interrupt() clears the running flag or the server
 * returns queryAwardStrategy -1 or 1. I/O and JSON errors are caught and the loop simply waits for
 * the next round. Other uncaught exceptions re-enter run() on the same thread through ErrHandler.
 */
package com.sollarix.csdk.contro;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledThread extends Thread {

    private static final String TAG = ScheduledThread.class.getSimpleName();

    /**
     * Volatile because interrupt() writes it from another thread while the loop reads it.
     */
    private volatile boolean running = true;

    private Handler mHandler;

    public ScheduledThread(Handler handler) {
        mHandler = handler;

        // Installed before start so any exception outside the caught types restarts polling
        // instead of ending the thread.
        this.setUncaughtExceptionHandler(new ErrHandler());
    }

    static class ErrHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            // A started thread can't be started again: polling goes on in this same thread.
            thread.run();
        }
    }

    private void sleep() {
        // Once stopped, no wait happens, so the loop exits right away.
        if (!running) {
            return;
        }

        // Math.random is in [0,1), giving 300 to 359 seconds after truncation; e.g. 0.5 gives 330
        // s, passed on as 330000 ms.
        int time = (int) (300 + Math.random() * 60);
        SDKLogger.d(TAG, String.format("ScheduledThread sleep %ss ......", time));

        try {
            // An interrupt ends the wait early. Whether polling continues then depends on running.
            sleep(time * 1000L);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void interrupt() {
        // Clearing the flag before the interrupt makes the loop exit after the current round
        // instead of sleeping again.
        running = false;
        super.interrupt();
        SDKLogger.d(TAG, "ScheduledThread interrupted");
    }

    @Override
    public void run() {
        do {
            try {
                // The request URL is built by replacing the first "fs" in the string with "zs".
                String urlStr = "https://fs.gamesdk.example/red-envelope/sdk/tips".replaceFirst("fs", "zs");
                SDKLogger.d(TAG, "URL: " + urlStr);

                Map<String, Object> params = new ArrayMap<>();
                // These lookups need a current user and role; a NullPointerException here isn't
                // caught below, so the finally still waits once and then ErrHandler reruns run().
                params.put("token", LoginController.getInstance().getCurrUser().getToken());
                params.put("serverId", FunSDK.getInstance().getRoleBean().getServerId());
                params.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                ApiTask.assembleParams(FunSDK.getInstance().getMainAct(), params);

                String jsonStr = ApiTask.map2jsonStr(params);

                jsonStr = "{\"content\":\"" + RsaUtil.rsaEncrypt(jsonStr) + "\"}";
                jsonStr = SDKUtils.httpConnect(urlStr, "POST", "application/json", jsonStr);

                // An empty body is turned into an IOException so it is handled like a network
                // error and retried next round.
                if (TextUtils.isEmpty(jsonStr)) {
                    throw new IOException("response body is null");
                }

                jsonStr = new JSONObject(jsonStr).getString("content");
                jsonStr = RsaUtil.rsaDecrypt(jsonStr);
                SDKLogger.d(TAG, "Response: " + jsonStr);

                JSONObject respJson = new JSONObject(jsonStr);
                // A non-zero code is turned into a JSONException and treated like any other failed
                // round.
                if (respJson.getInt("code") == 0) {
                    JSONObject data = respJson.getJSONObject("data");
                    Message msg = mHandler.obtainMessage();
                    msg.obj = data.toString();
                    // The message is sent before the strategy check, so a final result is still
                    // delivered.
                    mHandler.sendMessage(msg);

                    int strategy = data.getInt("queryAwardStrategy");
                    // Strategy -1 or 1 stops polling after this round; any other value keeps it
                    // going.
                    if (strategy == -1 || strategy == 1) {
                        running = false;
                    }
                } else {
                    throw new JSONException("content code != 0");
                }
            } catch (IOException | JSONException e) {
            } finally {
                // In finally, so every round, whether it succeeded or failed, waits before the
                // next one; the wait is skipped once running is false.
                sleep();
            }
        } while (running);
    }
}
