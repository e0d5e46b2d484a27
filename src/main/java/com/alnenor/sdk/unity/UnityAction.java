package com.alnenor.sdk.unity;

/**
 * Messages sent to the Unity game, each with the name of the Unity method that receives it.
 */
public enum UnityAction {
    LoginSuccess("LoginSuccess"),
    ChangeAccount("ChangeAccount"),
    LogOut("LogOut"),
    GameExit("GameExit"),
    PaySuccess("PaySuccess"),
    PayFail("PayFail"),
    ShareSuccess("ShareSuccess"),
    FinishSuccess("FinishSuccess"),
    AvPlaySuccess("AvPlaySuccess"),
    NewHeadUpload("NewHeadUpload");

    private final String name;

    UnityAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
