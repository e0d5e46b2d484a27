/*
 * Builds and sends the SDK's server requests: post makes one call and poll repeats a call until it
 * succeeds or runs out of attempts, each on a TaskScheduler task. Inside the background step,
 * assembleParams adds game, channel and device fields to a private copy of the caller's map,
 * map2jsonStr turns it into JSON, and RsaUtil encrypts it into a {"content": ...} body. Most
 * replies are decrypted the same way before parsing. Each task's onSuccess maps the reply's code,
 * msg and data fields onto ApiListener callbacks and ends with onCompleted. The static extJson,
 * taken from the extra object of each post reply, is sent back as extMap in later requests.
 */
package com.sollarix.psdk.task;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SecTool;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {
    private static final String TAG = "ApiTask";
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final int RESPONSE_STATUS_OK = 0;

    /**
     * Last extra object from a post reply. It is null until one arrives and goes back to null
     * after any reply without one. It is written on the worker thread and read by later
     * assembleParams calls.
     */
    private static JSONObject extJson;

    /**
     * 加入公共参数
     */
    public static void assembleParams(Context context, Map<String, Object> params) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        // Only extra keeps a caller-supplied value; every other key set here overwrites whatever
        // the caller put under the same name.
        params.put("gameId", SollaRix.getInstance().getGameId());
        // sdkTypeId falls back to 1002 when the channel parameters lack ffpSDKId; post tests the
        // same key against the same default.
        params.put("sdkTypeId", SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002));
        params.put("subChannelId", SollaRix.getInstance().getChannelId());
        params.put("idfa", SDKUtils.getUUID(context));
        params.put("imei", SDKUtils.getIMEI(context, true));
        params.put("androidId", SDKUtils.getAndroidID(context));
        // deviceId prefers the value from the one-argument getIMEI and falls back to the OAID only
        // when that value is null or empty.
        String deviceId = SDKUtils.getIMEI(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdentifier.getOAID();
        }
        params.put("deviceId", deviceId);
        params.put("macAddress", SDKUtils.getMacAddress(context));
        params.put("model", SDKUtils.getModel());
        // release is "AND" plus the OS release, with "+Harmony" and the Harmony version appended
        // on Harmony devices.
        if (SDKUtils.isHarmonyOs()) {
            params.put("release", "AND" + SDKUtils.getRelease() + "+Harmony" + SDKUtils.getHarmonyVersion());
        } else {
            params.put("release", "AND" + SDKUtils.getRelease());
        }
        params.put("version", "5.3.0");
        params.put("session", SDKUtils.getSession());
        // Keeps a caller-supplied extra, even a null one, and otherwise sends an empty string, so
        // the key is always present.
        params.put("extra", params.containsKey("extra") ? params.get("extra") : "");
        params.put("extMap", extJson != null ? extJson.toString() : "");
    }

    /**
     * map参数转字符串，特殊符号URLEncoder编码，'&'和'='之间并去掉'&'的末尾
     *
     * @return 如需要转化为form格式调用
     */
    public static String map2formStr(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        String formStr = "";
        // Keys follow the map's iteration order and go in raw; only values are URL-encoded, and a
        // null value becomes "key=" with nothing after it.
        for (Object key : map.keySet()) {
            String value = "";
            if (map.get(key) != null) {
                try {
                    value = URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            formStr += key + "=" + value + "&";
        }
        // An empty map returns "" here, before lastIndexOf would return -1.
        if (formStr.isEmpty()) {
            return formStr;
        }
        // Drops the trailing '&'. For example, {a=1, b=x y} builds "a=1&b=x+y&" and returns
        // "a=1&b=x+y".
        return formStr.substring(0, formStr.lastIndexOf("&"));
    }

    /**
     * map参数转字符串
     */
    public static String map2jsonStr(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        // An empty map gives "{}", while a null map gives an empty string.
        return new JSONObject(map).toString();
    }

    /**
     * Shows the dialog on the calling thread before scheduling, and each callback dismisses it.
     * The listener gets onResponse with the reply's data on code 0. Otherwise it gets onFailed
     * with -1 for a transport, cancel or task failure, -2 for an unparseable reply, or the
     * server's own code.
     */
    public static void post(final Context context, final String url, final Map<String, Object> params, final Dialog dialog, final ApiListener listener) {
        if (dialog != null) {
            dialog.show();
        }
        // A private copy, so assembleParams, which runs later on the worker thread, never adds
        // keys to the caller's map.
        final Map<String, Object> realParams = new ArrayMap<>();
        if (params != null) {
            realParams.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public void onCancel() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                // Cancellation reports -1 but, unlike onSuccess, does not call onCompleted.
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

            @Override
            public void onFail(Throwable t) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                String realUrl = url;
                // Relative paths get the default host prefixed; a url that already starts with
                // http is used unchanged.
                if (!realUrl.startsWith("http")) {
                    realUrl = "https://fs.api.example" + url;
                }
                // Only the report path is sent to another host, by rewriting the first "fs" in the
                // URL.
                if (Objects.equals("/report/c/r", url)) {
                    realUrl = realUrl.replaceFirst("fs", "sbj");
                }
                SDKLogger.d(TAG, "URL: " + realUrl);
                // Common fields are added at send time, so extMap carries the extJson left by the
                // latest reply parsed before this point.
                ApiTask.assembleParams(context, realParams);
                String paramString = ApiTask.map2jsonStr(realParams);
                SDKLogger.d(TAG, "Request: " + paramString);
                try {
                    String cipher = RsaUtil.rsaEncrypt(paramString);
                    String body;
                    // The report endpoint of the platform SDK also carries a signature of the cipher
                    if (SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002) == 1002 && Objects.equals("/report/c/r", url)) {
                        body = "{\"content\":\"" + cipher + "\", \"sec\":\"" + new SecTool().enCode(context, cipher) + "\"}";
                    } else {
                        body = "{\"content\":\"" + cipher + "\"}";
                    }
                    // A null result from httpConnect becomes a null task result, which onSuccess
                    // reports as a -1 error.
                    String resp = SDKUtils.httpConnect(realUrl, "POST", "application/json", body);
                    if (resp == null) {
                        return null;
                    }
                    // Replies from other paths arrive as {"content": cipher} and are decrypted
                    // first; the report path's reply is parsed as plain JSON.
                    if (!Objects.equals("/report/c/r", url)) {
                        resp = RsaUtil.rsaDecrypt(new JSONObject(resp).getString("content"));
                    }
                    SDKLogger.d(TAG, "Response: " + resp);
                    JSONObject respJson = new JSONObject(resp);
                    // Overwritten after every parsed reply, so a reply without extra clears what
                    // the next request sends as extMap.
                    extJson = respJson.optJSONObject("extra");
                    return respJson;
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        // A missing or non-integer code, or a non-zero code without msg, throws
                        // JSONException and becomes failure -2.
                        int status = result.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    // A null result counts as cancelled if the task was cancelled during the
                    // request; otherwise it is a generic HTTP error with a localized string.
                    if (isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                listener.onCompleted();
            }
        });
    }

    /**
     * Works like post but without a dialog. After waiting delay seconds it sends the same
     * encrypted body up to frequency times, interval seconds apart, and stops at the first reply
     * with code 0. The report path gets no special handling here, and poll never updates extJson.
     */
    public static void poll(final Context context, final String url, final Map<String, Object> params, final ApiListener listener, final int frequency, final int interval, final int delay) {
        final Map<String, Object> realParams = new ArrayMap<>();
        if (params != null) {
            realParams.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public void onCancel() {
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }

            @Override
            public void onFail(Throwable t) {
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public JSONObject doInBackground() throws InterruptedException {
                if (delay > 0) {
                    try {
                        SDKLogger.d(TAG, "Delay: " + delay * 1000);
                        // delay and interval are in seconds. An interrupt during either sleep is
                        // swallowed, and the task goes on to its next step.
                        Thread.sleep(delay * 1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                String realUrl = url;
                if (!realUrl.startsWith("http")) {
                    realUrl = "https://fs.api.example" + url;
                }
                SDKLogger.d(TAG, "URL: " + realUrl);
                ApiTask.assembleParams(context, realParams);
                String paramString = ApiTask.map2jsonStr(realParams);
                SDKLogger.d(TAG, "Request: " + paramString);
                // Params are assembled and encrypted once, so every attempt resends an identical
                // body.
                String cipher = RsaUtil.rsaEncrypt(paramString);
                String body = "{\"content\":\"" + cipher + "\"}";
                // Holds the latest parsed reply across attempts. When no attempt returns code 0,
                // the task result is the last reply that parsed, or null if none did.
                JSONObject respJson = null;
                int requestCount = 0;
                // A do-while, so a frequency of 0 or less still makes one attempt.
                do {
                    SDKLogger.d(TAG, "RequestCount = " + requestCount);
                    try {
                        String resp = SDKUtils.httpConnect(realUrl, "POST", "application/json", body);
                        if (resp != null) {
                            resp = RsaUtil.rsaDecrypt(new JSONObject(resp).getString("content"));
                            SDKLogger.d(TAG, "Response: " + resp);
                            respJson = new JSONObject(resp);
                            if (respJson.getInt(RESPONSE_STATUS) == RESPONSE_STATUS_OK) {
                                return respJson;
                            }
                        }
                    } catch (Exception e) {
                        SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    }
                    requestCount++;

                    // Sleeps only when another attempt follows. With frequency 3 and interval 2,
                    // failed attempts 1 and 2 are each followed by a 2 s wait, and attempt 3 ends
                    // the loop at once.
                    if ((frequency - requestCount > 0) && interval > 0) {
                        try {
                            SDKLogger.d(TAG, "Sleeping: " + interval * 1000);
                            Thread.sleep(interval * 1000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                } while (requestCount < frequency);
                return respJson;
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Maps the reply onto the listener as post does, with no dialog to dismiss. A
                // final reply with a non-zero code reaches onFailed with the server's code and
                // msg.
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        int status = result.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, result.getString(RESPONSE_MSG), result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if (isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                listener.onCompleted();
            }
        });
    }

}
