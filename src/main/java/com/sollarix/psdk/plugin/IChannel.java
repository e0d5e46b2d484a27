package com.sollarix.psdk.plugin;

import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;

import java.util.Map;

/**
 * A sign-in/billing channel plugged into SollaRix.
 */
public interface IChannel {

    void init();

    Map<String, Object> getInitParams();

    void login(LoginCallBack callBack);

    void switchLogin();

    void logout();

    void pay(RoleInfo role, Payment payment);

    void submitExtraData(RoleInfo role);

    void exit();

    /**
     * @return true when the channel shows its own exit confirmation
     */
    boolean hasExitUI();

    void showAccountCenter(String url);

    void realNameRegister();

    void queryAntiAddiction();

    void agreedPrivacy();

    /**
     * Handed to the channel on login; the channel passes its sign-in result for verification.
     */
    interface LoginCallBack {

        void doLoginVerify(String info);

        String getChannelInfo();
    }
}
