// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk.entity;

public class UserInfo {
    private String uid;
    private String token;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
