/*
 * Handles third-party sign-in and sharing: WeChat login and web-page sharing, plus a one-key
 * phone-number login that runs through a callback-driven auth page with a loading dialog and a
 * 5-second fallback timer. All state is static and shared: the WeChat api set by initWeChat, the
 * auth helper replaced on each one-key attempt, flags that steer what the failure path shows, and
 * the single loading dialog and timer. One-key login begins with an environment check. Its success
 * callback opens the custom-styled auth page, and the token it yields is exchanged with
 * ApiClient.thirdLogin. A helper thread downloads share thumbnails and hands the bytes back
 * through a Handler.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginController {
    private static final String TAG=ThirdLoginController.class.getSimpleName();

    /**
     * Sent to ApiClient.thirdLogin as the login type whenever a one-key token (code 600000) is
     * exchanged.
     */
    private static final int TYPE_THIRD_ALI = 1;

    /**
     * Set only by initWeChat; loginByWeChat and shareByWeChat dereference it after their appId
     * check, so initWeChat must run before either is called with a stored appId.
     */
    private static IWXAPI api;
    /**
     * Replaced on every loginByOneKey call; the callbacks, the auth-page layout delegate and the
     * click handlers all reach the helper through this field, so they act on the most recent
     * instance.
     */
    private static PhoneNumberAuthHelper mAlicomAuthHelper;
    /**
     * Millisecond timestamp of the last accepted visitor-login request, used to ignore clicks less
     * than 1000 ms apart.
     */
    private static long lastClick;
    public static boolean checkRet;//一键登录环境检查是否成功
    /**
     * Read in onTokenFailed: when true the error is only toasted over the auth page; when false a
     * login dialog is reopened instead.
     */
    private static boolean isShowedAuthPage;//是否成功调起了授权页
    /**
     * Five-second guard started by showLoadingDialog and cancelled by hideLoadingDialog; if it
     * finishes first, the main login dialog is shown.
     */
    private static CountDownTimer timer;
    private static BaseDialog loadingDialog;

    /**
     * The same appId is passed to the factory and to registerApp; call this before any WeChat
     * login or share.
     */
    public static void initWeChat(Activity context, String appId){
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    /**
     * 微信登录请求
     * @param context
     * @return true已发起请求
     */
    public static boolean loginByWeChat(Activity context){
        // Returns false without touching api when no WeChat appId is stored under "wxAppId",
        // letting the caller fall back to another login path.
        String appId=SDKUtils.getSP(context,"wxAppId","");
        if(TextUtils.isEmpty(appId)){
            return false;
        }
        if (!api.isWXAppInstalled()) {
            return false;
        }

        // send oauth request
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope; the fixed state string is sent with the request.
        req.scope = "snsapi_userinfo";
        req.state = "ffunc_sdk";
        api.sendReq(req);
        return true;
    }

    /**
     * 微信分享
     * @param context
     * @param jsonObject
     */
    public static void shareByWeChat(Activity context, JSONObject jsonObject){
        // Unlike loginByWeChat, failures here are reported to the user with a toast instead of a
        // return value.
        String appId=SDKUtils.getSP(context,"wxAppId","");
        if(TextUtils.isEmpty(appId)){
            ToastUtil.showToast(context, ResourceHelper.getStringById(context,"ffunc_no_wx_appId"),false,true);
            return;
        }
        if (!api.isWXAppInstalled()) {
            ToastUtil.showToast(context,ResourceHelper.getStringById(context,"ffunc_start_wx_error"),false,true);
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        // optString yields an empty string for a missing key, so absent fields produce an empty
        // URL, title or summary rather than null.
        webpage.webpageUrl = jsonObject.optString("pageUrl");
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = jsonObject.optString("title");
        msg.description = jsonObject.optString("summary");

        // The thumbnail is fetched on a separate thread. The Handler is bound to the calling
        // thread's Looper, so the share request is built and sent there only after the download
        // attempt finishes.
        LoadThumbImgTask loadThumbImgTask = new LoadThumbImgTask(context, jsonObject.optString("thumbImgUrl"), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message thumbMessage) {
                // Mode-0 task output: PNG bytes of the downloaded image, or of the bundled
                // fallback drawable when the download fails.
                msg.thumbData = (byte[]) thumbMessage.obj;

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The timestamp suffix makes each share's transaction string distinct.
                req.transaction = "ffunc_web_share_" + System.currentTimeMillis();
                req.message = msg;
                // Example: type 2 posts to the timeline; any value other than 1 or 2 leaves scene
                // at the request's default.
                int type = jsonObject.optInt("type", 1);//1-朋友，2-朋友圈
                if (type == 1) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else if (type == 2) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }
                api.sendReq(req);
                return false;
            }
        }));
        loadThumbImgTask.start();
    }

    public static void loginByOneKey(final Activity context, final BaseDialog dialog) {
        String phoneAuthKey = SDKUtils.getSP(context, "aliPhoneAuthKey", "");
        // With an empty key and no caller dialog, the main login dialog is shown instead. When a
        // dialog is passed, the flow continues even with an empty key and relies on the failure
        // callbacks to restore that dialog.
        if(TextUtils.isEmpty(phoneAuthKey)&&dialog==null){//当帐号信息为空，且非二跳UI时
            new MainLoginDialog(context,false,false).show();
            return;
        }
        // Callbacks arrive in stages: checkEnvAvailable yields 600024, getLoginToken then yields
        // 600001 when the page appears and 600000 with the token. Any other code, and any failure,
        // is reported through ApiClient.report.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String ret) {
                // Each branch touches dialogs or views, so the handling is posted to the UI
                // thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKLogger.d(TAG,"onTokenSuccess:"+ret);
                        TokenRet tokenRet = TokenRet.fromJson(ret);
                        if ("600024".equals(tokenRet.getCode())) {//check SDK环境成功,此时可以唤起授权页
                            checkRet = true;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            configLoginTokenLandDialog(context);
                            // Token request timeout is 4500 ms, shorter than the 5000 ms loading
                            // timer started next, which acts as the fallback if the page never
                            // opens.
                            mAlicomAuthHelper.getLoginToken(context, 4500);
                            showLoadingDialog(context);
                        }else if("600001".equals(tokenRet.getCode())){
                            // Hiding the loading dialog also cancels the timer, so once the page
                            // is up the 5-second fallback cannot open a second login dialog.
                            isShowedAuthPage=true;
                            hideLoadingDialog();
                            ApiClient.report(context,3,1,tokenRet.getMsg());
                        }else if ("600000".equals(tokenRet.getCode())) {//拿到token上报服务端
                            ApiClient.thirdLogin(context, TYPE_THIRD_ALI, tokenRet.getToken(), new ApiListener() {
                                @Override
                                public void onFailed(int code, String msg, JSONObject resp) {
                                    // After a failed token exchange the auth page is closed, the
                                    // flag is cleared, and whichever login dialog applies is
                                    // brought back before the failure tips.
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage=false;
                                    if(dialog==null){
                                        new MainLoginDialog(context,false,false).show();
                                    }else if(!dialog.isShowing()){
                                        dialog.show();
                                    }
                                    LoginController.showLoginFailedTips(context,msg,resp.optString("popupMsg"),resp.optString("customerURL"));
                                }

                                @Override
                                public void onResponse(JSONObject resp) throws JSONException {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage=false;

                                    // On success, loginSuccess is invoked only after the auth page
                                    // has been dismissed.
                                    LoginController.getInstance().loginSuccess(context, resp);
                                }
                            });
                        } else {
                            // Unlisted success codes stop the loading state and are reported with
                            // a 0 flag, the same as failures.
                            hideLoadingDialog();
                            ApiClient.report(context, 3, 0,tokenRet.getMsg());
                        }
                    }
                });
            }

            @Override
            public void onTokenFailed(final String ret) {
                SDKLogger.d(TAG,"onTokenFailed:"+ret);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every failure first tears down the loading dialog, timer, helper loading
                        // view and auth page before deciding what to show.
                        hideLoadingDialog();
                        mAlicomAuthHelper.hideLoginLoading();
                        mAlicomAuthHelper.quitLoginPage();
                        TokenRet tokenRet = TokenRet.fromJson(ret);
                        ApiClient.report(context, 3, 0, tokenRet.getMsg());
                        // These two codes clear checkRet.
                        if ("600013".equals(tokenRet.getCode()) || "600008".equals(tokenRet.getCode())) {
                            checkRet=false;
                        }
                        if("700000".equals(tokenRet.getCode())){//用户取消登录
                            isShowedAuthPage=false;
                        }
                        // Example: a failure while the page is shown only toasts; a cancel
                        // (700000) clears the flag first, so the caller's dialog is reopened, or
                        // the main dialog when none was passed.
                        if(isShowedAuthPage){
                            ToastUtil.showToast(context,tokenRet.getMsg(),true,true);
                        }else{
                            if(dialog==null){
                                new MainLoginDialog(context,false,false).show();
                            }else if(!dialog.isShowing()){
                                dialog.show();
                            }else{
                                ToastUtil.showToast(context,tokenRet.getMsg(),true,true);
                            }
                        }
                    }
                });
            }

        });
        // The key must be set before checkEnvAvailable, whose result arrives through the listener
        // above.
        mAlicomAuthHelper.setAuthSDKInfo(phoneAuthKey);
        mAlicomAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
        mAlicomAuthHelper.prohibitUseUtdid();
    }

    /**
     * Must run before getLoginToken so the page opens with this layout and styling; removing
     * previous XML configs keeps repeated calls from stacking extra views.
     */
    private static void configLoginTokenLandDialog(final Activity context) {
        /* 移除defaultAuthRegister xml配置项*/
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();

        /* 自定义授权页自定义内容View*/
        mAlicomAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(ResourceHelper.getIdByName(context, "layout", "ffunc_other_login"), new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // View ids are resolved by resource name at runtime, so the layout must
                        // contain tv_other_login, tv_visitor_login and container_icon.
                        TextView tv_other = (TextView) findViewById(ResourceHelper.getIdByName(context, "id", "tv_other_login"));
                        tv_other.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the one-key page and offers the full login dialog
                                // instead.
                                mAlicomAuthHelper.quitLoginPage();
                                new MainLoginDialog(context,false,false).show();
                            }
                        });
                        TextView tv_visitor = (TextView) findViewById(ResourceHelper.getIdByName(context, "id", "tv_visitor_login"));
                        tv_visitor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //游客登录
                                final UserBean userBean = DBHelper.getInstance().getVisitor();
                                if (userBean != null) {
                                    ApiClient.token(context, userBean.getToken(), new ApiListener() {
                                        @Override
                                        public void onResponse(JSONObject resp) throws JSONException {
                                            LoginController.getInstance().loginSuccess(context, resp);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String msg, JSONObject resp) {
                                            // Only code 2006 closes the auth page and opens the
                                            // main dialog with its third argument true; every
                                            // failure still shows the tips.
                                            if (code == 2006) {
                                                mAlicomAuthHelper.quitLoginPage();
                                                new MainLoginDialog(context,false,true).show();
                                            }
                                            LoginController.showLoginFailedTips(context,msg,resp.optString("popupMsg"),resp.optString("customerURL"));
                                        }
                                    });
                                }else if(System.currentTimeMillis() - lastClick >= 1000){//本地没游客账号信息,防重复点击
                                    lastClick = System.currentTimeMillis();
                                    ApiClient.visitorLogin(context, new ApiListener() {
                                        @Override
                                        public void onResponse(JSONObject resp) throws JSONException {
                                            LoginController.getInstance().loginSuccess(context, resp);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int code, String msg, JSONObject resp) {
                                            LoginController.showLoginFailedTips(context,msg,resp.optString("popupMsg"),resp.optString("customerURL"));
                                        }
                                    });
                                }
                            }
                        });
                        // When visitor login is disabled, the button is hidden and the other-login
                        // button is pinned to the parent's start edge so the row does not keep an
                        // empty gap.
                        if (LoginController.getInstance().isVisitorOn()) {
                            tv_visitor.setVisibility(View.VISIBLE);
                        } else {
                            tv_visitor.setVisibility(View.GONE);
                            //游客登录按钮不显示时，其他登录方式靠父布局起始边对齐
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_other.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            tv_other.setLayoutParams(layoutParams);
                        }

                        //调整logo标志位置
                        int topMargin = SDKUtils.dip2px(getContext(), 150);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(ResourceHelper.getIdByName(context, "id", "container_icon")).getLayoutParams();
                        // The margin is written into the container's existing params object.
                        layoutParams.topMargin = topMargin;

                    }
                }).build());
        //自定义授权页面样式
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setPageBackgroundPath("ffunc_bg_dialog")
                .setDialogWidth(335)
                .setDialogHeight(286)
                .setDialogBottom(false)
                .setAuthPageActIn("ffunc_in_activity", "ffunc_out_activity")
                .setAuthPageActOut("ffunc_in_activity", "ffunc_out_activity")
                .setNavHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setSwitchAccHidden(true)
                .setNumberLayoutGravity(Gravity.CENTER_VERTICAL)
                .setNumFieldOffsetY(0)
                .setNumberSizeDp(26)
                .setLogBtnBackgroundPath("ffunc_sel_pos_btn")
                .setLogBtnLayoutGravity(Gravity.CENTER_VERTICAL)
                .setLogBtnOffsetY(60)
                .setLogBtnWidth(303)
                .setLogBtnHeight(44)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextSizeDp(17)
                .setLogBtnTextColor(Color.WHITE)
                .setCheckboxHidden(false)
                .setProtocolGravity(Gravity.CENTER_VERTICAL)
                .setPrivacyOffsetY_B(20)
                .setAppPrivacyOne(ResourceHelper.getStringById(context,"ffunc_protocol_user"), LoginController.getInstance().getProtocolUrl())
                .setAppPrivacyColor(Color.parseColor("#656565"), ResourceHelper.getColorById(context, "ffunc_main_color"))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .create());
    }

    /**
     * The loading dialog is created with the calling activity and reused while that activity calls.
     */
    private static void showLoadingDialog(final Activity context){
        // The dialog is reused only when it belongs to the same activity. A call from a different
        // activity builds a new one so the dialog never shows over a stale window.
        if(loadingDialog==null||loadingDialog.getOwnerActivity()!=context){
            loadingDialog=new BaseDialog(context,false);
            loadingDialog.setOwnerActivity(context);
        }
        // Each call starts a new timer and assigns it to the shared field, so hideLoadingDialog
        // cancels only the most recent one.
        loadingDialog.show();
        //5S超时
        timer=new CountDownTimer(5000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            // Reached only if nothing cancelled the timer within 5000 ms: the attempt is reported
            // as a wake-up timeout and the user is moved to the main login dialog.
            @Override
            public void onFinish() {
                hideLoadingDialog();
                ApiClient.report(context,3,0,"一键登录唤起超时");
                new MainLoginDialog(context,false,false).show();
            }
        };
        timer.start();
    }

    /**
     * Safe to call repeatedly: it dismisses only a showing dialog and cancels only an existing
     * timer.
     */
    private static void hideLoadingDialog(){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        if(timer!=null){
            timer.cancel();
        }
    }


    /**
     * Downloads an image on its own thread and posts the result to the given Handler in one of two
     * modes chosen by the what value.
     */
    public static class LoadThumbImgTask extends Thread {

        private String mUrl;
        private Context mContext;
        private Handler mHandler;
        /**
         * Mode 0 delivers PNG bytes in msg.obj and falls back to a bundled drawable; mode 1
         * delivers the Bitmap, or what = -1 when loading failed. Any other value posts nothing.
         */
        private int mWhat;

        /**
         * Defaults to mode 0, the byte-array form used by shareByWeChat.
         */
        public LoadThumbImgTask(Context context, String url, Handler handler){
            this(context, url, 0, handler);
        }

        public LoadThumbImgTask(Context context, String url, int what, Handler handler){
            mContext = context;
            mUrl = url;
            mWhat = what;
            mHandler = handler;
        }

        @Override
        public void run() {
            Bitmap myBitmap = null;

            try {
                // Only non-empty URLs ending in .png or .jpg are fetched. Any other URL throws
                // straight into the catch below, leaving the bitmap null so the fallback or
                // failure path runs.
                if (TextUtils.isEmpty(mUrl) || !(mUrl.endsWith(".png") || mUrl.endsWith(".jpg"))) {
                    throw new IllegalArgumentException();
                }
                URL url = new URL(mUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Ten-second connect timeout.
                conn.setConnectTimeout(10 * 1000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                myBitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (Exception e) {
                // Any network or decode error is only logged; the result falls through to the mode
                // handling with a null bitmap.
                SDKLogger.d(TAG, "load image exception: " + e.getLocalizedMessage());
            }

            if(mWhat == 0) {
                if (myBitmap == null) {
                    myBitmap = BitmapFactory.decodeResource(mContext.getResources(), ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_float_img"));
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // PNG compression is lossless, so the quality argument of 100 has no effect on the
                // bytes.
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                byte[] bytes = output.toByteArray();
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // obtainMessage gives what = 0, matching the mode-0 contract that the receiver
                // reads only obj.
                Message msg = mHandler.obtainMessage();
                msg.obj = bytes;
                mHandler.sendMessage(msg);
            }

            // Mode 1 leaves obj unset on failure and signals it through what = -1 instead.
            if(mWhat == 1){
                Message msg = mHandler.obtainMessage();
                if(myBitmap == null){
                    msg.what = -1;
                } else {
                    msg.obj = myBitmap;
                }
                mHandler.sendMessage(msg);
            }
        }
    }
}
