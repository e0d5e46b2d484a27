package com.sollarix.csdk;

/**
 * Callbacks of the account system to its channel plugin.
 */
public interface SDKListener {
    void onInit(int code, String msg);

    void onLogin(int code, String msg);

    void onLogout();

    void onExit();

    void onRealName(int age);
}
