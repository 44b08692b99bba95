/*
 * Full login screen where the user types a phone number and password. initView reads the Noback
 * and loginID extras, initData builds the title bar from Noback and binds the views, refreshState
 * pre-fills the id, and initListeners wires the buttons and loginCallback. The login button is
 * active only when the id is non-empty and the password has 6 to 16 characters, and a tap also
 * checks the number's format before the public-key query goes to LoginRequest.fetchLoginKeys.
 * onMessage routes 102 to HomeActivity, 601 to registration and 110 back to LoginActivity2.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.register.PhoneValidationActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;
import com.garnonia.zhifu.wallet.activity.request2.LoginRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.HashMap;

public class LoginActivity3 extends GeneralStructuralActivity {

	// view
	private HeadTitleBar titleBar;
	private EditTextWithClear userIdInput;
	private PAKeyBoardEditText passwordInput;
	private Button loginButton;
	private Button registerButton;
	private TextView findPasswordView;

	// listener
	LoginRequest.LoginListener2 loginCallback;

	// server_data
	HashMap<String, String> loginParams;
	User user3;

	// state data
	private boolean loginEnabled = false;
	/**
	 * Any non-null Noback extra, even an empty one, selects the title bar without a back button
	 * and the double-press exit on the back key.
	 */
	String noBackFlag;
	/**
	 * Optional id from the launching intent, copied into userIdInput by refreshState.
	 */
	String loginId;
	/**
	 * 1 means a back press was seen in the last four seconds; a background thread resets it to 0.
	 */
	int exitPressCount = 0;

	@Override
	public void initView() {
		// initData builds the title bar from noBackFlag, so these extras must be read first.
		noBackFlag = getIntent().getStringExtra("Noback");
		loginId = getIntent().getStringExtra("loginID");
		Log.d("noback", "noback=" + noBackFlag);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_main3);
		user3 = new User();

		if (noBackFlag != null) {
			titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NOBACK);
		} else {
			titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		}
		titleBar.setTitle(loadString(R.string.login3_title));

		userIdInput = (EditTextWithClear) findViewById(R.id.edt_login3_userid);
		passwordInput = (PAKeyBoardEditText) findViewById(R.id.edt_login3_psw);
		passwordInput.setInputMethod(2);
		passwordInput.setPassword(true);

		loginButton = (Button) findViewById(R.id.btn_login3_post);
		loginButton.setBackgroundResource(R.drawable.graybtn);
		loginButton.setTextColor(this.getResources().getColor(R.color.textgray));

		registerButton = (Button) findViewById(R.id.btn_login3_register);

		findPasswordView = (TextView) findViewById(R.id.txt_login3_findpsd);

	}

	@Override
	public void refreshState() {
		// Without a loginID extra the field keeps whatever it holds.
		if (loginId != null)
			userIdInput.setText(loginId);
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
					// The listener's own three-argument onMessage hides the activity's
					// one-argument method by name, so the call is qualified with
					// LoginActivity3.this; 102 opens HomeActivity.
					LoginActivity3.this.onMessage(102);
					break;

				// 1014 shows the locking dialog and 1013 a wrong-password message; other codes are
				// turned into text on the UI thread.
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
				// Only a failed key query is handled; on 1000 nothing happens here and the
				// progress dialog stays up.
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
				return passwordInput.encrypt(ts, k1_n, k2_n);
			}

			@Override
			public String getLoginId() {
				// The login id is whatever is typed in userIdInput, unlike LoginActivity2, which
				// uses the saved user.
				return userIdInput.getText().toString();
			}

			@Override
			public void onLoginKeysFailed() {
				dismissProgressDialog();
			}

			@Override
			public Activity getActivity() {
				return LoginActivity3.this;
			}

		};

		/**
		 * 找回密码
		 */
		findPasswordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity3.this, FindPassword.class);
				startActivity(intent);
			}
		});

		/**
		 * 返回
		 */
		titleBar.setBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 110 returns to LoginActivity2 and finishes this screen.
				onMessage(110);
			}
		});

		/**
		 * 登录
		 */
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 提交密码校验
				if (loginEnabled && isPhoneNumberValid()) {
					showProgressDialog(LoginActivity3.this);

					// 获取SessionId和公钥
					loginParams = new HashMap<String, String>();
					// The device id serves as both clientId and sessionId; results return through
					// loginCallback.
					loginParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					loginParams.put("operationType", "op_query_public_key");
					loginParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));

					LoginRequest.fetchLoginKeys(LoginActivity3.this, loginCallback, loginParams);

				}
			}
		});

		/**
		 * 注册
		 */
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 601 opens PhoneValidationActivity for registration and finishes this screen.
				onMessage(601);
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

		// Both fields share one watcher, so editing either re-evaluates the button.
		userIdInput.addTextChangedListener(checkBtnState);
		passwordInput.addTextChangedListener(checkBtnState);

	}

	@Override
	public void onMessage(int type) {
		switch (type) {
		case 102:
			Intent intent = new Intent(LoginActivity3.this, HomeActivity.class);
			startActivity(intent);
			finish();
			break;
		case 601:
			Intent regintent = new Intent(LoginActivity3.this, PhoneValidationActivity.class);
			startActivity(regintent);
			finish();
			break;
		case 110:
			Intent tologin2 = new Intent(LoginActivity3.this, LoginActivity2.class);
			startActivity(tologin2);
			finish();
			break;
		default:
			break;
		}
	}

	private void updateLoginButton() {
		if (isInputValid()) {
			loginButton.setBackgroundResource(R.drawable.normal_btn);
			loginButton.setTextColor(this.getResources().getColor(R.color.white));
			loginEnabled = true;
		} else {
			loginButton.setBackgroundResource(R.drawable.graybtn);
			loginButton.setTextColor(this.getResources().getColor(R.color.textgray));
			loginEnabled = false;
		}

	}

	private boolean isInputValid() {
		// Example: id "138" with an 8-character password passes here and enables the button; the
		// 11-digit check happens only on the click.
		if (!"".equals(userIdInput.getText().toString()) && passwordInput.getPassLength() >= 6
				&& passwordInput.getPassLength() <= 16) {
			return true;
		} else
			return false;
	}

	@Override
	public void onKeyboardHidden() {

	}

	/**
	 * 监听返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the down action of the back key is handled. With Noback set, two presses within
		// four seconds send the user to the launcher and the key is consumed; otherwise
		// onMessage(110) opens LoginActivity2 and the event still reaches super.onKeyDown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (noBackFlag != null) {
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
				return true;
			}
			onMessage(110);
		}
		return super.onKeyDown(keyCode, event);

	}

	private boolean isPhoneNumberValid() {
		// Length is checked first so the two failures get different messages. The pattern needs a
		// 13, 14, 15 or 18 prefix plus one digit, then eight digits; with exactly 11 characters
		// only one prefix group fits, so 13912345678 passes while 17912345678 shows the
		// wrong-number dialog.
		if (userIdInput.getText().toString().length() == 11) {
			if (userIdInput.getText().toString().matches("(((13[0-9]{1})|(14[0-9]{1})|(15[0-9]{1})|(18[0-9]{1}))+[0-9]{8})")) {
				return true;
			} else {
				showMessageDialog("手机号错误");
			}
		} else {
			showMessageDialog("手机号码必须为11位半角数字，前两位数字必须为13,14,15或者18");
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		// The locking dialog and custom keyboard are closed before the activity goes away.
		if (lockingDialog != null && lockingDialog.isShowing()) {
			lockingDialog.dismiss();
		}
		if (passwordInput != null) {
			passwordInput.hideKeyBoard();
		}
		super.onDestroy();
	}

}
