package com.sollarix.csdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.utils.ResourceHelper;

/**
 * Shows the protocol page of url with agree and deny buttons. Either button closes the dialog
 * before its callback runs.
 */
public class ProtocolDialog extends BaseDialog {

    public interface ReadCallBack {
        void agree();

        void denial();
    }

    public ProtocolDialog(Context context, String url, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_protocol"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_protocol_title"), false, false);

        WebView webView = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_protocol"));
        // Links open inside the dialog instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.agree();
            }
        });
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_deny")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.denial();
            }
        });
    }
}
