/*
 * Hosts a WebView that loads the intent's "url" with JavaScript and DOM storage enabled. The top
 * back button and the system back key share goBack, so web history is walked before the activity
 * finishes. The WebView is stopped and destroyed in onDestroy.
 */
package com.sollarix.csdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * 网页页面，加载intent中的"url"
 */
public class WebActivity extends Activity {
    private static final String TAG = "WebActivity";
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdByName(this, "layout", "ffunc_activity_web"));

        findViewById(ResourceHelper.getIdByName(this, "id", "web_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        mWebView = findViewById(ResourceHelper.getIdByName(this, "id", "web_view"));
        // JavaScript and DOM storage are on so script-driven pages can run and keep local state.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        SDKLogger.d(TAG, "loadUrl: " + url);
        // A missing extra leaves the page blank, and the first back then finishes the activity.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * 网页可后退则后退，否则关闭页面
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as the web_back button.
        goBack();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Loading is stopped before destroy, and the field is cleared after it, all before
            // super.onDestroy runs.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
