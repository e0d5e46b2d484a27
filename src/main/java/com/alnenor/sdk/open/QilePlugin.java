/*
 * Connects the Unity game to the SollaRix SDK through one shared instance. The activity calls init
 * first, which stores the activity and registers a GameListener that forwards login, logout,
 * payment and exit results to CallbackCenterUnity. The game then calls login, pay, sendExtraData
 * and the other methods; login and pay post their work to the stored activity's UI thread.
 * sdkToken is the shared login state: a successful login callback sets it, logout or swtichLogin
 * clears it, and login reuses it for account switches.
 */
package com.alnenor.sdk.open;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.GameListener;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.game.QileApkInfoHelper;
import com.alnenor.sdk.game.QileDeviceInfoHelper;

import org.json.JSONObject;

public class QilePlugin {

	private Activity _activity;
	private String sdkToken = null;	
	private static QilePlugin qileSDK;
	private static final Object _lock = new Object();	

	/**
	 * Creates the instance lazily, checking and assigning under _lock so two threads cannot each
	 * build one.
	 */
	public static QilePlugin inst() {
		synchronized (_lock) {
			if (qileSDK == null)
				qileSDK = new QilePlugin();
		}		
		return qileSDK;
	}

	/**
	 * 初始化Activity和SDK
	 * 
	 * @param activity
	 */
	public void init(Activity activity) {
		// login, pay and the listener callbacks all use _activity, so init must run before any of
		// them.
		_activity = activity;
		SollaRix.getInstance().onCreate(_activity);		
		initQkNotifiers();		
	}

	public void log(String s) {
		Log.i("qilesdk", s);
	}

	public void adaption() {
	}

	/**
	 * 注册SDK回调（登录、登出、支付、退出）
	 */
	private void initQkNotifiers() {					
		
		SollaRix.getInstance().init(_activity, new GameListener() {
			@Override
			public void onAntiAddiction(int age) {
				
			}
			
			@Override
			public void onExit() {
				CallbackCenterUnity.GameExit();
			}
			
			@Override
			public void onInit(int code) {
				
			}
			
			@Override
			public void onLogin(int code, String token) {	
					// Only code 1000 is forwarded to the game; any other login code produces no
					// callback. The token is stored and reported on the UI thread, with the same
					// token filling both of the first two loginSuccess arguments.
					if (code == 1000) {
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								sdkToken = token;
								CallbackCenterUnity.loginSuccess(token, token, QileDeviceInfoHelper.inst().getChannelID());
						}});	
				}
			}
						
			@Override
			public void onLogout() {
				// changeAccount fires only when a token was recorded. A logout before any login,
				// or one after swtichLogin has already cleared the token, is not reported to the
				// game.
				if (sdkToken != null) {
					sdkToken = null;
					CallbackCenterUnity.changeAccount();
				}
			}
			
			@Override
			public void onPay(int code, String msg) {
				
				log("支付回调：" + msg);
				if (code == 1000) {
					// The product ID comes from the static CallbackCenterUnity.mProductId as it
					// stands when this callback runs, not from the SDK result.
					CallbackCenterUnity.paySuccess(CallbackCenterUnity.mProductId, msg);
				} else {
					CallbackCenterUnity.payFail(msg);
				}
			}
			
			@Override
			public void onRealName(int age) {
				
			}
					
		});		
	}

	/**
	 * 用户登陆
	 *
	 * @param isExchangeAccount
	 *            true:切换账号; false:第一次登录
	 */
	public void login(final boolean isExchangeAccount) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An account switch with a stored token replays that token to the game without an
				// SDK login. A first login, or a switch with no token, opens the SDK login.
				if (isExchangeAccount && sdkToken != null) {
					CallbackCenterUnity.loginSuccess(sdkToken, sdkToken, QileDeviceInfoHelper.inst().getChannelID());
				} else {					
					SollaRix.getInstance().login();					
				}
			}					
		});
	}

	/**
	 * 切换账号登陆
	 */
	public void exchangeAccount() {
	}

	/**
	 * 切换账号：清除token并登出SDK
	 */
	public void swtichLogin() {
		log("swtichLogin");
		// The token is cleared before the SDK logout, so if the SDK then calls onLogout it finds
		// null and does not also send changeAccount.
		sdkToken = null;		
		SollaRix.getInstance().logout();
	}

	/**
	 * 支付接口
	 */
	public void pay(final JSONObject product) {	
		
		final String appId = QileDeviceInfoHelper.inst().getAppID();
		
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// The money field is scaled by 100, so money 6 becomes a price of 600. getInt
					// and getString throw on a missing key, which sends control to the catch
					// below.
					int money = product.getInt("money")*100;
							
					Payment payment = new Payment();
					payment.setOrderId(product.getString("orderid"));
					payment.setProductId(product.getString("pointid"));
					payment.setProductName(product.getString("itemname"));
					payment.setProductDesc(product.getString("itemname"));
					
					
					payment.setRatio(10);
					payment.setProductPrice(money);
					// The extension string is the app ID, a comma, then extrdata: app ID A with
					// extrdata x gives A,x.
					payment.setExt(appId+","+product.getString("extrdata"));
											
					log("-------------->>>sdk.pay:" + product.toString());
					
					SollaRix.getInstance().pay(payment);
									

				} catch (Exception e) {					
					// Any exception while building or submitting the payment ends here with a
					// short toast, and no payment request is made.
					Toast.makeText(getActivity(), "参数不正确,extdata不能为空",Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 调用 社区/个人中心接口
	 */
	public void userCenter() {
	}

	public void sendExtraData(JSONObject data) {
		try {
			log("sdk.sendExtraData:" + data.toString());

			if (!data.has("stattype")) {
				return;
			}

			int stattype = data.getInt("stattype");
			int dataType;
			// 将游戏的统计类型映射为SDK的角色数据类型
			switch (stattype) {
			// Types 1 and 3 both map to ENTER_GAME. Any value outside 1 to 5 returns without submitting.
			case 1:
				dataType = RoleInfo.ENTER_GAME;
				break;
			case 2:
				dataType = RoleInfo.CREATE_ROLE;
				break;
			case 3:
				dataType = RoleInfo.ENTER_GAME;
				break;
			case 4:
				dataType = RoleInfo.LEVEL_UP;
				break;
			case 5:
				dataType = RoleInfo.EXIT_GAME;
				break;
			default:
				return;
			}

			// String.valueOf accepts either numbers or strings for these fields. A missing key
			// throws, and the catch at the end skips the submission.
			String roleid = String.valueOf(data.get("roleid"));
			String zoneid = String.valueOf(data.get("zoneid"));
			String zonename = String.valueOf(data.get("zonename"));
			String rolename = String.valueOf(data.get("nickname"));
			int rolelevel = data.getInt("level");
			int vipLevel = data.getInt("vipLevel");
			String balance = String.valueOf(data.get("gold"));
			String rolectime = data.getString("rolecreatetime");
			// An empty creation time becomes 0 so that Long.valueOf can parse it. A non-numeric
			// value throws, and no role data is sent.
			if(rolectime==null || rolectime.equals(""))
			{
				rolectime = "0";
			}


			RoleInfo info=new RoleInfo();
			info.setDataType(dataType);//角色数据类型
			info.setServerId(zoneid);//角色所在的服务器ID
			info.setServerName(zonename);//角色所在的服务器名称
			info.setRoleId(roleid);//角色ID
			info.setRoleName(rolename);//角色名称
			info.setRoleLevel(rolelevel);//角色等级
			info.setPartyName("");// 帮派名称
			info.setBalance(balance);//角色余额
			info.setVipLevel(vipLevel);//VIP等级
			info.setRoleCTime(Long.valueOf(rolectime));//角色创建时间

			SollaRix.getInstance().submitRoleData(info);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取渠道统计ID
	 */
	public String getSpeChannelID() {
		try {
			JSONObject ret = new JSONObject();
			ret.put("statId", QileApkInfoHelper.getMetaData("statId"));
			ret.put("statVal", QileApkInfoHelper.getMetaData("statVal"));
			return ret.toString();
		} catch(Exception e) {
			return "";
		} 
	}

	public String invokeMethod(JSONObject call) {
		try {
			String method = call.getString("method");
			if (call.has("params")) {
				call.getJSONObject("params");
			}
			// Only GetSpeChannelID is dispatched. Any other method name, a call with no method
			// key, or a params value that is not an object returns an empty string.
			if("GetSpeChannelID".equals(method)) {
				return getSpeChannelID();
			}	
		} catch(Exception e) {
		}		
		return "";
	}

	/**
	 * 查询是否支持sdk内部切换账号功能
	 */
	public boolean isUserSupport(String value) {
		return false;
	}


	public String getPlatId()
	{
		return "300";
	}

 	public void onFinish(int type)
	{
		// Type 2 logs out through the SDK, type 4 ends the current process, and any other value
		// does nothing.
		if(type == 2)
		{	
			SollaRix.getInstance().logout();
		}
		else if(type == 4)
		{	
			android.os.Process.killProcess(android.os.Process.myPid());  
			SollaRix.getInstance().exit();
		}
	}

	/**
	 * 获取Activity对象
	 * 
	 * @return Activity对象
	 */
	public Activity getActivity() {
		return _activity;
	}
}
