/*
 * Re-login screen for the user already held in AppState: it shows that user's name, masked phone
 * number and avatar, and asks only for a password. initView reads the launching intent and the
 * current user, initData binds the views, refreshState fills them from currentUser, and
 * initListeners wires the buttons and loginCallback, so refreshState depends on the first two
 * having run. Pressing login sends a public-key query through LoginRequest.fetchLoginKeys, and
 * loginCallback supplies the login id and encrypted password and receives the results, opening
 * HomeActivity on code 1000. Switching account moves to LoginActivity3, and two back presses
 * within four seconds leave for the launcher.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.request2.LoginRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class LoginActivity2 extends GeneralStructuralActivity {

	// view
	private TextView usernameView;
	private TextView phoneNumView;
	private PAKeyBoardEditText passwordInput;
	private Button loginButton;
	private TextView findPasswordView;
	private TextView changeUserView;
	private ImageView headIconView;
	/**
	 * Kept so a successful login can forward its FROMACTIVITY extra to HomeActivity and then blank
	 * it.
	 */
	private Intent sourceIntent;

	// listener
	LoginRequest.LoginListener2 loginCallback;

	// server_data
	HashMap<String, String> loginParams;
	/**
	 * User taken from AppState in initView; refreshState and getLoginId both read it, so it must
	 * be set before either runs.
	 */
	User currentUser;
	Intent intent;
	/**
	 * Back-press counter: 1 means one press was seen in the last four seconds; onKeyDown sets it
	 * and a background thread resets it to 0.
	 */
	int exitPressCount = 0;

	// state data
	private boolean loginEnabled = false;

	@Override
	public void initView() {
		boolean isClosedDB = false;
		// A relogin action means the session expired, so the timeout message is shown over this
		// screen.
		if ("relogin".equals(getIntent().getAction())) {
			showMessageDialog(getString(R.string.session_timeout));
		}

		sourceIntent = this.getIntent();// 启动本页面的Intent

		// wap_defalut is reset to false in the private shared_config preferences; commit writes it
		// synchronously before setup continues.
		SharedPreferences preferences = MyApp.getInstance().getSharedPreferences(
                "shared_config", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("wap_defalut", false);
		edit.commit();

		// A status of 0 marks the database as closed; the flag is only logged.
		int status = SecureDbHelper.getStatus();
		if (status == 0)
			isClosedDB = true;
		Log.d("CloseDB", "login2==" + isClosedDB);

		currentUser = AppState.getInstance().getCurrentUser();

		// Any home screen left in AppState is finished, so a successful login here starts a fresh
		// HomeActivity.
		if (AppState.getInstance().getHomeActivity() != null) {
			AppState.getInstance().getHomeActivity().finish();
		}

	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_main2);

		usernameView = (TextView) findViewById(R.id.txt_login2_username);
		phoneNumView = (TextView) findViewById(R.id.txt_login2_phonenum);
		passwordInput = (PAKeyBoardEditText) findViewById(R.id.edt_login2_password);
		passwordInput.setInputMethod(2);
		passwordInput.setPassword(true);

		loginButton = (Button) findViewById(R.id.btn_login2_post);
		// The button starts grey; updateLoginButton recolours it once the password length is
		// valid.
		loginButton.setBackgroundResource(R.drawable.graybtn);
		loginButton.setTextColor(this.getResources().getColor(R.color.textgray));

		findPasswordView = (TextView) findViewById(R.id.txt_login2_findpsw);

		changeUserView = (TextView) findViewById(R.id.change_user);

		headIconView = (ImageView) findViewById(R.id.img_login2_head_icon);

		/**
		 * 被踢下线时弹出提示
		 */

		if (MyApp.getInstance().isKickedOut()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
					String loginTime = formatter.format(System.currentTimeMillis());
					messageDialog = new AlertDialog.Builder(LoginActivity2.this).create();
					messageDialog.setCancelable(false);
					messageDialog.setTitle("提示");
					messageDialog.setMessage(getString(R.string.str_kicked_alert1) + loginTime
							+ getString(R.string.str_kicked_alert2));
					// The kicked-out flag is cleared only when the user confirms, so until then
					// the dialog is shown again whenever initData runs.
					messageDialog.setButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (messageDialog.isShowing()) {
								MyApp.getInstance().setKickedOut(false);
								messageDialog.dismiss();
							}
						}
					});
					messageDialog.show();
				}
			});
		}
	}

	@Override
	public void refreshState() {
		String phoneNum = currentUser.getPhoneNum();
		usernameView.setText(WalletHelper.chooseDisplayName(currentUser.getNickname(), currentUser.getRegisterName()));
		// Masks the middle digits: 13812345678 becomes 138****5678; the number needs at least four
		// characters or the second substring throws.
		phoneNumView.setText(phoneNum.substring(0, 3) + "****" + phoneNum.substring(phoneNum.length() - 4));
		loadAvatar();
	}

	private void loadAvatar() {
		String url = currentUser.getHeadImageUrl();
		// Both a null URL and the literal text "null" mean no avatar, so the layout's default
		// image stays.
		if ((url != null) && (!url.equals("null"))) {
			AvatarLoadListener avatarListener = new AvatarLoadListener();
			PortraitProcessor resizeProcessor = new PortraitProcessor(100);
			// head_member_big is shown while loading; AvatarLoadListener puts the finished bitmap
			// into headIconView.
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.ACCOUNTAVATAR, url, headIconView,
					R.drawable.head_member_big, new Handler(), avatarListener, resizeProcessor, true);
		}
	}

	@Override
	public void initListeners() {

		/**
		 * 密码登录回调
		 */
		loginCallback = new LoginRequest.LoginListener2() {

			@Override
			public void onMessage(int type, int stringId, String message) {
				dismissProgressDialog();
				showMessageDialog(message);
			}

			@Override
			public void onComplete() {
				dismissProgressDialog();
			}

			@Override
			public <T> void onLoginResponse(int resultCode, T result) {

				dismissProgressDialog();

				switch (resultCode) {
				case 1000:// 登录成功
					intent = new Intent(LoginActivity2.this, HomeActivity.class);
					// The FROMACTIVITY extra is copied to the home intent and then blanked in
					// sourceIntent, so a later login from this screen does not forward it again.
					if (sourceIntent.hasExtra("FROMACTIVITY")) {
						String fromActivity = sourceIntent.getStringExtra("FROMACTIVITY");
						intent.putExtra("FROMACTIVITY", fromActivity);
						sourceIntent.putExtra("FROMACTIVITY", "");
						/*
						 * 登录也用手势密码界面， 但如果从手势密码界面跳转过去的需要把自动登录的状态清空
						 */
						if (fromActivity != null && fromActivity.equals("LOGINGESTURE")) {
							User user = AppState.getInstance().getCurrentUser();
							user.setHasGesturePwd(false);
							WalletLogger.logDebug("HomeActivity Login2 status=" + user.getLoginStatus());
							AppState.getInstance().setCurrentUser(user);
						}
					}
					startActivity(intent);
					finish();
					break;

				// 1014 shows the locking dialog and 1013 a wrong-password message; any other code
				// has its raw result turned into text by AppUtils.parseResultMsg on the UI thread.
				case 1014:// 锁定
					showLockingDialog();
					break;

				case 1013: // 密码验证码错误
					showMessageDialog(loadString(R.string.inputpwd_error));
					break;
				default:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showMessageDialog(AppUtils.parseResultMsg(result.toString()));
						}
					});
					break;
				}

			}

			@Override
			public <T> void onKeysReceived(int resultCode, T result) {
				// Only a failed key query is handled here; on 1000 nothing happens in this method
				// and the progress dialog stays up.
				if (resultCode != 1000) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissProgressDialog();
							showMessageDialog(AppUtils.parseResultMsg(result.toString()));
						}
					});
				}
			}

			@Override
			public String getPhoneNumber() {
				return passwordInput.getInputMd5();
			}

			@Override
			public String encryptPassword(String ts, String k1_n,
					String k2_n) {
				// Encryption is delegated to the keyboard widget, which holds the typed password,
				// using the ts, k1_n and k2_n values it is given.
				return passwordInput.encrypt(ts, k1_n, k2_n);
			}

			@Override
			public String getLoginId() {
				// The login id is the saved user's phone number, since this screen has no user id
				// field.
				return currentUser.getPhoneNum();
			}

			@Override
			public void onLoginKeysFailed() {
				dismissProgressDialog();
			}

			@Override
			public Activity getActivity() {
				return LoginActivity2.this;
			}

		};

		/**
		 * 找回密码
		 */
		findPasswordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity2.this, FindPassword.class);
				startActivity(intent);
			}
		});

		/**
		 * 登录
		 */
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 提交密码校验
				if (loginEnabled) {
					showProgressDialog(LoginActivity2.this);

					// 获取SessionId和公钥
					loginParams = new HashMap<String, String>();
					// The device id is sent as both clientId and sessionId.
					loginParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					loginParams.put("operationType", "op_query_public_key");
					loginParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));

					// Results arrive through loginCallback, not as a return value.
					LoginRequest.fetchLoginKeys(LoginActivity2.this, loginCallback, loginParams);

				}
			}
		});

		/**
		 * 切换帐号
		 */
		changeUserView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onMessage routes 111 to LoginActivity3 for a different account.
				onMessage(111);
			}
		});

		TextWatcher checkBtnState = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateLoginButton();
			}
		};

		// Only the password field is watched, because the login id comes from currentUser.
		passwordInput.addTextChangedListener(checkBtnState);

	}

	@Override
	public void onMessage(int type) {
		// 102 opens HomeActivity and 111 opens LoginActivity3, each finishing this screen; any
		// other code is ignored.
		switch (type) {
		case 102:
			intent = new Intent(LoginActivity2.this, HomeActivity.class);
			startActivity(intent);
			finish();
			break;
		case 111:
			intent = new Intent(LoginActivity2.this, LoginActivity3.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onKeyboardHidden() {

	}

	/**
	 * 监听返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.out.println("exitNum:" + exitPressCount);

			// Second press within the window starts a launcher HOME intent and finishes this
			// screen; a first press shows a hint and a thread sleeps 4000 ms before resetting the
			// counter, so presses at 0 s and 2 s exit while presses at 0 s and 5 s show the hint
			// twice.
			if (exitPressCount >= 1) {
				Intent mintent = new Intent(Intent.ACTION_MAIN);
				mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mintent.addCategory(Intent.CATEGORY_HOME);
				startActivity(mintent);
				finish();
			} else {
				showMessageDialog("再次点击后退，退出应用");
				exitPressCount = 1;
				new Thread() {

					@Override
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							WalletLogger.logInfo("error:" + e.getMessage());
							e.printStackTrace();
						}
						exitPressCount = 0;
					}
				}.start();
			}
			// The back key is consumed in both branches, so super never sees it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void updateLoginButton() {
		if (isPasswordValid()) {
			loginButton.setBackgroundResource(R.drawable.normal_btn);
			loginButton.setTextColor(this.getResources().getColor(R.color.white));
			loginEnabled = true;
		} else {
			loginButton.setBackgroundResource(R.drawable.graybtn);
			loginButton.setTextColor(this.getResources().getColor(R.color.textgray));
			loginEnabled = false;
		}
	}

	private boolean isPasswordValid() {
		// Bounds are inclusive: 5 characters leaves the button grey and disabled, 6 through 16
		// enable it, 17 disables it again.
		if (passwordInput.getPassLength() >= 6 && passwordInput.getPassLength() <= 16) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// The locking dialog and the custom keyboard are closed before the activity goes away.
		if (lockingDialog != null && lockingDialog.isShowing()) {
			lockingDialog.dismiss();
		}
		if (passwordInput != null) {
			passwordInput.hideKeyBoard();
		}
		// The toast is cancelled before super.onDestroy() whenever this screen is destroyed,
		// whether or not the login succeeded.
		cancelToast();
		super.onDestroy();
	}

	/**
	 * Receives avatar loading events from ImageLoader; only completion acts, placing the bitmap
	 * into the view the loader passes back.
	 */
	class AvatarLoadListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {

		}

		@Override
		public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable bitmap) {
			System.out.println("imageUri:" + imageUri);
			view.setImageDrawable(bitmap);
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {

		}
	}

}
