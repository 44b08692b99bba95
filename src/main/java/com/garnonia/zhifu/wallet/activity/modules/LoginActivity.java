/*
 * Login screen that first decides in initView whether to stay or to hand off to another screen,
 * based on the kicked-out flag, the age of the activity stack and the stored user's login status
 * and last active time. If it stays, initData inflates the layout and binds the views, and
 * refreshState prefills the phone field. initListeners then wires the buttons and the text
 * watchers, so it needs those views and must run after initData. Tapping login asks LoginRequest
 * for login keys through a listener that supplies the phone and the encrypted password. Response
 * codes and routing ids all go through onMessage, which starts the next screen and finishes this
 * one.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.register.PhoneValidationActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;
import com.garnonia.zhifu.wallet.activity.request2.LoginRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户登录 界面
 */
public class LoginActivity extends GeneralStructuralActivity {

	/**
	 * Holds 0 or 1: the first back press sets it to 1 and a background thread puts it back to 0
	 * after 4 seconds, so only a second press inside that window closes the screen.
	 */
	int backPressCount = 0;
	/**
	 * Built in initListeners and passed to LoginRequest.fetchLoginKeys; it stays null until
	 * initListeners has run.
	 */
	LoginRequest.LoginListener2 requestCallback;
	/**
	 * Some extras on this intent (FromAlarm, isAppOnForeground, RECORD_ID_KEY) are overwritten
	 * after they are read, so a later read sees them as already handled.
	 */
	Intent launchIntent;
	String loginId;
	Intent nextIntent;
	String fromScreen;
	Button loginButton, registerButton;
	PAKeyBoardEditText passwordInput;
	EditTextWithClear phoneInput;
	TextView forgotPasswordLink;
	User currentUser;
	HashMap<String, String> loginParams;
	/**
	 * Tracks what isInputValid returned at the last text change; login clicks do nothing while it
	 * is false.
	 */
	boolean loginCanActive = false;
	List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	@Override
	public void initView() {
		// Runs before the current user is read below, so that read sees the state as it is after
		// the reset.
		if (MyApp.getInstance().isKickedOut()) {
			AppState.getInstance().reset();
		}
		launchIntent = getIntent();
		loginId = launchIntent.getStringExtra("loginID");
		fromScreen = launchIntent.getStringExtra("FromScreen");
	    if ("relogin".equals(getIntent().getAction())) {
	    	showMessageDialog(getString(R.string.session_timeout));
	    }
		// Every time this screen initializes, the "wap_defalut" flag is set to false; commit
		// writes it synchronously.
		SharedPreferences preference = MyApp.getInstance().getSharedPreferences(
				"shared_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("wap_defalut", false);
		editor.commit();
		
		currentUser = AppState.getInstance().getCurrentUser();
		
        // The FromAlarm flag is cleared first so the handling does not repeat. An absent
        // isAppOnForeground extra defaults to true, so the task moves to the back only when the
        // extra is explicitly false. Login status is set to 1, which sends the switch below to
        // case 1.
        if (launchIntent.hasExtra("FromAlarm") && launchIntent.getBooleanExtra("FromAlarm", false)) {
	       launchIntent.putExtra("FromAlarm", false);
	       if (!launchIntent.getBooleanExtra("isAppOnForeground", true)) {
	    		 WalletLogger.logDebug("ScreenActionReceiver  FromAlarm");
		         moveTaskToBack(true);// 程序退入后台
		         launchIntent.putExtra("isAppOnForeground", true);
			}
     		WalletLogger.logDebug("HomeActivty--- setLoginstatus 1");
     		if (currentUser != null) {
     			currentUser.setLoginStatus(1);
     			AppState.getInstance().setCurrentUser(currentUser);
     		}
        }
		
		// Minutes since AppUtils.lastSyncTime, with truncating division: 200000 ms gives 3.
		// lastSyncTime is zeroed after it is read, and a stored 0 means no time was recorded, so
		// the stack is cleared at most once for each recorded time.
		long nowtime = currentTime();
		long curtime = AppUtils.lastSyncTime;
		long cha = nowtime - curtime;
		//超过3分钟，清除ActivityStack缓存
		long time = cha / 1000 / 60;
		AppUtils.lastSyncTime = 0;
		if (time >= 3 && curtime != 0) {
			ActivityStack.getInstance().clear();
			ActivityStack.getInstance().setCurrent(null);
		}
		// If the stack still has a current activity, this screen closes; otherwise routing depends
		// on the stored user, and with no user the screen stays.
		if (ActivityStack.getInstance().getCurrent() != null) {
			finish();
		}else
		if (currentUser != null) {
			WalletLogger.logDebug("SecDataBaseManager.getStateCode() : "
					+ SecureDbHelper.getStatus());
			// cha1 is minutes since the user was last active and date is whole days (cha1 / 1440):
			// 44640 minutes gives 31 days, which is over 30 and counts as expired. A negative
			// cha1, meaning a last active time later than now, is also treated as expired. A last
			// active time of 0 is exempt.
			long curtimeLongin = currentUser.getLastActiveTime();
			long cha1 = (nowtime - curtimeLongin) / 1000 / 60;
			long date = cha1 / 60 / 24;
			Log.d("DBtime", "cha==" + cha1 + "date" + date + "status="
					+ currentUser.getLoginStatus());
			switch (currentUser.getLoginStatus()) {
			case 0:
				// On expiry the gesture password is dropped and the home screen is finished. The
				// local session is cleared only when the secure DB status is 0. The user is then
				// sent to password login (110).
				if ((date > 30 || cha1 < 0)&& currentUser.getLastActiveTime() != 0) {
					currentUser.setHasGesturePwd(false);
					AppState.getInstance().setCurrentUser(currentUser);
					Log.d("DBtime", "coming==" + cha1 + "date" + date);
					// 清除缓存本地数据
					if (SecureDbHelper.getStatus() == 0) {
						AppUtils.clearLocalSession();
					}
					if (AppState.getInstance().getHomeActivity() != null) {
						AppState.getInstance().getHomeActivity().finish();
					}
					onMessage(110);
				}else
				if (AppState.getInstance().getHomeActivity() == null || SecureDbHelper.getStatus() != 0) {
					if(currentUser.isHasGesturePwd()){
					onMessage(112);
					}else{
						onMessage(110);
					}
					
				} else {
					// The home screen is alive and the DB is ready: a pending record id opens its
					// chat screen, and the extra is overwritten with -1 so it is not opened again.
					if (launchIntent.hasExtra(WalletHelper.RECORD_ID_KEY)) {
						Intent intent = WalletHelper.getChatIntent(launchIntent.getLongExtra(WalletHelper.RECORD_ID_KEY, -1),
								false);
						launchIntent.putExtra(WalletHelper.RECORD_ID_KEY, -1);
						if (intent != null)
							startActivity(intent);
					}
		            // A finishing home screen cannot be returned to, so the status is set to 2 and
		            // password login follows; otherwise this screen closes and the existing home
		            // screen shows again.
		            if (AppState.getInstance().getHomeActivity().isFinishing()) {
		            	currentUser.setLoginStatus(2);
						AppState.getInstance().setCurrentUser(currentUser);
		            	onMessage(110);
					}else{
					finish();
		            }
				}
				break;
			case 1:
				// The expiry test and reset are the same as in case 0.
				if (((date > 30 || cha1 < 0))
						&& currentUser.getLastActiveTime() != 0) {
					// 长期离开界面，需要重置 密码登陆
					currentUser.setHasGesturePwd(false);
					AppState.getInstance().setCurrentUser(currentUser);
					Log.d("DBtime", "coming==" + cha1 + "date" + date);
					// 清除缓存本地数据
					if (SecureDbHelper.getStatus() == 0) {
						AppUtils.clearLocalSession();
					}
					if (AppState.getInstance().getHomeActivity() != null) {
						AppState.getInstance().getHomeActivity().finish();
					}
					onMessage(110);
				} else {
					// Gesture login wins. Without it, verification (1501) is used only when the DB
					// status is 0 and a home screen exists that is not finishing; every other case
					// goes to password login.
					if(currentUser.isHasGesturePwd()){
						onMessage(112);
					}else{
					if (SecureDbHelper.getStatus() == 0
							&& AppState.getInstance().getHomeActivity() != null) {
				            if (AppState.getInstance().getHomeActivity().isFinishing()) {
					            	currentUser.setLoginStatus(2);
									AppState.getInstance().setCurrentUser(currentUser);
							onMessage(110);
				            }else{
							onMessage(1501);
				            }
					} else {
						onMessage(110);
					}
					}
				}
				break;
			case 2:
				// Status 2 always ends in password login. Expiry here only clears the gesture
				// flag; the session is not cleared and the home screen is not finished.
				if ((date > 30 || cha1 < 0)
						&& currentUser.getLastActiveTime() != 0) {
					// 长期离开界面，需要重置 密码登陆
					currentUser.setHasGesturePwd(false);
					AppState.getInstance().setCurrentUser(currentUser);
				}
				onMessage(110);
				break;

			// Other status values route nowhere, so this screen stays up.
			default:
				break;
			}
		}
	}

	@Override
	public void initData() {

		setContentView(R.layout.activity_main);
		loginButton = (Button) findViewById(R.id.imageVeiw_main_login);
		// The button starts grey to match loginCanActive being false until the first text change.
		loginButton.setBackgroundResource(R.drawable.graybtn);
		loginButton.setTextColor(getResources().getColor(R.color.textgray));
		registerButton = (Button) findViewById(R.id.imageView_main_register);
		phoneInput = (EditTextWithClear) findViewById(R.id.editView_main_munber);
		forgotPasswordLink = (TextView) findViewById(R.id.login_findpsd);
		passwordInput = (PAKeyBoardEditText) findViewById(R.id.editView_main_passWord);
		passwordInput.setInputMethod(2);
		passwordInput.setPassword(true);
	}

	@Override
	public void refreshState() {
		if (loginId != null){
			phoneInput.setText(loginId);
		}
	}

	@Override
	public void initListeners() {
		
		// Each callback path dismisses the progress dialog shown when login was tapped.
		requestCallback = new LoginRequest.LoginListener2() {
			
			@Override
			public void onMessage(int resultCode, int conId, final String msg) {
				dismissProgressDialog();
				showMessageDialog(msg);
			}
			
			@Override
			public void onComplete() {
				dismissProgressDialog();
			}
			
			@Override
			public <T> void onLoginResponse(int operationId, final T msg) {
				dismissProgressDialog();
				// 1000 means success and opens the home screen via onMessage(102); 1013 shows the
				// wrong-password message; 1014 shows the locking dialog; any other code shows the
				// parsed server message.
				switch(operationId) {
				case 1000:
					LoginActivity.this.onMessage(102);
					break;
				case 1013:
					showMessageDialog(loadString(R.string.inputpwd_error));
					break;
				case 1014:
					showLockingDialog();
					break;
				default:
					// The message dialog is posted through runOnUiThread.
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(AppUtils.parseResultMsg(msg.toString()));
					}});
					}		
				
			}
			
			@Override
			public <T> void onKeysReceived(int operationId, final T msg) {
				// Only non-1000 codes are handled here: the dialog is dismissed and the parsed
				// message is shown. For 1000 nothing happens in this method.
				if (operationId != 1000) {
					runOnUiThread(new Runnable() {
							@Override
							public void run() {								
								dismissProgressDialog();
						showMessageDialog(AppUtils.parseResultMsg(msg
								.toString()));
								
							}});
				} 
			}
			
			@Override
			public String getPhoneNumber() {
				return passwordInput.getInputMd5();
			}
			
			@Override
			public String encryptPassword(String ts, String k1_n, String k2_n) {
				return passwordInput.encrypt(ts, k1_n, k2_n);
			}
			
			@Override
			public String getLoginId() {
				return phoneInput.getText().toString();
			}

			@Override
			public Activity getActivity() {
				return LoginActivity.this;
			}

			@Override
			public void onLoginKeysFailed() {
				dismissProgressDialog();
			}
			
		};
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(LoginActivity.this, FindPassword.class);
				startActivity(intent1);
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			/*
			 * 判断输入字段和做后续处理
			 */
			@Override
			public void onClick(View v) {		
				// The click proceeds only when the button is enabled and the phone check passes;
				// the check shows its own dialog when it fails.
				if (loginCanActive && checkPhoneNumber()) {
					showProgressDialog(LoginActivity.this);
					// A fresh map is built on each click. clientId and sessionId both carry the
					// device id, and the operation type asks for the public key.
					loginParams = new HashMap<String, String>();
			        loginParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					loginParams.put("operationType", "op_query_public_key");
					loginParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
					LoginRequest.fetchLoginKeys(LoginActivity.this,
							requestCallback, loginParams);
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMessage(601);
			}
		});
		// One watcher is shared by both fields, so a change in either one re-evaluates the button.
		TextWatcher textWatcher = new TextWatcher() 
		{ 
		
		@Override 
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			 
		} 
		
		@Override 
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{ 
		
		} 
		
		@Override 
		public void afterTextChanged(Editable s) 
		{ 
			updateLoginButton();
		} 
		}; 
		phoneInput.addTextChangedListener(textWatcher);
		passwordInput.addTextChangedListener(textWatcher);
		
	}
	@Override
	public void onMessage(int id) {
		// Each handled id starts one screen and finishes this one, and unknown ids do nothing. For
		// 112 and 1501 a pending record id is passed on and then marked -1 on the launch intent.
		switch (id) {
		case 102:
			this.nextIntent = new Intent(this, HomeActivity.class);
			startActivity(nextIntent);
			finish();
			break;
		case 112:
			Intent intentgesture = new Intent(this,
					LoginGestureActivity.class);
			if (launchIntent.hasExtra(WalletHelper.RECORD_ID_KEY)) {
				intentgesture.putExtra(WalletHelper.RECORD_ID_KEY, launchIntent.getLongExtra(WalletHelper.RECORD_ID_KEY, -1));
				launchIntent.putExtra(WalletHelper.RECORD_ID_KEY, -1);
			}
			startActivity(intentgesture);
			finish();
			break;
		case 110:
			Intent intentlogin2 = new Intent(this,
					LoginActivity2.class);
			startActivity(intentlogin2);
			finish();
			break;
		case 1501:
			Intent intentVerify = new Intent(LoginActivity.this, LoginVerify.class);
			if (launchIntent.hasExtra(WalletHelper.RECORD_ID_KEY)) {
				intentVerify.putExtra(WalletHelper.RECORD_ID_KEY, launchIntent.getLongExtra(WalletHelper.RECORD_ID_KEY, -1));
				launchIntent.putExtra(WalletHelper.RECORD_ID_KEY, -1);
			}
			startActivity(intentVerify);
			finish();
			break;
		case 601:
			nextIntent = new Intent(this, PhoneValidationActivity.class);
			nextIntent.putExtra("FromActivity", "LoginActivity");
			startActivity(nextIntent);
			finish();
			break;
			
		 default:
			break;
	}
	}
	

	 /**
	  * Toggles the button's look and loginCanActive together so they never disagree.
	  */
	 private void updateLoginButton() {
			Log.d("checkInput","===="+isInputValid());
			if(isInputValid()){
				loginButton.setBackgroundResource(R.drawable.normal_btn);
				loginButton.setTextColor(getResources().getColor(R.color.white));
				loginCanActive = true;
			}else{
				loginButton.setBackgroundResource(R.drawable.graybtn);
				loginButton.setTextColor(getResources().getColor(R.color.textgray));
				loginCanActive = false;
			}
	 }
	/**
	 * True for a non-empty phone and a password of 6 to 16 characters inclusive: length 5 fails, 6
	 * and 16 pass.
	 */
	public boolean isInputValid() {
		
		return !("".equals(phoneInput.getText().toString())) && (passwordInput.getPassLength() >= 6) && (passwordInput.getPassLength() <= 16);
	}
	
	
	
	/**
	 * The phone must be exactly 11 characters and pass AppUtils.isValidPhone; either failure shows
	 * a dialog and returns false.
	 */
	private boolean checkPhoneNumber() {
		String value = phoneInput.getText().toString();
		if((value != null) && (value.length() == 11)){
			if(!AppUtils.isValidPhone(value)){
				showMessageDialog("手机号错误");
				return false;
			}
			else{
				return true;
			}
		}
		else{
			showMessageDialog("手机号码必须为11位半角数字，前两位数字必须为13,14,15或者18");
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The first back press shows a hint and starts the 4-second window; a press while the
		// count is 1 finishes the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.out.println("exitNum:" + backPressCount);
			if (backPressCount >= 1) {
				finish();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog("再次点击后退，退出应用");
					}
				});
				backPressCount = 1;
				// If interrupted, the thread logs the error and still resets the count.
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(4000);
						} catch (InterruptedException e) {
							WalletLogger.logInfo("error:" + e.getMessage());
							e.printStackTrace();
						}
						backPressCount = 0;
					}
				}.start();
			}

		} else {
			// Keys other than back go to the default handling, and its result is returned.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	@Override
	public void onKeyboardHidden() {

	}
	@Override
	protected void onDestroy() {
		// The locking dialog, the custom keyboard and any toast are closed before the base class
		// tears down the activity.
		if (lockingDialog != null && lockingDialog.isShowing()) {
			lockingDialog.dismiss();
		}
		if (passwordInput != null) {
			passwordInput.hideKeyBoard();
		}
		cancelToast();
		super.onDestroy();
	}
	
}
