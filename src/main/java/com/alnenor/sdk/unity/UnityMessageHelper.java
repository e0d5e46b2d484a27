/*
 * Sends a method call to a Unity game object, packing the parameters into one "|"-separated
 * string.
 */
package com.alnenor.sdk.unity;

import com.unity3d.player.UnityPlayer;

public class UnityMessageHelper {

    private UnityMessageHelper() {

    }

    /**
     * 发送Unity 游戏内游戏对象和参数类
     */
    public static void sendMessage(String gameObject, UnityAction action, Object... params) throws NullPointerException {
        // A null or empty parameter throws here, before anything is sent.
        String param = MessageParamBuilder.alloc().append(params).build();
        UnityPlayer.UnitySendMessage(gameObject, action.getName(), param);


    }
}
