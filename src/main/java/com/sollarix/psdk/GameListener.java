package com.sollarix.psdk;

/**
 * Game-side callbacks of the SDK; codes are 1000 for success and 1001 for failure.
 */
public interface GameListener {

    void onInit(int code);

    void onLogin(int code, String token);

    void onLogout();

    void onPay(int code, String msg);

    void onExit();

    void onAntiAddiction(int age);

    void onRealName(int age);
}
