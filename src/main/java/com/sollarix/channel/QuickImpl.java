/*
 * Bridges SollaRix channel calls to the Quick SDK and turns Quick SDK notifier callbacks into
 * SollaRix listener results. The constructor forwards each lifecycle event of the main activity to
 * the Quick SDK. init() registers every notifier and then starts the SDK. login() either verifies
 * an account cached by a switch-account notice or opens the Quick login screen, whose notifier
 * hands a JSON string to the login callback for verification. Payment and role reporting copy
 * RoleInfo and Payment values into Quick role and order objects, and the notifiers share customCid
 * and userInfo with login().
 */
package com.sollarix.channel;

import android.content.Intent;
import android.text.TextUtils;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.utils.SDKLogger;
import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.Objects;

/**
 * Channel adapter that passes platform calls to the Quick SDK. Results go to the SollaRix
 * listener with 1000 for success and 1001 for failure or cancel.
 */
public class QuickImpl extends ChannelAdapter
{
    private static final String TAG = QuickImpl.class.getSimpleName();
    
    /**
     * Holds the account from the switch-account notifier and is cleared by the logout notifier.
     * While it is non-null, login() verifies with it directly instead of opening the Quick login
     * screen.
     */
    private UserInfo userInfo = null;
    /**
     * Written unquoted into the "channel" field of the login JSON. init() fills it from the extras
     * config named by the CustomParam channel param, and login() falls back to the Quick channel
     * type when it is still empty.
     */
    private String customCid = "";
    
    /**
     * Every forwarded callback passes SollaRix's main activity, so that activity must be set
     * before these callbacks fire.
     */
    public QuickImpl()
    {
        // Forward the main activity lifecycle to the Quick SDK
        SollaRix.getInstance().setActivity(new ActivityAdapter()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                SDKLogger.d(TAG, "act onActivityResult");
                Sdk.getInstance().onActivityResult(SollaRix.getInstance().getMainActivity(), requestCode, resultCode, data);
            }
            
            @Override
            public void onCreate()
            {
                SDKLogger.d(TAG, "act onCreate");
                Sdk.getInstance().onCreate(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onDestroy()
            {
                SDKLogger.d(TAG, "act onDestroy");
                Sdk.getInstance().onDestroy(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onNewIntent(Intent intent)
            {
                SDKLogger.d(TAG, "act onNewIntent");
                Sdk.getInstance().onNewIntent(intent);
            }
            
            @Override
            public void onPause()
            {
                SDKLogger.d(TAG, "act onPause");
                Sdk.getInstance().onPause(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onRestart()
            {
                SDKLogger.d(TAG, "act onRestart");
                Sdk.getInstance().onRestart(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onResume()
            {
                SDKLogger.d(TAG, "act onResume");
                Sdk.getInstance().onResume(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onStart()
            {
                SDKLogger.d(TAG, "act onStart");
                Sdk.getInstance().onStart(SollaRix.getInstance().getMainActivity());
            }
            
            @Override
            public void onStop()
            {
                SDKLogger.d(TAG, "act onStop");
                Sdk.getInstance().onStop(SollaRix.getInstance().getMainActivity());
            }
        });
    }
    
    @Override
    public void exit()
    {
        // The outcome comes back through the exit notifier set in init(), which calls onExit on
        // success; a failure reports nothing.
        Sdk.getInstance().exit(SollaRix.getInstance().getMainActivity());
    }
    
    @Override
    public boolean hasExitUI()
    {
        // True when the Quick SDK shows its own exit dialog.
        return QuickSDK.getInstance().isShowExitDialog();
    }
    
    @Override
    public void init()
    {
        // optString gives the text "null" when the param holds JSON null, so that case skips the
        // lookup and leaves customCid empty for login() to fill. A missing key gives an empty
        // string, which is still looked up.
        String channelParamKey = SollaRix.getInstance().getChannelParams().optString("CustomParam");
        if (!Objects.equals(channelParamKey, "null")) {
            customCid = Extend.getInstance().getExtrasConfig(channelParamKey);
        }
        
        // Every notifier is set before Sdk.init runs at the end of this method, so the init result
        // and later events already have a receiver.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier()
        {
            @Override
            public void onSuccess()
            {
                SollaRix.getInstance().getListener().onInit(1000);
            }
            
            @Override
            public void onFailed(String message, String trace)
            {
                SDKLogger.d(TAG, "init failed: " + message);
                SollaRix.getInstance().getListener().onInit(1001);
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier()
        {
            @Override
            public void onSuccess(UserInfo userInfo)
            {
                // The parameter shadows the field and is not cached. For example, UID "u1", token
                // "t9" and customCid "12" give {"uid":"u1", "token":"t9", "channel":12}; because
                // channel is unquoted, customCid has to be a valid JSON value such as a number.
                loginCallBack.doLoginVerify("{\"uid\":\""+userInfo.getUID() + "\", \"token\":\""+userInfo.getToken() + "\", \"channel\":" + customCid + "}");
            }
            
            @Override
            public void onFailed(String message, String trace)
            {
                SDKLogger.d(TAG, "login failed: " + message);
                SollaRix.getInstance().getListener().onLogin(1001, "login failed: " + message);
            }
            
            @Override
            public void onCancel()
            {
                SollaRix.getInstance().getListener().onLogin(1001, "login cancel");
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier()
        {
            @Override
            public void onSuccess()
            {
                // Dropping the cached account makes the next login() open the Quick login screen
                // again.
                userInfo = null;
                SollaRix.getInstance().getListener().onLogout();
            }
    
            @Override
            public void onFailed(String message, String trace)
            {
        
            }
        });
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier()
        {
            @Override
            public void onSuccess(UserInfo userInfo)
            {
                // Caches the new account and reports a logout, so the next login() call verifies
                // this account without showing the login screen.
                QuickImpl.this.userInfo = userInfo;
                SollaRix.getInstance().getListener().onLogout();
            }
    
            @Override
            public void onFailed(String message, String trace)
            {
        
            }
    
            @Override
            public void onCancel()
            {
        
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier()
        {
            @Override
            public void onSuccess()
            {
                SollaRix.getInstance().getListener().onExit();
            }
    
            @Override
            public void onFailed(String message, String trace)
            {
        
            }
        });
        QuickSDK.getInstance().setPayNotifier(new PayNotifier()
        {
            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams)
            {
                // Success reports the game's own order id; failure and cancel report 1001 with a
                // text message instead.
                SollaRix.getInstance().getListener().onPay(1000, cpOrderID);
            }
            
            @Override
            public void onFailed(String cpOrderID, String message, String trace)
            {
                SDKLogger.d(TAG, "pay failed: " + message);
                SollaRix.getInstance().getListener().onPay(1001, "pay failed: " + message);
            }
    
            @Override
            public void onCancel(String cpOrderID)
            {
                SollaRix.getInstance().getListener().onPay(1001, "pay cancel");
            }
        });

        // Starts the Quick SDK with the QuickCode and QuickKey channel params; the init notifier
        // above then reports 1000 or 1001.
        Sdk.getInstance().init(SollaRix.getInstance().getMainActivity(), SollaRix.getInstance().getChannelParams().optString("QuickCode"), SollaRix.getInstance().getChannelParams().optString("QuickKey"));
    }
    
    @Override
    public void login(IChannel.LoginCallBack loginCallBack)
    {
        // super.login runs first. Both branches below and the login notifier answer through the
        // inherited loginCallBack field, not the parameter.
        super.login(loginCallBack);

        // Covers an empty customCid left by init(), for example from a JSON-null CustomParam; a
        // channel type of 12 becomes "12".
        if (TextUtils.isEmpty(customCid)) {
            customCid = String.valueOf(Extend.getInstance().getChannelType());
        }

        // An account cached by an earlier switch is verified at once.
        if (userInfo != null) {
            this.loginCallBack.doLoginVerify("{\"uid\":\""+userInfo.getUID() + "\", \"token\":\""+userInfo.getToken() + "\", \"channel\":" + customCid + "}");
        } else {
            User.getInstance().login(SollaRix.getInstance().getMainActivity());
        }
    }
    
    @Override
    public void logout()
    {
        // The logout notifier clears the cached account and calls onLogout; a failed logout
        // reports nothing.
        User.getInstance().logout(SollaRix.getInstance().getMainActivity());
    }
    
    @Override
    protected void payByChannel(RoleInfo roleInfo, Payment payment)
    {
        // Numeric role values become strings by concatenation with an empty string, so level 35
        // becomes "35".
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(roleInfo.getServerId());
        gameRoleInfo.setServerName(roleInfo.getServerName());
        gameRoleInfo.setGameRoleName(roleInfo.getRoleName());
        gameRoleInfo.setGameRoleID(roleInfo.getRoleId());
        gameRoleInfo.setGameUserLevel("" + roleInfo.getRoleLevel());
        gameRoleInfo.setRoleCreateTime("" + roleInfo.getRoleCTime());
        gameRoleInfo.setVipLevel("" + roleInfo.getVipLevel());
        gameRoleInfo.setGameBalance(roleInfo.getBalance());
        //必传字段批量
        if (!TextUtils.isEmpty(roleInfo.getPartyName())) {
            gameRoleInfo.setPartyName(roleInfo.getPartyName());
        } else {
            gameRoleInfo.setPartyName("无");
        }
        
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setCpOrderID(payment.getOrderId());
        // An empty description or the literal "0" falls back to the product name.
        if (TextUtils.isEmpty(payment.getProductDesc()) || Objects.equals("0", payment.getProductDesc())) {
            orderInfo.setGoodsDesc(payment.getProductName());
        } else {
            orderInfo.setGoodsDesc(payment.getProductDesc());
        }
        
        // 1. 商品名称
        String k_productName = SollaRix.getInstance().getChannelParams().optString("ProductName");
        String v_productName;
        
        // 1. 实际商品额度
        int v_productAmount;
        // 1. 兑换比例
        int ratio = Integer.parseInt(SollaRix.getInstance().getChannelParams().optString("Ratio"));
        // A product whose name contains the ProductName param is sold as units of it. Price 600
        // with Ratio 10 gives count (600 / 100) * 10 = 60, and integer division makes 650 give 60
        // too. Any other product counts as one unit under its own name, and an empty ProductName
        // param matches every product.
        if (payment.getProductName().contains(k_productName)) {
            v_productName = k_productName;
            v_productAmount = (payment.getProductPrice() / 100) * ratio;
        } else {
            v_productName = payment.getProductName();
            v_productAmount = 1;
        }
        
        orderInfo.setGoodsName(v_productName);
        orderInfo.setCount(v_productAmount);
        // The amount keeps the fraction, so a price of 650 becomes 6.5; prices are held in
        // hundredths of the currency unit.
        orderInfo.setAmount(payment.getProductPrice() / 100.0);
        orderInfo.setGoodsID(payment.getProductId());
        //非必传
        orderInfo.setExtrasParams("" + SollaRix.getInstance().getChannelId());
        // The result comes back through the pay notifier set in init().
        com.quicksdk.Payment.getInstance().pay(SollaRix.getInstance().getMainActivity(), orderInfo, gameRoleInfo);
    }
    
    @Override
    public void submitExtraData(RoleInfo roleInfo)
    {
        // Fills the same role fields as payByChannel, plus fixed placeholders for data RoleInfo
        // does not carry.
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(roleInfo.getServerId());//服务器id，必填
        gameRoleInfo.setServerName(roleInfo.getServerName());//服务器名，必填
        gameRoleInfo.setGameRoleName(roleInfo.getRoleName());//游戏中玩家角色名称
        gameRoleInfo.setGameRoleID(roleInfo.getRoleId());//游戏中玩家角色id
        gameRoleInfo.setGameBalance(roleInfo.getBalance());//Virtual Currency
        gameRoleInfo.setVipLevel("" + roleInfo.getVipLevel());//vipleve值
        gameRoleInfo.setGameUserLevel("" + roleInfo.getRoleLevel());//玩家等级，必填
        
        // An empty party name is written back into the caller's RoleInfo as "0", so the caller
        // sees the change.
        if (TextUtils.isEmpty(roleInfo.getPartyName())) {
            roleInfo.setPartyName("0");
        }
        gameRoleInfo.setPartyName(roleInfo.getPartyName());//工会名，没有传0
        gameRoleInfo.setRoleCreateTime("" + roleInfo.getRoleCTime());//创建时间

        gameRoleInfo.setPartyId("0");//工会id
        gameRoleInfo.setGameRoleGender("无");//性别
        gameRoleInfo.setGameRolePower("0");//角色战力
        gameRoleInfo.setPartyRoleId("0");//partyRoleId
        gameRoleInfo.setPartyRoleName("无");//角色工会中名
        gameRoleInfo.setProfessionId("0");//职业id
        gameRoleInfo.setProfession("无");//职业名
        gameRoleInfo.setFriendlist("无");//游戏好友关系列表

        // Role creation is sent with the flag true, and entering the game or levelling up with it
        // false. Any other data type reports nothing.
        if (roleInfo.getDataType() == RoleInfo.CREATE_ROLE) {
            User.getInstance().setGameRoleInfo(SollaRix.getInstance().getMainActivity(), gameRoleInfo, true);//调用即为创建角色时
        }
        
        if (roleInfo.getDataType() == RoleInfo.ENTER_GAME || roleInfo.getDataType() == RoleInfo.LEVEL_UP) {
            User.getInstance().setGameRoleInfo(SollaRix.getInstance().getMainActivity(), gameRoleInfo, false);//调用即为设置角色信息
        }
    }
    
    @Override
    public void switchLogin()
    {
        // Switching is only a Quick logout; the listener hears of it through the logout notifier's
        // onLogout.
        logout();
    }
}
