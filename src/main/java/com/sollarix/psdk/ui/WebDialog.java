/*
 * Shows a fixed-size dialog hosting a WebView that loads a payment page, and reports the outcome
 * to the SDK listener when the dialog closes. The constructor inflates the layout, builds and
 * configures the WebView, then loads mainUrl. Any navigation to a URL not starting with "http"
 * counts as a hand-off: handedOff is set and the URL is opened through an ACTION_VIEW intent. On
 * dismiss, a hand-off starts a polling order check whose result goes to onPay, while no hand-off
 * reports code 1001 at once. Page script reaches ObjectJS, registered as "android", to close the
 * dialog, change the title or open the account center.
 */
package com.sollarix.psdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollarix.csdk.ui.LineProgressBar;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.util.Map;

import org.json.JSONObject;

public class WebDialog extends Dialog {

    private static final String TAG = "WebDialog";

    /**
     * The dialog creates this WebView itself, and dismiss() destroys it and sets the field to
     * null.
     */
    private WebView mWebView;
    /**
     * This context must be an Activity, because ObjectJS casts it to post work to the UI thread
     * and toPayPage calls startActivity on it.
     */
    private Context mContext;
    private Payment payment;
    private TextView title;
    private LineProgressBar linePB;
    private String mainUrl;
    /**
     * toPayPage sets this when it intercepts a non-http URL. Only the dismiss listener reads it,
     * to choose between polling the order and reporting cancellation.
     */
    private boolean handedOff;

    public WebDialog(Context context, Payment payment, String mainUrl) {
        super(context);
        this.mContext = context;
        this.payment = payment;
        this.mainUrl = mainUrl;
        initView();
        initWebView();

        // The page is loaded in the constructor, before show(), so loading can begin before the
        // dialog is visible.
        mWebView.loadUrl(this.mainUrl);
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The back key and taps outside do not close the dialog. It closes only through the close
        // view, the JS bridge or code calling dismiss().
        setCancelable(false);
        // Resources are looked up by name at runtime, so this layout and these ids must exist
        // under exactly these names in the host app's resources.
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_web_dialog"));
        LinearLayout webContainer = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_container"));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView is built with the application context rather than with the dialog's context.
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(llp);
        webContainer.addView(mWebView);

        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        linePB.setProgress(0);
        title = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_title"));

        View close = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // handedOff is set once the page hands off to an external payment app
                if (handedOff) {
                    Map<String, Object> param = new ArrayMap<>();
                    param.put("ftoken", SollaRix.getInstance().getToken());
                    param.put("orderNo", payment.getOrderId());
                    // The check endpoint is polled with the current token and the order id, and
                    // the trailing numbers are passed to ApiTask.poll as they are. onResponse
                    // reports code 1000 with the order id, while onFailed reports 1001 with the
                    // server's message.
                    ApiTask.poll(mContext, "/forder/sdk/check", param, new ApiListener() {
                        @Override
                        public void onFailed(int code, String msg, JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay fail: " + msg);
                            SollaRix.getInstance().getListener().onPay(1001, msg);
                        }

                        @Override
                        public void onResponse(JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay success");
                            SollaRix.getInstance().getListener().onPay(1000, payment.getOrderId());
                            // optInt falls back to 0, so a missing flag skips the purchase event.
                            // A value of 1 forwards the order fields, but only when an adt plugin
                            // is set.
                            if (1 == data.optInt("adtPurchase", 0)) {
                                Map<String, Object> map = new ArrayMap<>();
                                map.put("orderId", payment.getOrderId());
                                map.put("productId", payment.getProductId());
                                map.put("productName", payment.getProductName());
                                map.put("productPrice", payment.getProductPrice());
                                if (SollaRix.getInstance().getAdtPlugin() != null) {
                                    SollaRix.getInstance().getAdtPlugin().onPurchase(map);
                                }
                            }
                        }
                    }, 3, 1, 0);
                } else {
                    // Without a hand-off, closing counts as cancellation and is reported right
                    // away with code 1001 and a fixed message, with no server check.
                    SollaRix.getInstance().getListener().onPay(1001, "订单已取消");
                }
            }
        });
    }

    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(false);
        // Caching, mixed HTTP content on secure pages and every kind of file URL access are turned
        // off.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The progress bar's color stands in for its visibility: the main color while a page loads
        // and transparent once it finishes. onProgressChanged drives the fill.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                linePB.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            // Both overloads go through toPayPage, and the String variant is the one older
            // platform versions call. Returning true keeps the WebView from loading that URL
            // itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (toPayPage(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (toPayPage(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private boolean toPayPage(String url) {
        SDKLogger.d(TAG, "webview url: " + url);
        // The "http" prefix also matches https, so only other schemes are handed to the system.
        // handedOff is set before the launch, so it stays true even when startActivity throws and
        // the toast is shown instead.
        if (!url.startsWith("http")) {
            handedOff = true;
            title.setText("支付进行中...");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, the target is resolved only from the
                // action, the category and the data.
                intent.setComponent(null);
                intent.setSelector(null);
                mContext.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mContext, "请先安装客户端后再支付！", Toast.LENGTH_LONG).show();
            }
            // This returns true in both outcomes, so the WebView never tries to load the non-http
            // URL.
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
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
        // This runs after super.show(), so the centered 340x300dp size replaces whatever size the
        // window was shown with.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = SDKUtils.dip2px(mContext, 340);
        lp.height = SDKUtils.dip2px(mContext, 300);
        getWindow().setAttributes(lp);
    }

    /**
     * Page script sees this object as window.android. Its methods run on a WebView background
     * thread, so each one posts its UI work through runOnUiThread.
     */
    class ObjectJS {
        @JavascriptInterface
        public void backGame() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void inBackPage() {
            SDKLogger.d(TAG, "in pay feedback page");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This clears the title that toPayPage set when the hand-off began.
                    title.setText("");
                }
            });
        }

        @JavascriptInterface
        public void setTitle(String sTitle) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText(sTitle);
                }
            });
        }

        @JavascriptInterface
        public void toFloatWin(String param) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing here also fires the dismiss listener, which reports the payment
                    // result before the channel plugin opens the account center with the
                    // page-supplied parameter.
                    dismiss();
                    SollaRix.getInstance().getChannelPlugin().showAccountCenter(param);
                }
            });
        }

    }
}
