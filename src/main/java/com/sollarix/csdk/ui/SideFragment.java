/*
 * Shows a web page inside a dialog panel that rises from the bottom in portrait or sits at the
 * left edge in landscape, with a tips view and a reload button for failed loads. show() stores its
 * URL in tempUrl before the dialog is added; onAttach stores the activity, onCreate reads
 * arguments and preferences, and onCreateView sizes the window and builds the views, which starts
 * loading tempUrl. Page script calls into ObjectJS, and Java answers by evaluating the page's
 * callBack and icCallBack functions. When a wxAppId is saved, LocalReceiver forwards broadcast
 * codes to the page until onDismiss, and onDestroy tears the WebView down.
 */
package com.sollarix.csdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.ThirdLoginController;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SideFragment extends DialogFragment {

    private static final String TAG = SideFragment.class.getSimpleName();
    protected Activity mActivity;
    private String customerUrl;
    private String accountUrl;
    private DialogInterface.OnDismissListener dismissListener;
    private RoundWebView webView;

    private boolean isShow;
    private LocalReceiver localReceiver;
    private String wxOfficeNo;

    private LinearLayout ll_tips;
    private String tempUrl;
    private ProgressBar pb_loading;
    private RelativeLayout rl_web;

    /**
     * Holds the web view linked by initView, or null after onDismiss; a broadcast that arrives
     * while it is null is dropped.
     */
    private class LocalReceiver extends BroadcastReceiver {

        private RoundWebView webView;

        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("code");
            if (null != webView) {
                // String.valueOf turns a missing code into the text null, and quote wraps it as a
                // JS string literal, so the page receives callBack("null") rather than a bare
                // token.
                webView.evaluateJavascript("callBack(" + JSONObject.quote(String.valueOf(code)) + ")", null);
            }
        }

        public void setRoundWebView(RoundWebView webView) {
            this.webView = webView;
        }

    }

    /**
     * Builds a tips message with the placeholder text in locationTips replaced by wxOfficeNo,
     * copies wxOfficeNo to the clipboard, and shows a dialog whose open button launches the client
     * through SDKUtils.startWXClient.
     */
    private void focusWXOffice() {
        String showInfo;
        String locationTips = "77游侠";
        try {
            showInfo = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips2");

            showInfo = showInfo.replace(locationTips, wxOfficeNo);

            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText(null, wxOfficeNo);// 设置内容到剪切板
            cm.setPrimaryClip(data);

        } catch (Exception e) {
            // Reached if any step in the try throws; the tips1 text is used instead, with the same
            // placeholder replaced.
            showInfo = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips1");

            showInfo = showInfo.replace(locationTips, wxOfficeNo);
        }

        // The cancel button has no listener, so it only closes the dialog.
        NormalDialog dialog = new NormalDialog(mActivity, showInfo,
                ResourceHelper.getStringById(mActivity, "ffunc_cancel"), null,
                ResourceHelper.getStringById(mActivity, "ffunc_open"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.startWXClient(mActivity);
            }
        });

        dialog.show();
    }

    /**
     * getRealMetrics measures the whole display including system bars, so the portrait panel
     * height is taken from the full screen.
     */
    private int getRealScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Called from onDismiss; besides hiding any open keyboard, it sets the host window to keep the
     * keyboard hidden.
     */
    private void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != manager) {
            manager.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initView(View view) {
        pb_loading = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "pb_loading"));

        // Retries tempUrl, which holds the URL passed to show() or the last navigation seen by
        // shouldOverrideUrlLoading; the tips view is swapped back for the web view and the cache
        // is cleared before the retry.
        view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "bt_reload")).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ll_tips.setVisibility(View.GONE);
                        rl_web.setVisibility(View.VISIBLE);
                        pb_loading.setVisibility(View.VISIBLE);
                        SDKLogger.d(TAG, "webUrl: " + tempUrl);
                        webView.clearCache(true);
                        webView.loadUrl(tempUrl);
                    }
                });

        rl_web = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_web"));
        webView = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "wv_float"));
        webView.setBackgroundColor(Color.WHITE);
        initWebView();
        // localReceiver exists only if onCreate found a saved wxAppId; linking the web view here
        // lets broadcast codes reach this page.
        if (null != localReceiver) {
            localReceiver.setRoundWebView(webView);
        }

        ll_tips = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ll_tips"));
        TextView tv_qq = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_qq"));
        // The customer number comes from shared preferences, with a fixed default when none is
        // stored; the click handler uses the same value.
        String qq = SDKUtils.getSP(mActivity, "customerQQ", "100000000");
        tv_qq.setText(qq);
        tv_qq.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SDKUtils.qqChat(mActivity, qq);
            }
        });
        TextView tv_wx = view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "tv_wx"));
        tv_wx.setText(wxOfficeNo);
        tv_wx.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                focusWXOffice();
            }
        });

        view.findViewById(ResourceHelper.getIdByName(mActivity, "id", "rl_float_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // dismissAllowingStateLoss does not throw if the activity state has
                        // already been saved.
                        dismissAllowingStateLoss();
                    }
                });
    }

    private void initWebView() {
        // The bridge appears to page script as window.android, offering the ObjectJS methods
        // marked JavascriptInterface.
        webView.addJavascriptInterface(new ObjectJS(), "android");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 200 * 1024 * 1024 = 209715200 bytes.
        settings.setAppCacheMaxSize(200 * 1024 * 1024);
        // The app cache lives in a private directory obtained through getDir.
        String cacheDirPath = mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(cacheDirPath);
        // Blocks http subresources on https pages and turns off file access for the page and for
        // file URLs.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Fixes text zoom at 100 percent so the system font size does not rescale the page.
        settings.setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar shows from page start to page finish, including the about:blank
                // load used on errors.
                pb_loading.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pb_loading.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document swaps in the tips view; failed images or
                // scripts leave the page shown.
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    rl_web.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse errorResponse) {
                // favicon requests are excluded, and only 404 and 500 switch to the tips view;
                // other statuses such as 403 leave the page as served.
                if (request.isForMainFrame() && !request.getUrl().getPath().endsWith("/favicon.ico")) {
                    int statusCode = errorResponse.getStatusCode();
                    if (404 == statusCode || 500 == statusCode) {
                        SDKLogger.d(TAG, "web request error code: " + statusCode);
                        view.loadUrl("about:blank"); // 避免出现默认的错误界面
                        rl_web.setVisibility(View.GONE);
                        ll_tips.setVisibility(View.VISIBLE);
                    }
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation, including non-http ones, is recorded in tempUrl so the reload
                // button retries it.
                tempUrl = request.getUrl().toString();
                String url = request.getUrl().toString();
                // http and https links load in the WebView through the default; any other scheme
                // goes to the system with ACTION_VIEW, and returning true keeps the WebView from
                // loading it.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // startActivity throws when no app handles the scheme; the toast reports
                        // it and the WebView still does not load the link.
                        e.printStackTrace();
                        ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            // The String overload is the one older WebView versions call; it applies the same
            // rules as the request overload.
            @TargetApi(Build.VERSION_CODES.N) @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                tempUrl = url;
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }
        });

        // First load of the URL given to show().
        webView.loadUrl(tempUrl);
    }

    /**
     * Sends the text of the first clipboard item to the page's icCallBack, or an empty string when
     * the clipboard holds no text.
     */
    private void sendClipItem() {
        String res = "";
        ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != clipboardManager) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null && item.getText() != null){
                    res = item.getText().toString();
                }
            }
        }
        // pass the clipboard text as a properly escaped JS string literal
        webView.evaluateJavascript("icCallBack(" + JSONObject.quote(res) + ")", null);
    }

    /**
     * True from a successful show() until onDismiss.
     */
    public boolean isShow(){
        return isShow;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity; any other context throws ClassCastException.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                ResourceHelper.getIdByName(mActivity, "style", "ffunc_dialog_frag"));
        // Arguments must be set before show(), or getArguments() returns null and this throws
        // NullPointerException; a missing key leaves that URL null.
        accountUrl = getArguments().getString("accountUrl");
        customerUrl = getArguments().getString("customerUrl");

        wxOfficeNo = SDKUtils.getSP(mActivity, "wxOfficeNo", "示例公众号");

        String wxAppId = SDKUtils.getSP(mActivity, "wxAppId", "");
        // The receiver is registered only when a wxAppId was saved, and onDismiss unregisters it
        // under the same null check.
        if (!TextUtils.isEmpty(wxAppId)) {
            localReceiver = new LocalReceiver();
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(localReceiver,
                    new IntentFilter("com.ffunc.wechat.code"));
            ThirdLoginController.initWeChat(mActivity, wxAppId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        View view;
        // Portrait gives a full-width bottom panel with ffunc_pop_ver; landscape gives a
        // wrap-width, full-height panel at the top-start corner with ffunc_pop_hor.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Example: a real height of 2400 px gives 2400 * 85 / 100 = 2040 px; multiplying
            // before dividing keeps the integer result exact.
            lp.height = getRealScreenHeight() * 85 / 100;
            lp.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ffunc_bottom_fade");
            view = inflater.inflate(ResourceHelper.getIdByName(
                    mActivity,
                    "layout",
                    "ffunc_pop_ver"),
                    container);
        } else {
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = ResourceHelper.getIdByName(mActivity, "style", "ffunc_left_fade");
            view = inflater.inflate(ResourceHelper.getIdByName(
                    mActivity,
                    "layout",
                    "ffunc_pop_hor"),
                    container);
        }
        // The changed attributes take effect only once written back to the window.
        window.setAttributes(lp);

        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // initView also starts the page load, so the window is sized first.
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView ran.
        if (null != webView) {
            // Blanks and stops the page, then detaches the clients so no callback reaches
            // torn-down views; the view leaves its parent before destroy(), and webView is set to
            // null afterwards.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setTag(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        if (null != localReceiver) {
            localReceiver.setRoundWebView(null);
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(localReceiver);
        }
        hideSoftInput();
        super.onDismiss(dialog);
        // isShow is cleared so show() works again, and the outside listener, if set, is told last.
        isShow = false;
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void show(FragmentManager manager, String loadUrl) {
        if (isShow) {
            return;
        }
        this.tempUrl = loadUrl;
        super.show(manager, TAG);
        isShow = true;
    }

    /**
     * Page script calls these methods off the UI thread, so each one posts its work with
     * runOnUiThread.
     */
    class ObjectJS {
        @JavascriptInterface public void openUrl(final String url) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        // Errors from opening the browser are printed and dropped.
                        SDKUtils.openBrowser(mActivity, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface public void shareWx(final String data) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        // data must be JSON object text; text that fails to parse is printed and
                        // nothing is shared.
                        JSONObject jsonObject = new JSONObject(data);
                        ThirdLoginController.shareByWeChat(mActivity, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * type selects the action; values outside 0 to 5 do nothing.
         */
        @JavascriptInterface public void showItem(final int type) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    switch (type) {
                        case 0: // 获取剪切板
                            sendClipItem();
                            break;
                        case 1:
                            dismissAllowingStateLoss();
                            // Closes this panel and opens the contact dialog with tempUrl and
                            // accountUrl; case 4 does the same with customerUrl.
                            Floating.getInstance().getContactDialog().show(tempUrl, accountUrl);
                            break;
                        case 2: // 个人中心
                            dismissAllowingStateLoss();
                            SettingDialog settingDialog = new SettingDialog(mActivity);
                            settingDialog.show();
                            break;
                        case 3: // 微信
                            focusWXOffice();
                            break;
                        case 4:
                            dismissAllowingStateLoss();
                            Floating.getInstance().getContactDialog().show(tempUrl, customerUrl);
                            break;
                        case 5: // 微信登陆
                            // When login cannot start, the page's callBack gets an empty string at
                            // once instead of waiting for a broadcast code.
                            if (!ThirdLoginController.loginByWeChat(mActivity)) {
                                webView.loadUrl("javascript:callBack('')");
                            }
                            break;
                    }
                }
            });
        }
    }

}
