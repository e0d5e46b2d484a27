/*
 * Plain stand-in for the carrier one-key login SDK (a sign-in service not rebuilt): the app's hook
 * into the login page's own layout.
 */
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    /** Called by the login page once the registered layout is inflated. */
    public void setRootView(View view) {
        rootView = view;
    }

    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public Context getContext() {
        return rootView.getContext();
    }
}
