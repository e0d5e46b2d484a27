/*
 * Plain stand-in for the carrier one-key login SDK (a sign-in service not rebuilt): results come
 * as JSON text, see model.TokenRet.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
