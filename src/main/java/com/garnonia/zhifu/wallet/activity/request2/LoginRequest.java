/*
 * Runs two-step exchanges: a key request (id 120) is answered with a timestamp and two public
 * keys, from which the listener's encryptPassword override builds the password sent in a second
 * request. LoginListener2 follows up with a login (id 106) and, on success, saves the user in the
 * secure database, updates AppState's current user and logs in through PacketRouter with
 * getImTokenInfo. PasswordVerifyListener follows up with a password check (id 128) and on result
 * 1014 clears the local session and finishes the home activity. The base getActivity,
 * encryptPassword and credential getters return null or empty strings, so subclasses supply them.
 */
package com.garnonia.zhifu.wallet.activity.request2;

import android.app.Activity;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

	public static class LoginListener2 implements ExtendedResultCallback {
		public void onLoginStarted() {
		};
		
		public String getLoginId(){
			return "";
		}

		@Override
		public void onMessage(int resultCode, int connId, String msg) {
		}

		// parse response and send login request
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			// Fires at the start of every reply, key and login alike, so one successful login
			// calls it twice.
			onLoginStarted();
			switch (connId) {
			case 120: {
				if (1000 == resultCode) {
					try {
						JSONObject json = new JSONObject(result.toString());
						// Each of the three fields must be present; a missing one throws
						// JSONException, which leads to onLoginKeysFailed.
						String ts = (String) json.get("timestamp");
						String k1_n = (String) json
								.get("securityPublicKey");
						String k2_n = (String) json
								.get("controllerPublicKey");
						HashMap<String, String> loginMap = new HashMap<String, String>();
						loginMap.put("clientId",
								AppUtils.getDeviceId(MyApp.getInstance()));
						loginMap.put("operationType",
								"op_login");
						// A fresh random sessionId is generated for each login attempt.
						loginMap.put("sessionId",
								RandomIdUtil.generateRandomId());
						loginMap.put("loginId",
								getLoginId());
						loginMap.put("loginPassword",
								encryptPassword(ts, k1_n, k2_n));
						Activity mActivity = getActivity();
						// With no activity from getActivity the login request is skipped and no
						// hook reports it.
						if(mActivity != null){
							AppConfig.getInstance().sendRequest(mActivity, this,
									106, loginMap);
						}
					} catch (JSONException e) {
						onLoginKeysFailed();
						e.printStackTrace();
					}
				}
				// Runs for every key reply: after the login request is sent, after a parse
				// failure, and on a non-1000 code.
				onKeysReceived(resultCode, result);
			}
				break;
			case 106: {
				if (1000 == resultCode) {
					User user = new User(result.toString());
					user.getImTokenInfo();
					try {
						// The database is opened under the user's id and the subclass's phone
						// number before saving; any exception here, including a null current user,
						// is swallowed and the PacketRouter login below still runs.
						SecureDbHelper.open(user.getUserId(), getPhoneNumber(),
								1);
						SecureDbHelper.getInstance().saveUser(user);
						User currentUser = AppState
								.getInstance().getCurrentUser();
						currentUser.setLoginStatus(0);
						AppState.getInstance()
								.setCurrentUser(currentUser);
					} catch (Exception e1) {
						e1.getMessage();
					}
					PacketRouter.getInstance().loginHuman(
							user.getImTokenInfo());
				}
				// onLoginResponse gets every 106 reply, success or failure, after the success work
				// above.
				onLoginResponse(resultCode, result);
			}
				break;
			default:
				break;
			}
		}

		public <T> void onLoginResponse(int resultCode, T result) {
		}

		public String getPhoneNumber() {
			return "";
		}

		public <T> void onKeysReceived(int resultCode, T result) {
		}

		public void onLoginKeysFailed() {
		}

		public String encryptPassword(String ts, String k1_n, String k2_n) {
			return "";
		}

		public Activity getActivity() {
			return null;
		}

		@Override
		public void onComplete() {
		}
	}

	/**
	 * Starts the login exchange: keymap goes out with id 120, and the listener sends the login
	 * request itself when keys arrive, using its getActivity override rather than mActivity.
	 */
	public static void fetchLoginKeys(Activity mActivity,
			LoginListener2 listener,
			HashMap<String, String> keymap) {
		AppConfig.getInstance().sendRequest(mActivity,
				listener, 120, keymap);
	}

	public static class PasswordVerifyListener implements ExtendedResultCallback {

		@Override
		public void onMessage(int resultCode, int connId, String msg) {

		}

		@Override
		public void onComplete() {

		}

		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			switch (connId) {
			case 120: {
				if (1000 == resultCode) {
					try {
						JSONObject json = new JSONObject(result.toString());
						String ts = (String) json.get("timestamp");
						String k1_n = (String) json
								.get("securityPublicKey");
						String k2_n = (String) json
								.get("controllerPublicKey");
						HashMap<String, String> loginMap = new HashMap<String, String>();
						loginMap.put("clientId",
								AppUtils.getDeviceId(MyApp.getInstance()));
						// Unlike the login request this one carries no sessionId or loginId, only
						// the encrypted password.
						loginMap.put("operationType",
								"op_verify_login_password");
						loginMap.put("loginPassword",
								encryptPassword(ts, k1_n, k2_n));
						Activity mActivity = getActivity();
						if(mActivity != null){
							AppConfig.getInstance().sendRequest(mActivity, this,
									128, loginMap);
						}
					} catch (JSONException e) {
						onParseFailed();
						e.printStackTrace();
					}
				}
				onKeysReceived(resultCode, result);
			}
				break;
			case 128: {
				if (1000 == resultCode) {
					User userinfo = AppState.getInstance()
							.getCurrentUser();
					userinfo.setLoginStatus(0);
					AppState.getInstance().setCurrentUser(userinfo);
				} else if (1014 == resultCode) {
					// 清除本地session数据
					AppUtils.clearLocalSession();
					// The home activity is finished only when AppState holds one.
					if (AppState.getInstance()
							.getHomeActivity() != null) {
						AppState.getInstance().getHomeActivity().finish();
					}
				}
				// Called for every 128 reply, including 1014 after the session is cleared.
				onVerifyFinished(resultCode, result, connId);
			}
				break;
			}
		}

		public <T> void onKeysReceived(int resultCode, T result) {
		}

		public void onParseFailed() {
		}

		public <T> void onVerifyFinished(int resultCode, T result, int connId) {
		}

		public Activity getActivity() {
			return null;
		}

		public String encryptPassword(String ts, String k1_n, String k2_n) {
			return "";
		}
	}

	/**
	 * Starts the verify exchange with id 120; as with fetchLoginKeys, the follow-up uses the
	 * listener's getActivity, not mActivity.
	 */
	public static void fetchPasswordKeys(Activity mActivity,
			PasswordVerifyListener listener, HashMap<String, String> keymap) {
		AppConfig.getInstance().sendRequest(mActivity, listener,
				120, keymap);
	}

}
