/*
 * Static helpers that each build a parameter map and post it to one path under HOST through
 * ApiTask.post. Sign-in, register, phone binding and real-name calls pass a new BaseDialog for
 * loading; init, report, the popup query and code sending pass none. Results reach the caller's
 * ApiListener.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;

import java.util.Map;

/**
 * Requests of the account system to its server. Sign-in requests show the loading dialog while
 * they run.
 */
public class ApiClient {
    /**
     * Base address joined with every endpoint path below.
     */
    private static final String HOST = "https://fs.gamesdk.example";

    public static void init(Activity activity, ApiListener listener) {
        // No parameters of its own, and the only request here that takes an Activity rather than a
        // Context.
        ApiTask.post(activity, HOST + "/user/sdk/init", new ArrayMap<>(), null, listener);
    }

    public static void report(Context ctx, int type, int status, String msg) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("type", type);
        params.put("status", status);
        params.put("msg", msg);
        // Both the dialog and the listener are null, so the result is not delivered to any caller.
        ApiTask.post(ctx, HOST + "/user/sdk/report", params, null, null);
    }

    public static void visitorLogin(Context ctx, ApiListener listener) {
        // Sends an empty parameter map, unlike the other sign-in calls.
        ApiTask.post(ctx, HOST + "/user/sdk/visitor", new ArrayMap<>(), new BaseDialog(ctx, false), listener);
    }

    public static void token(Context ctx, String token, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        // Sends only the token, under a loading dialog like the other sign-in calls.
        ApiTask.post(ctx, HOST + "/user/sdk/token", params, new BaseDialog(ctx, false), listener);
    }

    public static void thirdLogin(Context ctx, int type, String token, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("type", type);
        params.put("token", token);
        // type and token go as two separate fields of the same request.
        ApiTask.post(ctx, HOST + "/user/sdk/third", params, new BaseDialog(ctx, false), listener);
    }

    public static void getPopupInfo(Context ctx, String token, String serverId, String roleId, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        // Sends the token with the server and role ids, without a loading dialog.
        ApiTask.post(ctx, HOST + "/user/sdk/popup", params, null, listener);
    }

    public static void accountLogin(Context ctx, String userName, String password, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("userName", userName);
        params.put("password", password);
        ApiTask.post(ctx, HOST + "/user/sdk/login", params, new BaseDialog(ctx, false), listener);
    }

    public static void register(Context ctx, String userName, String password, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("userName", userName);
        params.put("password", password);
        // Same parameters as accountLogin with only the path differing, which lets MainLoginDialog
        // answer both with one listener.
        ApiTask.post(ctx, HOST + "/user/sdk/register", params, new BaseDialog(ctx, false), listener);
    }

    public static void sendCode(Context ctx, String phone, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("phone", phone);
        // No loading dialog while the code is requested.
        ApiTask.post(ctx, HOST + "/user/sdk/code", params, null, listener);
    }

    public static void bindPhone(Context ctx, String token, String phone, String code, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("phone", phone);
        params.put("code", code);
        ApiTask.post(ctx, HOST + "/user/sdk/bind", params, new BaseDialog(ctx, false), listener);
    }

    public static void realName(Context ctx, String token, String name, String idCard, ApiListener listener) {
        Map<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        params.put("name", name);
        params.put("idCard", idCard);
        ApiTask.post(ctx, HOST + "/user/sdk/realname", params, new BaseDialog(ctx, false), listener);
    }
}
