/*
 * Two constructors build an agree/deny dialog. The public one loads a protocol URL into a WebView
 * in a fixed layout. The protected one takes any layout and title resource name, and subclasses
 * use it for other texts. Each button dismisses the dialog and then calls one method of
 * ReadCallBack.
 */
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

    /**
     * Chains to the protected constructor with the built-in layout, so that layout must contain
     * wv_protocol as well as both buttons.
     */
    public ProtocolDialog(Context context, String url, final ReadCallBack callBack) {
        this(context, "ffunc_protocol", "ffunc_protocol_title", callBack);

        WebView webView = findViewById(ResourceHelper.getIdByName(mContext, "id", "wv_protocol"));
        // Links open inside the dialog instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        // An empty or null url leaves the WebView blank, but the buttons still work.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Any layout passed here must define btn_agree and btn_deny, and callBack must be non-null
     * because the click handlers call it.
     */
    protected ProtocolDialog(Context context, String layout, String title, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", layout));
        setView(ResourceHelper.getStringById(mContext, title), false, false);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs first, so a callback that opens another dialog does not stack it
                // over this one.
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
