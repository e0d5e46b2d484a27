/*
 * Shows a page in a centred, dimmed dialog built in code: a WebView with side margins, a spinner
 * until the page finishes, and a close icon in the top-right corner. The constructor computes the
 * size, builds the views and starts loading, and show() applies the size to the window. Pages can
 * call ObjectJS to open a URL in a browser, or to close the dialog and open the floating view on a
 * URL. dismiss() destroys the WebView and nulls the field.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class FirstWebDialog extends Dialog {

    private Context mContext;
    private WebView mWebView;
    private ProgressBar loadingView;
    /**
     * Window size in pixels, computed in initView and applied in show.
     */
    private int diaWidth;
    private int diaHeight;

    public FirstWebDialog(Context context, String url) {
        super(context);
        this.mContext = context;
        initView(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(String url) {
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do not close the dialog; only the close icon or the openFloat bridge call
        // does.
        setCanceledOnTouchOutside(false);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int px20 = SDKUtils.dip2px(mContext, 20);

        RelativeLayout mParent = new RelativeLayout(mContext);
        // In both orientations the width exceeds the height by two px20 margins, so the WebView
        // area inside the margins is square. In portrait, with a screen width of 1080, 50 dp as
        // 150 px and px20 as 60, the window is 930 by 810 and the WebView 810 by 810. In
        // landscape, with a screen height of 1080 and a 72 px status bar, the height is 936 and
        // the width 1056.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            diaWidth = screenWidth - SDKUtils.dip2px(mContext, 50);
            diaHeight = diaWidth - px20 * 2;
        } else {
            //横屏
            diaHeight = screenHeight - SDKUtils.getStatusBarHeight(mContext) * 2;
            diaWidth = diaHeight + px20 * 2;
        }
        mParent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mParent.setBackgroundColor(Color.TRANSPARENT);

        mWebView = new WebView(mContext);
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is hidden once the first page finishes and is not shown again for
                // later loads.
                loadingView.setVisibility(View.GONE);
            }
        });
        WebSettings mWebSettings = mWebView.getSettings();
        //禁用放缩
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        mWebSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        mWebSettings.setAllowFileAccess(true);//允许访问文件
        mWebSettings.setSupportZoom(false); //不支持缩放
        mWebSettings.setBuiltInZoomControls(false);

        RelativeLayout.MarginLayoutParams lp = new RelativeLayout.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Side margins of px20 leave a strip on the right where the px20-square close icon sits,
        // top-aligned.
        lp.setMargins(px20, 0, px20, 0);
        mWebView.setLayoutParams(lp);
        mParent.addView(mWebView);

        loadingView = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
        int size = SDKUtils.dip2px(mContext, 35);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(size, size);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(lParams);
        mParent.addView(loadingView);

        ImageView ivClose = new ImageView(mContext);
        ivClose.setBackgroundResource(ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_close"));
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(px20, px20);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivClose.setLayoutParams(rParams);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mParent.addView(ivClose);

        setContentView(mParent);

        // Loading starts in the constructor, before show is called.
        mWebView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        // After the dialog closes, the WebView is blanked, detached from its parent, which
        // destroy() requires, and destroyed.
        super.dismiss();
        if (mWebView != null) {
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

    @Override
    public void show() {
        super.show();
        // Set after super.show so the window exists. A dim amount of 0.8 with FLAG_DIM_BEHIND
        // darkens what is behind, and the transparent window background leaves only the built
        // views visible.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = diaWidth;
        lp.height = diaHeight;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Bridge methods are called on a WebView background thread, so each posts its work to the
     * Activity's UI thread.
     */
    class ObjectJS {
        @JavascriptInterface
        public void openUrl(String url) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from opening the browser is caught and printed.
                        SDKUtils.openBrowser(mContext, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openFloat(String url) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes this dialog, which destroys its WebView, before opening the floating
                    // view at url.
                    dismiss();
                    Floating.getInstance().openFloatByUrl(url);
                }
            });
        }
    }
}
