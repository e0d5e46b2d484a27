/*
 * Bridges calls from the Unity game to the SDK and routes the SDK's results back to Unity. Each
 * request method records the name of a Unity target object, then usually posts the real work to
 * QilePlugin through a handler on the main looper. Result methods later send a UnityAction and a
 * string payload to whichever target was last recorded for that kind of result. A request has to
 * come before its result, because the result methods only read static target fields that the
 * request methods write. The handler, the target names, mProductId and the exit guard are static
 * and are shared by every caller.
 */
package com.alnenor.sdk.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alnenor.sdk.open.QilePlugin;
import com.alnenor.sdk.unity.UnityAction;
import com.alnenor.sdk.unity.UnityMessageHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class CallbackCenterUnity {
    private static final int REQUEST_ACHIEVEMENTS = 5001;

    private static final int REQUEST_LEADERBOARD = 5002;

    /**
     * Written by onFinish and by startLogin; read by finishSuccess, GameExit and Logout, so it
     * holds whichever of those two requests ran last.
     */
    private static String finish_target;

    private static String share_target = null;

    private static String pay_target = null;

    /**
     * Written only by startLogin; loginSuccess and changeAccount both send to it.
     */
    private static String login_target;

    /**
     * Created lazily by getHandler on the main looper of the activity that is current at first
     * use, then reused for every later post.
     */
    private static Handler handler;

    private static final String LOG = "hyg";

    public static void gotoMarket(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        intent.setData(uri);
        // Checking resolveActivity first avoids an ActivityNotFoundException when no app handles
        // the market scheme; the second check does the same for the https store page.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                getActivity().startActivity(intent);
            else
                Toast.makeText(getActivity(), "您没安装应用市场和浏览器，请安装后尝试", Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyString(final String copystr) {
        // A new main-looper Handler is made on each call and sent an empty message, so the
        // clipboard is written on the main thread whatever thread calls copyString.
        new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ClipboardManager clipboardManager = (ClipboardManager) CallbackCenterUnity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, copystr);
                clipboardManager.setPrimaryClip(clipData);
            }
        }.sendEmptyMessage(0);

    }

    public static String getChannelId() {
        return QileDeviceInfoHelper.inst().getChannelID();
    }

    public static String getDeviceName() {
        return QileDeviceInfoHelper.inst().getMobileType();
    }

    public static void shareSuccess(String data) {
        UnityMessageHelper.sendMessage(share_target, UnityAction.ShareSuccess, data);
    }

    public static void finishSuccess(String result) {
        UnityMessageHelper.sendMessage(finish_target, UnityAction.FinishSuccess, result);
    }

    public static void paySuccess(String goods, String orderId) {
        // The payload is goods and orderId joined by a pipe; for goods "gem100" and orderId "A1"
        // Unity receives "gem100|A1".
        String result = goods + "|" + orderId;
        Log.d("walila", "param>>" + result);
        UnityMessageHelper.sendMessage(pay_target, UnityAction.PaySuccess, result);
    }

    public static void payFail(String orderId) {
        // The empty first field keeps orderId in second position, matching paySuccess; orderId
        // "A1" becomes "|A1".
        String result = "|" + orderId;
        Log.d("walila", "param>>" + result);
        UnityMessageHelper.sendMessage(pay_target, UnityAction.PayFail, result);
    }

    public static void loginSuccess(String uid, String token, String channelType) {
        String platID = QileDeviceInfoHelper.inst().getPlatID();
        String channelID = QileDeviceInfoHelper.inst().getChannelID();
        String driverId = QileDeviceInfoHelper.inst().getDriverId();
        String appID = QileDeviceInfoHelper.inst().getAppID();
        // Seven pipe-separated fields in a fixed order: platID, uid, token, channelID, driverId,
        // appID, channelType. A value that itself contains "|" shifts every later field on the
        // receiving side.
        String param = platID + "|" + uid + "|" + token + "|" + channelID + "|" + driverId + "|" + appID + "|" + channelType;
        UnityMessageHelper.sendMessage(login_target, UnityAction.LoginSuccess, param);
    }

    /**
     * Starts at class-load time and is updated only when onFinish accepts a call.
     */
    private static long lastFinishTime = System.currentTimeMillis();

    public static void GameExit() {
        UnityMessageHelper.sendMessage(finish_target, UnityAction.GameExit);
    }

    public static void Logout() {
        UnityMessageHelper.sendMessage(finish_target, UnityAction.LogOut);
    }

    public static void changeAccount() {
        UnityMessageHelper.sendMessage(login_target, UnityAction.ChangeAccount);
    }

    public static void GameStat(String btnName, String uuid) {
        System.out.println("btnName:" + btnName);
        System.out.println("uuid:" + uuid);

    }


    public static void UpDateGame(final String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(intent);

    }

    private static void checkIsNeedToUpdateGame(final String target, final boolean isExchangeAccount) {

    }

    public static boolean exitshow = false;

    /**
     * An accepted call at t=5000 sets exitshow; a call at 5050 sees 50, not over 100, finds
     * exitshow still true and returns; a call at 5101 sees 101, clears exitshow and proceeds.
     * Ignored calls leave lastFinishTime unchanged, so they do not extend the window.
     */
    public static void onFinish(final String target, final int type) {
        // calls arriving within 100 ms of the last one are ignored
        if (System.currentTimeMillis() - lastFinishTime > 100) {
            exitshow = false;
        }
        if (exitshow){
            return;
        }
        // The target is stored before the post, so a finish result produced by the plugin goes to
        // this caller.
        finish_target = target;
        exitshow = true;
        lastFinishTime = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                QilePlugin.inst().onFinish(type);
            }
        });
    }

    public static void initGoogApi(Activity activity){

    }

    public static void unlockAchievements(final String target, String achivementId){

    }

    public static void submitScore(final String target, String score){

    }

    public static void showRanking(final String target){

    }

    public static void showAchievements(final String target){

    }

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Every post goes through this one handler, so plugin calls run on the main thread in the
     * order they were posted.
     */
    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getActivity().getMainLooper());
        }
        return handler;
    }


    private static void post(Runnable run) {
        getHandler().post(run);
    }

    public static void startLogin(final String target, final boolean isExchangeAccount) {
        // Setting finish_target here as well sends finish, exit and logout results to the login
        // caller until onFinish replaces it.
        login_target = target;
        finish_target = target;
        post(new Runnable() {
            @Override
            public void run() {
                QilePlugin.inst().login(isExchangeAccount);
            }
        });

    }

    /**
     * Holds the "pointid" value of the last payment request that parsed; optString yields "" when
     * the key is absent.
     */
    public static String mProductId = "";
    public static void startPay(final String target, final String param) {
        // pay_target is set before parsing, so a malformed param still changes it, while
        // mProductId keeps its old value and nothing is posted.
        pay_target = target;
        try {
            final JSONObject para = new JSONObject(param);
            mProductId = para.optString("pointid");
            post(new Runnable() {
                @Override
                public void run() {
                    QilePlugin.inst().pay(para);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void swtichLogin(final String target) {
        // Runs on the caller's thread, not through post.
        QilePlugin.inst().swtichLogin();
    }

    public static void avPlaySuccess() {
        // Sends to the target recorded by the last openAv call, or to "" if openAv has not run.
        UnityMessageHelper.sendMessage(av_target, UnityAction.AvPlaySuccess, "1");
    }

    private static String edithead_target = null;

    public static void startEditHead(final String path) {
        // The target is always "MainCamera", whatever path is passed; uploadSuccess sends to it.
        edithead_target = "MainCamera";
    }

    public static void uploadSuccess(String url) {
        UnityMessageHelper.sendMessage(edithead_target, UnityAction.NewHeadUpload, url);
    }



    private static void unregistUploadHeadReceiver() {
    }


    private static String av_target = "";

    public static void openAv(String target, String path, int skip, String color) {
        Log.d(LOG, "openAV");
        av_target = target;
    }

    /**
     * Runs synchronously and returns the plugin's string; a JSON parse error or any exception from
     * the plugin is printed and "" is returned.
     */
    public static String invokeMethod(final String param) {
        try {
            Log.d(LOG, "invokeMethod:" + param);
            JSONObject para = new JSONObject(param);
            return QilePlugin.inst().invokeMethod(para);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void sendExtraData(String path, String json) {
        try {
            // A parse failure is printed and the data is dropped without reaching the plugin.
            JSONObject para = new JSONObject(json);
            QilePlugin.inst().sendExtraData(para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String payinfo_target = "";

    public static void startGetPayInfo(final String target) {
        payinfo_target = target;
    }

    public static void openShare(final String target, final String type, final String img, final String url, final String title, final String content) {
    }

    public static void adaption(final String origWidth) {
        return;
    }

    public static void openWebView(final String target, final String path, final String file) {
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void startShowInfo(String uid) {

    }
}
