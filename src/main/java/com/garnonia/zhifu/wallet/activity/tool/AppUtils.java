/*
 * Static helpers shared across the app: phone and quota checks, server message parsing, bank and
 * bill icon lookup, and session teardown. Logout and kick-out both go through clearUserData. It
 * marks the current user, cancels network work, clears message caches, closes both databases,
 * drops notifications and logs out of XMPP. The two paths differ in the XMPP logout call and in
 * how activities are closed afterwards. Resource lookups build names at runtime and resolve them
 * with getIdentifier, falling back to default drawables or null when a name is absent.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.voip.VoIPCallActivity;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppManager;
import com.garnonia.zhifu.wallet.activity.request.VoipController;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.elrelix.common.AutoTrackUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	/**
	 * 程序运行环境
	 */
	public static String environment = "STG";
	public static long lastSyncTime = 0;

	public static boolean debugMode = true;

	public static boolean loggedOutFlag = false;

	public static String currentUserName;

	public static String getDeviceId(Context context) {
		return AutoTrackUtil.getInstance().getDeviceID(context);
	}

	/**
	 * 验证是否是手机号码
	 */
	public static boolean isValidPhone(String phoneNum) {
		if (phoneNum == null)
			return false;
		// matches() needs the whole string to fit: a 13x, 14x, 15x or 18x prefix followed by eight
		// digits, e.g. 13812345678 (11 digits). The + lets the prefix group repeat, so several
		// such prefixes followed by eight digits also match.
		String regxNew = "(((13[0-9]{1})|(14[0-9]{1})|(15[0-9]{1})|(18[0-9]{1}))+[0-9]{8})";
		if (phoneNum.matches(regxNew))
			return true;
		return false;
	}

	public static String generateNonce() {
		// One random digit from 0 to 9 followed by the current time in milliseconds, e.g. digit 7
		// and time 123456 give "7123456".
		return new StringBuilder().append(String.valueOf(new SecureRandom().nextInt(10))).append(String.valueOf(System.currentTimeMillis())).toString();
	}

	public static int getBankLogoId(String bankMark) {

		int logoId = -1;
		if (bankMark != null && !bankMark.equals("")) {
			String logoName = bankMark.toLowerCase();
			// getIdentifier returns 0 when no drawable has this name, e.g. mark "ABC" looks up
			// logo_abc; 0 or below falls back to the default logo.
			logoId = MyApp.getInstance().getResources().getIdentifier("logo_" + logoName, "drawable", MyApp.getInstance().getPackageName());
			if (logoId <= 0) {
				logoId = R.drawable.default_bank_logo;
			}
		} else {
			logoId = R.drawable.default_bank_logo;
		}
		return logoId;
	}

	public static boolean isSdkAtLeast11() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isSdkAtLeast16() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isSdkAtLeast19() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * 解析请求返回码
	 * 
	 * @param jsonStr
	 */
	public static String parseResultMsg(String jsonStr) {
		String errorMsg;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// 如果存在resultMsg，则优先使用resultMsg
			if (!jsonObject.isNull("resultMsg")) {
				errorMsg = (String) jsonObject.get("resultMsg");
			} else {
				errorMsg = ((String) jsonObject.get("resultCode")) + "没有返回MSG";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// 如果解析出错则返回系统异常提示
			errorMsg = "系统异常!";
		}
		return errorMsg;
	}

	/**
	 * 登出要做一系列本地清理工作
	 */
	public static boolean clearLocalSession() {
		clearUserData(false);
		finishActivities();
		// Runs after both databases were closed in clearUserData; returns whether SecureDbHelper's
		// status is non-zero.
		return SecureDbHelper.getStatus() != 0;
	}

	private static void clearUserData(boolean isKickOut) {
		User userinfo = AppState.getInstance().getCurrentUser();
		// The user object is updated and set back on AppState before any cache or database is
		// cleared.
		userinfo.setLastActiveTime(System.currentTimeMillis());
		userinfo.setLoginStatus(2);
		AppState.getInstance().setCurrentUser(userinfo);
		VoipController.getInstance().clearWhenLogout();
		NetworkManager.getInstance().cancelAll();
		// 退出时清缓存
		PacketRouter.getInstance().getConnectionListener().clearRoster();
		PacketRouter.getInstance().getChatMessageListener().clearOnLogout();
		PacketRouter.getInstance().getGroupListener().clearAll();
		SecureDbHelper.close();
		WalletDbManager.close();

		NotificationManager notificationManager = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		if (XmppManager.getInstance() != null) {
			if (isKickOut) {
				XmppManager.getInstance().logoutKickedOut();
			} else {
				XmppManager.getInstance().logout();
			}
		}
		// 清空图片内存缓存
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().clearCache();
		}
	}

	private static void finishActivities() {
		AppState appState = AppState.getInstance();
		if (appState != null) {
			appState.reset();
			// Each stored activity is finished and its reference then cleared so AppState no
			// longer holds it.
			if (appState.getYouQianActivity() != null) {
				appState.getYouQianActivity().finish();
				appState.setYouQianActivity(null);
			}
			if (appState.getHomeActivity() != null) {
				appState.getHomeActivity().finish();
				appState.setHomeActivity(null);
			}
		}
	}

	/**
	 * 来电提示，在主线程启动VoIP通话界面
	 */
	public static void showIncomingCall(String jid) {
		WalletLogger.logDebug("incomingCallPrompt! " + jid);
		final Intent intent = new Intent(MyApp.getInstance(), VoIPCallActivity.class);
		intent.putExtra("jid", jid);
		intent.putExtra("voip_state", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Posting to the main looper lets this be called from any thread. FLAG_ACTIVITY_NEW_TASK
		// is required because the application context, not an Activity, starts it.
		new Handler(MyApp.getInstance().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MyApp.getInstance().startActivity(intent);
			}
		});
	}

	/**
	 * 被踢要注销自己的应用
	 */
	public static void handleKickedOut() {
		WalletLogger.logDebug("KickedOut!");
		// true selects the kick-out XMPP logout. Unlike clearLocalSession, this path does not call
		// AppState.reset().
		clearUserData(true);
		WalletLogger.logDebug("KickedOut. Service and databases cleared.");

		MyApp.getInstance().setKickedOut(true);

		AppState appState = AppState.getInstance();
		if (appState != null) {
			if (appState.getYouQianActivity() != null) {
				appState.getYouQianActivity().finish();
				appState.setYouQianActivity(null);
			}
			Intent intent = new Intent(MyApp.getInstance(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With a live home activity, the login screen is started from it so CLEAR_TOP applies
			// within its task; otherwise the application context needs NEW_TASK.
			if (appState.getHomeActivity() != null) {
				appState.getHomeActivity().startActivity(intent);

				// 进入login， 结束 youqianactivity 和 HomeActivity
				appState.getHomeActivity().finish();
				appState.setHomeActivity(null);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApp.getInstance().startActivity(intent);
			}
		}
	}

	/**
	 * 根据bankMark获取银行名称（银行名称目前是写在properties文件中的）
	 */
	public static String getBankName(String bankMark) {
		String name;
		if (bankMark == null || bankMark.equals("")) {
			name = MyApp.getInstance().getResources().getString(R.string.str_bank_default);
			return name;
		} else {

			// The properties file is read from assets on every call. On IOException props stays
			// empty and the default name is returned. bankMark is used as given, not lower-cased
			// as in getBankLogoId.
			Properties props = new Properties();
			try {
				InputStream servicetelStream = MyApp.getInstance().getAssets().open("config_servicetel.properties");
				try {
					props.load(servicetelStream);
				} finally {
					servicetelStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			name = (String) props.get(bankMark);
			if (name == null) {
				name = MyApp.getInstance().getResources().getString(R.string.str_bank_default);
			}
			return name;
		}
	}

	// 根据账单类型返回图片ID
	public static int getBillLogoId(String bankMark) {

		int logoId = -1;
		if (bankMark != null && !bankMark.equals("")) {
			// Same lookup rule as getBankLogoId with a bill_ prefix, e.g. "XYZ" looks up bill_xyz.
			String logoName = "bill_" + bankMark.toLowerCase();
			logoId = MyApp.getInstance().getResources().getIdentifier(logoName, "drawable", MyApp.getInstance().getPackageName());
			if (logoId <= 0) {
				logoId = R.drawable.bill_type_bank_default;
			}
		} else {
			Log.i("i", "targetName  =  null");
			logoId = R.drawable.bill_type_bank_default;
		}
		return logoId;
	}

	// 根据出账方返回图片ID
	public static int getBillTypeIcon(String title) {
		int resourceId;
		// Substrings are tested in order and the first match wins; a non-null title matching none
		// gets head_member_small rather than the bank default.
		if (title == null) {
			resourceId = R.drawable.bill_type_bank_default;
		} else if (title.contains("联通")) {
			resourceId = R.drawable.bill_type_chinaunicom;
		} else if (title.contains("移动")) {
			resourceId = R.drawable.bill_type_chinamobile;
		} else if (title.contains("电信")) {
			resourceId = R.drawable.bill_type_chinatelecom;
		} else {
			resourceId = R.drawable.head_member_small;
		}

		return resourceId;
	}

	/**
	 * 根据账户类型和验证等级,还款周期返回返回额度
	 * 
	 * @param isOneTime
	 *            true代表一次性还款额度 false则是每日该额度
	 */
	public static int getQuota(int accountType, boolean isOneTime) {
		int quotaInt = 0;
		// 根据传递过来的参数拼出一个字符串
		String moneyPayType;
		if (isOneTime) {
			moneyPayType = "onetime";
		} else {
			moneyPayType = "oneday";
		}

		String userLevel;
		// 通过验证等级判断使用哪组额度配置
		if (AppUtils.isAuthLevelB()) {
			userLevel = "user1";
		} else {
			userLevel = "user2";
		}
		Log.i("i", "userLevel : " + userLevel);
		// 获取账户类型对应的额度资源ID
		String quotaStr = "";
		// The key is built from level, type and period, e.g. auth level B, type 2, one-time gives
		// user1_type2_onetime_quota. An accountType of 0 or less, or a missing resource, leaves
		// the quota at 0.
		if (accountType > 0) {
			quotaStr = getStringResource(userLevel + "_type" + accountType + "_" + moneyPayType + "_quota");
			// 有返回额度字符串则转换成int型返回给调用方法
			if (quotaStr != null) {
				quotaInt = parseQuota(quotaStr);
			}
			Log.i("i", "quota : " + quotaInt);
		}
		return quotaInt;
	}

	 public static boolean isAuthLevelB () {
		 boolean isAuthLevelB = false;
		 User user;
	        AppState dataCache = AppState.getInstance();
	        if (dataCache!=null){
	            user = dataCache.getLoggedInUser();
	            if (user!=null){
	                String authLevel = user.getAuthLevel();
	                // Only "B" gives true; "C", any other level, a missing AppState or no
	                // logged-in user all give false.
	                if (authLevel.equals("B")) {
	                	isAuthLevelB = true;
	                }else if (authLevel.equals("C")) {
	                	
	                	isAuthLevelB = false;
	                }
	            }
	        }
		 
		 return isAuthLevelB;
	 }
	 
	public static int parseQuota(String quotaStr) {
		int quotaInt = 0;
		try {
			// A value equal to the not_quota string maps to Integer.MAX_VALUE. Any value that
			// fails parsing, or a null quotaStr, is caught and gives 0.
			if (quotaStr.equals(getStringResource("not_quota"))) {
				quotaInt = Integer.MAX_VALUE;
			} else {
				quotaInt = Integer.parseInt(quotaStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quotaInt;
	}

	private static String getStringResource(String key) {
		String objFound = null;
		String packageName = MyApp.getInstance().getPackageName();
		// getIdentifier returns 0 for an unknown name and getString(0) throws, so a missing key is
		// caught and yields null; found values are trimmed.
		int resId = MyApp.getInstance().getResources().getIdentifier(key, "string", packageName);
		// 直接获取 资源ID对应的值
		try {
			objFound = MyApp.getInstance().getString(resId).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objFound;
	}
}
