/*
 * Shows a web page in a dialog window, sized as a bottom sheet in portrait or as a left-hand panel
 * in landscape, with a back button, a page title, a line progress bar and a file picker for
 * uploads. show(String) sizes the window, adds role and server ids to the URL, and then either
 * resumes a saved chat URL or loads the given one. The back button steps through WebView history
 * first, then returns once to the saved centre URL, and otherwise dismisses. dismiss() stores the
 * current URL in Floating's static fields through setQiyuUrl, which the next show reads, and then
 * tears the WebView down. An upload spans two calls: onShowFileChooser keeps the callback and
 * starts a chooser on the host Activity, and onActivityResult, which that Activity must forward,
 * answers it.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.util.Objects;

public class ContactDialog extends BaseDialog {
    /**
     * Request code passed to startActivityForResult in onShowFileChooser and matched in
     * onActivityResult; results with any other code are ignored there.
     */
    private static final int RC_OPEN_FILE_SYSTEM = 10102;//上传文件

    /**
     * Full display height in pixels from getRealMetrics, system bars included; the portrait window
     * takes 85% of it.
     */
    private int realScreenHeight;
    private TextView title;
    private WebView mWebView;
    /**
     * Pending upload callback; while it is non-null a chooser is open, and it must be answered
     * once and then cleared, which onActivityResult does.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private LineProgressBar linePB;
    /**
     * Set only when show resumes a saved chat; it holds the URL show was asked to open, so the
     * back button can return to it once.
     */
    private String sCenterUrl;//中心列表页

    @SuppressLint("SetJavaScriptEnabled")
    public ContactDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);

        // mContext is cast to Activity here and in several places below, so the dialog must be
        // built with an Activity context.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        realScreenHeight = metrics.heightPixels;
        setContentView(ResourceHelper.getIdByName(context, "layout", "ffunc_contact_cus"));

        title = findViewById(ResourceHelper.getIdByName(mContext, "id", "cc_title"));
        View btnBack = findViewById(ResourceHelper.getIdByName(mContext, "id", "cc_back"));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    if (!TextUtils.isEmpty(sCenterUrl)) {
                        mWebView.loadUrl(sCenterUrl);
                        // Clearing sCenterUrl makes this branch run once. History is cleared a
                        // second later, after the new load has started, so the next back press
                        // finds no history and, with sCenterUrl empty, dismisses. The null check
                        // covers a dismiss within that second, which nulls mWebView.
                        sCenterUrl = "";
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null) mWebView.clearHistory();
                            }
                        }, 1000);
                    } else {
                        // Dismisses first; if show(backUrl, centerUrl) supplied a back URL, the
                        // floating view is then opened on it.
                        dismiss();
                        if (!TextUtils.isEmpty(mBackUrl))
                            Floating.getInstance().openFloatByUrl(mBackUrl);
                    }
                }
            }
        });

        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "cc_web_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        linePB.setProgress(0);

        mWebView = findViewById(ResourceHelper.getIdByName(mContext, "id", "cc_webview"));
        mWebView.setBackgroundColor(Color.WHITE);
        initWebView();
    }

    //初始化WebView
    private void initWebView() {
        // Scripts on loaded pages can call ObjectJS methods through the global object named
        // "android".
        mWebView.addJavascriptInterface(new ObjectJS(), "android");  //js交互
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        mWebSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.setVerticalScrollBarEnabled(false);

        //webView 缓存
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 200 * 1024 * 1024 = 209715200 bytes.
        mWebSettings.setAppCacheMaxSize(200 * 1024 * 1024); //200M
        String cacheDir = getContext().getDir("appcache", Context.MODE_PRIVATE).getPath();
        mWebSettings.setAppCachePath(cacheDir);

        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);

        mWebSettings.setTextZoom(100);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);//WebView 内容不能越界滚动

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden by making its colour transparent rather than changing its
                // visibility; onPageStarted restores the main colour for the next load.
                linePB.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                linePB.setColor(ResourceHelper.getColorById(view.getContext(), "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时不继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads follow one rule: WebView calls this request-based one on newer
                // API levels and the string one on older ones. Any URL starting with "http", https
                // included, loads in the WebView. Other schemes are handed to the system as
                // ACTION_VIEW, and true is returned so the WebView does not try to load them
                // itself.
                String strURL = request.getUrl().toString();
                if (strURL.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    //处理非http开头的地址
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If no app handles the link, startActivity throws and a toast is shown
                        // instead.
                        ToastUtil.showToast(mContext, "未安装跳转目标程序", false, true);
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same handling as the request-based overload above.
                if (url.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    //处理非http开头的地址
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mContext, "未安装跳转目标程序", false, true);
                    }
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title != null && !TextUtils.isEmpty(pageTitle)) {
                    // URL-like titles and about:blank are skipped, so the header keeps the last
                    // real page title.
                    if (!pageTitle.startsWith("http") && !Objects.equals("about:blank", pageTitle))
                        title.setText(pageTitle);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100.
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Only one chooser runs at a time. While a callback is pending, returning false
                // tells WebView that no chooser was shown for this request.
                if (uploadMessageAboveL != null) {
                    return false;
                } else {
                    uploadMessageAboveL = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    Intent intentChoose = Intent.createChooser(intent, "");
                    //外层为Activity
                    ((Activity) mContext).startActivityForResult(intentChoose, RC_OPEN_FILE_SYSTEM);
                }
                // Returning true commits to answering filePathCallback later, through
                // onActivityResult.
                return true;
            }
        });
    }

    private void setQiyuUrl() {
        // Reads the current history entry, which is why dismiss calls this before the WebView is
        // destroyed. A URL containing the chat host string is stored with the close time so that a
        // show within three minutes can resume it; any other page clears both fields.
        if (mWebView.copyBackForwardList().getCurrentItem() == null) return;
        String url = mWebView.copyBackForwardList().getCurrentItem().getUrl();
        if (TextUtils.isEmpty(url)) return;
        if (url.contains("qiyukf.com")) {
            Floating.qiyuChatUrl = url;
            Floating.qiyuCloseTime = System.currentTimeMillis();
        } else {
            Floating.qiyuChatUrl = "";
            Floating.qiyuCloseTime = 0;
        }
    }

    @Override
    public void dismiss() {
        // Must run before the teardown below, which loads about:blank and destroys the WebView.
        setQiyuUrl();
        super.dismiss();
        if (mWebView != null) {
            // about:blank replaces the old page before the clients are detached. The view is
            // removed from its parent before destroy(), and the field is nulled so that later
            // callbacks, such as the delayed clearHistory, see it is gone.
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();

            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();

            mWebView = null;
        }
    }

    /**
     * The host Activity receives the chooser result, so it has to forward it here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_OPEN_FILE_SYSTEM) {
            if (null == uploadMessageAboveL) return;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                Uri[] results = null;
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A non-null data string replaces any clip results with a single URI. For example,
                // one picked file gives an array holding that URI, while several files with no
                // data string give one URI per clip item.
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
                uploadMessageAboveL.onReceiveValue(results);
                uploadMessageAboveL = null;
            } else {
                // A cancelled or empty result passes null, which tells WebView that no file was
                // chosen, and frees the slot for the next chooser.
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    public void show(String sUrl) {
        // super.show() runs first, so the window exists before its attributes are read and set.
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //portrait
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;//自动填满屏幕不留黑边到两边
            // Integer math on the real height, for example 2400 * 85 / 100 = 2040 pixels.
            lp.height = realScreenHeight * 85 / 100;
            lp.windowAnimations = ResourceHelper.getIdByName(mContext, "style", "ffunc_bottom_fade");

            // While the keyboard is open, the window is pinned top-start with the height the
            // watcher reports; when it closes, the window returns to the bottom 85% sheet.
            new SoftKeyboardStateWatcher((Activity) mContext, new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                public void onSoftKeyboardClosed() {
                    WindowManager.LayoutParams lp = ContactDialog.this.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    lp.height = realScreenHeight * 85 / 100;
                    ContactDialog.this.getWindow().setAttributes(lp);
                }

                public void onSoftKeyboardOpened(int keyboardHeight) {
                    WindowManager.LayoutParams lp = ContactDialog.this.getWindow().getAttributes();
                    lp.gravity = Gravity.START | Gravity.TOP;
                    lp.height = keyboardHeight;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    ContactDialog.this.getWindow().setAttributes(lp);
                }
            });
        } else {
            //landscape
            lp.gravity = Gravity.START | Gravity.TOP;
            // Landscape uses a full-height panel 375 dp wide, anchored to the left.
            lp.width = SDKUtils.dip2px(mContext, 375);
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = ResourceHelper.getIdByName(mContext, "style", "ffunc_left_fade");
        }
        getWindow().setAttributes(lp);

        //添加角色信息
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        // Added only when the URL does not already contain "&roleId=", so repeated shows do not
        // duplicate the ids. They are joined with "&", so sUrl is expected to carry a query
        // already.
        if (roleBean != null && !sUrl.contains("&roleId=")) {
            sUrl += "&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }

        SDKLogger.d("ContactDialog", "qiyuOnlineUrl: " + Floating.qiyuChatUrl);
        // Milliseconds since dismiss saved the chat URL; a close time of 0 makes this huge, but in
        // that case the URL is empty too.
        long closeQiyuInterval = System.currentTimeMillis() - Floating.qiyuCloseTime;
        SDKLogger.d("ContactDialog", "closeQiyuInterval=" + closeQiyuInterval);
        // 是否续聊上次七鱼
        if (!TextUtils.isEmpty(Floating.qiyuChatUrl) && closeQiyuInterval <= 180000) {
            // Resumes when a URL is stored and the interval is at most 180000 ms (three minutes):
            // closing 120000 ms ago resumes, closing 200000 ms ago loads sUrl. sUrl is kept in
            // sCenterUrl so the back button can return to it.
            mWebView.loadUrl(Floating.qiyuChatUrl);
            sCenterUrl = sUrl;
            SDKLogger.d("ContactDialog", "loadUrl: " + Floating.qiyuChatUrl);
        } else {
            mWebView.loadUrl(sUrl);
            SDKLogger.d("ContactDialog", "loadUrl: " + sUrl);
        }
    }

    /**
     * Set only by the two-argument show; the back button reopens the floating view with it after
     * dismissing.
     */
    private String mBackUrl;
    public void show(String backUrl, String centerUrl) {
        mBackUrl = backUrl;
        show(centerUrl);
    }

    /**
     * Bridge methods are called on a WebView background thread, so logout is posted to the
     * Activity's UI thread.
     */
    class ObjectJS {
        @JavascriptInterface
        public void logout() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //调登出
                    FunSDK.getInstance().logout();
                }
            });
        }
    }
}
