/*
 * Central singleton that routes game calls to a pluggable IChannel for login, pay, logout and
 * exit, an optional IAdTracking plugin, and a list of IActivity lifecycle listeners. init posts to
 * the server, whose odd-valued flags turn on the crash handler, swap the channel for FunImpl, and
 * enable ad activation and polling. login hands the channel a callback that verifies with the
 * server, stores the token and reports to GameListener. submitRoleData stores the RoleInfo that
 * pay requires and starts or stops the polling thread. Call order matters: setChannelPlugin and
 * setChannelParams before init, init before login, and submitRoleData before pay.
 */
package com.sollarix.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.plugin.IActivity;
import com.sollarix.psdk.plugin.IAdTracking;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.task.PeriodicThread;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK核心入口
 * <p/>
 * 功能：进行sdk的调用调度管理
 */
public class SollaRix {

    private static final String TAG = SollaRix.class.getSimpleName();

    /**
     * Written only inside the synchronized getInstance; volatile makes the published instance
     * visible to other threads.
     */
    private volatile static SollaRix mInstance;

    /**
     * 活动事件预留接口集合
     **/
    private List<IActivity> iActivities = new ArrayList<>();
    /**
     * 回调接口：如登录/支付
     **/
    private GameListener mListener;
    /**
     * 第三方数数据收集sdk插件，可以为空
     **/
    private IAdTracking adt;
    /**
     * 第三方登录/支付插件
     **/
    private IChannel channel;
    /**
     * 角色信息
     **/
    private RoleInfo role;
    /**
     * 渠道配置参数
     ***/
    private JSONObject channelParams;
    /**
     * 游戏id
     ***/
    private int gameId;
    /**
     * 渠道id
     ***/
    private int channelId;
    /**
     * 过审开关
     ***/
    private double isSwitch;
    /**
     * 轮询开关：init接口返回控制
     ***/
    private double report;
    /**
     * sdk令牌
     ***/
    private String token;
    /**
     * 游戏主activity上下文
     ***/
    private Activity mActivity;
    private Application mApplication;
    /**
     * 轮询线程对象
     **/
    private PeriodicThread pThread;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private SollaRix() {
    }

    /**
     * 获取FingerFun实例
     *
     * @return SollaRix
     */
    public static synchronized SollaRix getInstance() {
        // Created lazily on the first call; because the whole method is synchronized, two threads
        // cannot each create an instance.
        if (mInstance == null) {
            mInstance = new SollaRix();
        }
        return mInstance;
    }

    /**
     * 初始化SDK
     *
     * @param activity 游戏activity
     * @param listener 回调接口
     */
    public void init(Activity activity, GameListener listener) {
        // Checked before any state changes, because the failure handler below and the login and
        // pay paths call the listener without a null check.
        if (listener == null) {
            throw new IllegalArgumentException("The \"init\" method not pass in \"GameListener\"");
        }
        mListener = listener;
        mActivity = activity;

        // The channel supplies the request parameters, so setChannelPlugin must have been called
        // before init.
        Map<String, Object> params = channel.getInitParams();
        ApiTask.post(activity, "/fuser/sdk/init", params, null, new ApiListener() {

            @Override
            public void onResponse(JSONObject response) {
                // The cast binds before the modulo, so 3.0 becomes 3 % 2 = 1 and enables the
                // handler, while 2.0, or 0 when the key is missing, disables it.
                double crash = response.optDouble("crash", 0);
                CrashHandler.getInstance().setOpen((int) crash % 2 == 1);
                // 获取过审配置参数
                isSwitch = response.optDouble("version", 0);
                // The swap happens only when the account-system id differs from the default 1002
                // and the version flag is odd, e.g. id 1005 with version 1. Registered IActivity
                // listeners are cleared so the replaced plugin's lifecycle hooks stop firing, and
                // FunImpl is installed before channel.init so init runs on the replacement.
                // isSwitch is kept for login's sversion.
                if (channelParams.optInt("ffpSDKId",1002) != 1002 && ((int) isSwitch % 2) == 1) {
                    if (SollaRix.getInstance().getActivities() != null && SollaRix.getInstance().getActivities().size() > 0) {
                        SollaRix.getInstance().getActivities().clear();
                    }
                    setChannelPlugin(new FunImpl());
                }
                // Runs only after a successful response; this method itself reports to onInit only
                // on failure.
                channel.init();
                // Read by startPThread, where an odd value enables polling.
                report = response.optDouble("report", 0);
                double adtActive = response.optDouble("adtActive", 0);
                // An odd adtActive, e.g. 1, triggers activation only when a tracking plugin was
                // set.
                if (adt != null && ((int) adtActive % 2 == 1)) {
                    adt.onActive(null);
                }
            }

            @Override
            public void onFailed(int code, String message, JSONObject response) {
                // Any init failure is reported as code 1001, and the channel is then not
                // initialized.
                mListener.onInit(1001);
            }
        });
    }

    /**
     * SDK登录
     */
    public void login() {
        // If consent was never recorded, login records it through agreedPrivacy before logging in.
        // The flag is read through the main activity here but written through the Application.
        if (!SDKUtils.getSP(SollaRix.getInstance().getMainActivity(), "isAgreedPrivacy", false)) {
            agreedPrivacy();
        }
        channel.login(new IChannel.LoginCallBack() {
            // Holds the channelInfo from the last verify response and is returned by
            // getChannelInfo; it stays null until a response arrives.
            String channelInfo;
            @Override
            public void doLoginVerify(String info) {
                Map<String, Object> params = new ArrayMap<>();
                params.put("channelInfo", info);
                // Uses the channel's configured SDK version if present, otherwise the fixed
                // default.
                if (channelParams.has("ffpSDKVersion")) {
                    params.put("sdkVersion",channelParams.optString("ffpSDKVersion"));
                } else {
                    params.put("sdkVersion", "5.3.0");
                }
                // isSwitch is the value from init; it is 0 if init has not yet answered.
                params.put("sversion", isSwitch);
                ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/login", params, null, new ApiListener() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        // getString, unlike optString, throws if ftoken is absent, so the rest of
                        // this handler is skipped in that case.
                        token = response.getString("ftoken");
                        channelInfo = response.optString("channelInfo");
                        // An empty token still reports 1001 to the game, but the user-saving and
                        // tracking steps below still run.
                        if (!TextUtils.isEmpty(token)) {
                            SollaRix.getInstance().getListener().onLogin(1000, token);
                        } else {
                            SollaRix.getInstance().getListener().onLogin(1001, "getToken is null!");
                        }
                        // 保存用户信息
                        int sdkID = channelParams.optInt("ffpSDKId",1002);  // ffpSDKId: 账号体系渠道参数，默认1002
                        int sversion = (int) isSwitch;  // sversion: 过审版本标识
                        // This is the complement of init's swap: the user is saved only when the
                        // id is not 1002 and the version is even, i.e. the channel was not
                        // replaced by FunImpl. All three server fields must be present, and the
                        // login time is stored in seconds.
                        if (sdkID != 1002 && sversion % 2 == 0) {
                            if (response.has("suserId") && response.has("stoken") && response.has("sname")) {
                                UserBean userBean = new UserBean();
                                userBean.setUId(response.getLong("suserId"));
                                userBean.setToken(response.getString("stoken"));
                                userBean.setUName(response.getString("sname"));
                                userBean.setThird(true);
                                userBean.setLastLoginTime(System.currentTimeMillis() / 1000);
                                userBean.setUserType(0);
                                // DBHelper is initialized with the main activity right before each
                                // save.
                                DBHelper.getInstance().init(SollaRix.getInstance().getMainActivity());
                                DBHelper.getInstance().saveUser(userBean);
                            }
                        }
                        if (adt != null) {
                            // adtType selects registration or activation; the id is suserId, or 0
                            // when optLong finds it missing.
                            adTracking(response.optInt("adtType"), "1", response.optLong("suserId"));
                        }
                    }

                    @Override
                    public void onFailed(int code, String message, JSONObject response) {
                        // Code 1054 also shows the server message in a dialog; every failure code
                        // still reaches onLogin with 1001.
                        if (code == 1054) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SollaRix.getInstance().getMainActivity());
                            builder.setMsg(message);
                            builder.setPositiveButton(ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"), null);
                            builder.create().show();
                        }
                        SollaRix.getInstance().getListener().onLogin(1001, message);
                    }
                });
            }
            @Override
            public String getChannelInfo() {
                return this.channelInfo;
            }
        });
    }

    /**
     * 广告追踪
     *
     * @param regType  追踪类型 1-注册 2-激活
     * @param userType 用户类型 1-注册用户 2-角色用户
     * @param uniqueId 唯一id
     */
    private void adTracking(int regType, String userType, long uniqueId) {
        // For example, regType 1 calls onRegister with {type, id}, 2 calls onActive(null), and any
        // other value does nothing. Callers must check that adt is non-null first.
        switch (regType) {
            case 1:
                Map<String, Object> params = new ArrayMap<>();
                params.put("type", userType);
                params.put("id", uniqueId);
                adt.onRegister(params);
                break;
            case 2:
                adt.onActive(null);
                break;
            default:
                break;
        }
    }

    /**
     * 查询是否为防沉迷用户
     */
    @Deprecated
    public void queryAntiAddiction() {
        channel.queryAntiAddiction();
    }

    /**
     * SDK注销
     */
    public void logout() {
        channel.logout();
    }

    /**
     * 进行支付操作
     *
     * @param payment 支付对象
     */
    public void pay(Payment payment) {
        // Checks run in order, and each failure reports 1001 with its own message and returns
        // before channel.pay. role is set only by submitRoleData, so pay before any role
        // submission fails here.
        if (role == null || payment == null) {
            SollaRix.getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        if (TextUtils.isEmpty(role.getServerId()) || TextUtils.isEmpty(role.getRoleId())) {
            SollaRix.getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }
        SDKLogger.d(TAG, "pay payment: " + payment.toString());
        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            SollaRix.getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }
        // Rejects zero and negative prices, e.g. 0 is refused.
        if (payment.getProductPrice() <= 0) {
            SollaRix.getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }
        channel.pay(role, payment);
    }

    /**
     * 提交角色信息
     *
     * @param roleInfo 角色信息数据
     */
    public void submitRoleData(final RoleInfo roleInfo) {
        // A role without a server or role id is dropped completely: it is not stored, not
        // reported, and the polling thread is left as it is.
        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())) {
            SDKLogger.d(TAG, "submitRoleData serverId or roleId is empty!");
            return;
        }
        SDKLogger.d(TAG, "submitRoleData roleInfo: " + roleInfo.toString());
        // Stored before reporting so that pay can use it even if the report fails.
        role = roleInfo;
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Null strings are sent as "" and negative numbers are clamped to 0, e.g. a roleLevel of
        // -1 is sent as 0.
        params.put("ftoken", token == null ? "" : token);
        params.put("dataType", Math.max(roleInfo.getDataType(), 0));
        params.put("serverId", roleInfo.getServerId() == null ? "" : roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName() == null ? "" : roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId() == null ? "" : roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName() == null ? "" : roleInfo.getRoleName());
        params.put("roleLevel", Math.max(roleInfo.getRoleLevel(), 0));
        params.put("vipLevel", Math.max(roleInfo.getVipLevel(), 0));
        // 轮询判断：2-进入游戏 4-离开游戏
        if (roleInfo.getDataType() == RoleInfo.ENTER_GAME) {
            startPThread(roleInfo);
        } else if (roleInfo.getDataType() == RoleInfo.EXIT_GAME) {
            stopPThread();
        }
        // 发给后台数据收集 收集原始数据 无需回调等待
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/report/c/r", params, null, new ApiListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (adt != null && response != null && response.has("adtType")) {
                    long roleId = 0;
                    try {
                        // A non-numeric role id such as "abc" falls back to 0.
                        roleId = Long.parseLong(roleInfo.getRoleId());
                    } catch (Exception ignored) {
                    }
                    adTracking(response.optInt("adtType"), "2", roleId);
                }
            }

        });
        // 发给第三方透传渠道数据收集
        channel.submitExtraData(roleInfo);
        // 发给接入的第三方数据收集
        if (adt != null) {
            // The tracker receives the same parameter map that was sent to the server.
            adt.onCustomEvent(params);
        }
    }

    /**
     * 启动轮询线程
     *
     * @param roleInfo 角色信息
     */
    private void startPThread(RoleInfo roleInfo) {
        // An even report, including 0 when init never answered, disables polling; 1.0 enables it.
        if ((int) report % 2 == 0) {
            return;
        }
        // Any live previous thread is interrupted and dropped, so pThread refers only to the
        // newest poller.
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The poll sends dataType 1, and getToken yields "" before login.
        params.put("dataType", 1);
        params.put("ftoken", getToken());
        params.put("serverId", roleInfo.getServerId());
        params.put("roleId", roleInfo.getRoleId());
        // The Handler is bound to the main looper, so logout and the Toast run on the UI thread;
        // msg.obj is cast to String for the Toast text.
        pThread = new PeriodicThread(params, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                SollaRix.this.logout();
                Toast.makeText(SollaRix.getInstance().getMainActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        });
        pThread.start();
    }

    /**
     * 停止轮询线程
     */
    private void stopPThread() {
        // 中断轮询
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
    }

    /**
     * 退出游戏确认框：弹出确认框
     */
    public void exit() {
        // Uses the channel's own exit UI when it has one; otherwise it shows this dialog, where
        // only the positive button calls channel.exit and the negative button just closes it.
        if (channel.hasExitUI()) {
            channel.exit();
        } else {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mActivity);
            builder.setMsg("确定退出游戏吗？")
                    .setNegativeButton("再玩玩", null)
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            channel.exit();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * 游戏中切换账号
     */
    public void switchLogin() {
        channel.switchLogin();
    }

    /**
     * 显示个人账号中心
     *
     * @param uid 用户id
     */
    @Deprecated
    public void showAccountCenter(String uid) {
        channel.showAccountCenter(uid);
    }

    /**
     * 实名注册
     */
    @Deprecated
    public void realNameRegister() {
        channel.realNameRegister();
    }

    /**
     * SDK自定义方法调用
     *
     * @param methodName 方法名称
     * @param params     方法参数
     */
    public void callMethod(String methodName, Object... params) {
        SDKLogger.d(TAG, "callMethod: \"" + methodName + "\"");
        // Without a channel the call is silently ignored.
        if (channel == null) return;
        try {
            // Only a public method taking a single Object[] matches. params is wrapped so the
            // whole varargs array is passed as one argument, e.g. callMethod("foo", a, b) calls
            // foo(new Object[]{a, b}). Lookup and invocation errors are only logged.
            Method method = channel.getClass().getMethod(methodName, Object[].class);
            method.invoke(channel, new Object[]{params});
        } catch (Exception e) {
            SDKLogger.e(TAG, String.format("reflect call %s method exception: %s", methodName, e.getMessage()));
        }
    }

    /**
     * 同意隐私说明接口
     */
    public void agreedPrivacy() {
        SDKLogger.d(TAG, "call method agreedPrivacy");
        // The consent flag is written before plugins are notified; the device identifier is
        // registered only on API 29 and above.
        SDKUtils.saveSP(SollaRix.getInstance().getApplication(), "isAgreedPrivacy", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DeviceIdentifier.register(getApplication());
        }
        channel.agreedPrivacy();
        if (adt != null) {
            adt.agreedPrivacy();
        }
    }

    /********************* SDK生命周期活动事件(部分通知三方插件) ****************************/
    public void onCreate(Activity activity) {
        SDKLogger.d(TAG, "onCreate");
        // This check only produces a log entry and changes nothing else.
        if (SDKUtils.isCallOnCreate("callActivityOnCreate")) {
            SDKLogger.d(TAG, "activity onCreate method was called!");
        }
        // onCreate and onResume both refresh mActivity, so getMainActivity returns the activity
        // from the latest of these calls or init.
        this.mActivity = activity;
        // Listeners are notified in the order they were registered.
        for (IActivity cb : iActivities) {
            cb.onCreate();
        }
    }

    public void onStart() {
        SDKLogger.d(TAG, "onStart");
        for (IActivity cb : iActivities) {
            cb.onStart();
        }
    }

    public void onRestart() {
        SDKLogger.d(TAG, "onRestart");
        for (IActivity cb : iActivities) {
            cb.onRestart();
        }
    }

    public void onResume(Activity activity) {
        SDKLogger.d(TAG, "onResume");
        this.mActivity = activity;
        for (IActivity cb : iActivities) {
            cb.onResume();
        }
    }

    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity cb : iActivities) {
            cb.onPause();
        }
    }

    public void onStop() {
        SDKLogger.d(TAG, "onStop");
        for (IActivity cb : iActivities) {
            cb.onStop();
        }
    }

    public void onDestroy() {
        SDKLogger.d(TAG, "onDestroy");
        for (IActivity cb : iActivities) {
            cb.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity cb : iActivities) {
            cb.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity cb : iActivities) {
            cb.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity cb : iActivities) {
            cb.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity cb : iActivities) {
            cb.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /********************* set/get Methods  ****************************/
    public List<IActivity> getActivities() {
        // Returns the live list, which init clears when it swaps the channel.
        return iActivities;
    }

    public void setActivity(IActivity activity) {
        // Null values and entries already present according to equals are ignored.
        if(activity == null) return;
        if (!iActivities.contains(activity)) {
            SDKLogger.d(TAG, "setActivity: " + activity.toString());
            iActivities.add(activity);
        }
    }

    public GameListener getListener() {
        return mListener;
    }

    public IAdTracking getAdtPlugin() {
        return adt;
    }

    public void setAdtPlugin(IAdTracking adt) {
        this.adt = adt;
    }

    public IChannel getChannelPlugin() {
        return channel;
    }

    public void setChannelPlugin(IChannel channel) {
        this.channel = channel;
    }

    public void setApplication(Application application) {
        this.mApplication = application;
    }

    public Application getApplication() {
        return this.mApplication;
    }

    public String getToken() {
        // Never returns null; an unset token becomes "".
        return TextUtils.isEmpty(token) ? "" : token;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelParams(JSONObject params) {
        this.channelParams = params;
    }

    public JSONObject getChannelParams() {
        return channelParams;
    }

    public Activity getMainActivity() {
        // Set by init, onCreate and onResume, and null until one of them runs.
        return mActivity;
    }

}
