/*
 * Collects a real name, ID card number, login password and pay password, validates them, and
 * registers the user in two chained requests that share one callback. The register button runs
 * validateAll and then asks for public keys. The key response encrypts both passwords and sends
 * the registration request. The registration response opens the local database, stores the user,
 * logs into IM and moves on through onMessage. Each field is also validated when it loses focus,
 * and all checks write into the single errorLog label.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.IdCardValidator;
import com.elrelix.common.AutoTrackUtil;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends GeneralStructuralActivity {

	HeadTitleBar titleBar;

	/* 用户实名认证必要信息 */
	EditText realNameEdit;
	EditText idCardEdit;
	PAKeyBoardEditText loginPasswordEdit;
	PAKeyBoardEditText payPasswordEdit;

	TextView errorLog;

	Button registerButton;

	/**
	 * Read from the launching intent's "serialNumber" extra and sent unchanged with the
	 * registration.
	 */
	private String serialNumber;
	/**
	 * Hold the encrypted passwords made in the key-query response; loginPassword is also handed to
	 * the result page.
	 */
	String loginPassword, payPassword;

	/**
	 * Parameters of the public-key query, rebuilt on every register click.
	 */
	HashMap<String, String> queryParams;

	/**
	 * Created in initListeners before any listener that can send a request is attached.
	 */
	ExtendedResultCallback networkCallback;

	ImageButton payPasswordToggle;
	ImageButton loginPasswordToggle;

	/**
	 * True while the matching field masks its input. Only the toggle buttons flip these, and each
	 * flip decides the next one.
	 */
	boolean loginPasswordMasked = true;
	boolean payPasswordMasked = true;

	boolean submitting = false;
	boolean agreementChecked = false;

	/**
	 * Dialog for result code 1050, kept so onDestroy can dismiss it if it is still showing.
	 */
	Dialog resultDialog;

	@Override
	public void initData() {
		// Registers this activity with ActivityStack before reading the serial number from the
		// intent.
		ActivityStack.getInstance().push(this);
		serialNumber = this.getIntent().getStringExtra("serialNumber");
	}

	@Override
	public void initView() {
		// initListeners dereferences every view found here, so the fields must be looked up first.
		// Both password fields use input method 2 and start masked, with their rule settings
		// applied right after each is found.
		setContentView(R.layout.activity_register);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.textView_register_title_str));

		// 用户实名认证必要信息
		errorLog = (TextView) findViewById(R.id.errorlog_register);
		realNameEdit = (EditText) findViewById(R.id.editView_register_name);
		idCardEdit = (EditText) findViewById(R.id.editView_register_identity_card);
		loginPasswordEdit = (PAKeyBoardEditText) findViewById(R.id.editView_register_login_password);
		loginPasswordEdit.setInputMethod(2);
		loginPasswordEdit.setPassword(true);
		/* 设置弹起键盘规则 */
		setupLoginPasswordKeyboard(loginPasswordEdit);
		payPasswordEdit = (PAKeyBoardEditText) findViewById(R.id.editView_register_pay_password);
		payPasswordEdit.setInputMethod(2);
		payPasswordEdit.setPassword(true);
		/* 设置弹起键盘规则 */
		setupPayPasswordKeyboard(payPasswordEdit);

		registerButton = (Button) findViewById(R.id.Button_register_register_button);
		loginPasswordToggle = (ImageButton) findViewById(R.id.imgbtn_loginpsd_register);
		payPasswordToggle = (ImageButton) findViewById(R.id.imgbtn_paypsd_register);
	}

	@Override
	public void initCallbacks() {
	}

	@Override
	public void initListeners() {

		// Initialize network callback
		networkCallback = new ExtendedResultCallback() {
			@Override
			public <T> void onResult(int resultCode, T result, int connId) {
				// connId is the request code given to sendRequest: 105 is registration and 120 is the
				// public-key query.
				switch (connId) {
				case 105:
					AutoTrackUtil.getInstance().sendLog(CertificationActivity.this, "register", "weakRealNameRsp", String.valueOf(resultCode));

					dismissProgressDialog();
					// Only resultCode 1000 continues. Inside it, the user's own login code must
					// also be 1000 for local storage and IM login, yet the result page opens in
					// either case.
					if (1000 == resultCode) {
						User user = new User(result.toString());
						if (1000 == user.getLoginCode()) {// 判断大后台注册(弱实名认证)是否成功

							try {
								// The local database is opened with the user id and the
								// unencrypted login input before the user is saved. Any exception
								// here is caught, and the IM login and result page still follow.
								SecureDbHelper.open(user.getUserId(), loginPasswordEdit.getInputMd5(), 1);
								SecureDbHelper.getInstance().saveUser(user);

								/* 把用户存入内存中，登录成功 */
								user.setLoginStatus(0);
								AppState.getInstance().setCurrentUser(user);
							} catch (Exception e) {
								e.getMessage();
							}

							PacketRouter.getInstance().loginHuman(user.getImTokenInfo());
						}

						// 跳转到注册结果页面
						CertificationActivity.this.onMessage(604);

					} else {
						// Code 1050 shows a dialog whose confirm button returns to phone
						// validation through onMessage(601). Any other code shows the parsed
						// message in a plain dialog.
						if (1050 == resultCode) {
							resultDialog = new AlertDialog.Builder(CertificationActivity.this).setMessage(AppUtils.parseResultMsg(result.toString()))
									.setPositiveButton(loadString(R.string.btn_define), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											CertificationActivity.this.onMessage(601);

										}

									}).create();
							resultDialog.show();
						} else {
							showMessageDialog(AppUtils.parseResultMsg(result.toString()));
						}
					}

					break;
				case 120:

					// On success, the timestamp and both keys from the response encrypt the two
					// passwords, and the registration request is sent from inside this callback.
					// The progress dialog shown on the register click is therefore only dismissed
					// by the 105 response or an error path.
					if (1000 == resultCode) {

						JSONObject jsonbuff;
						try {
							jsonbuff = new JSONObject(result.toString());
							// get throws JSONException for a missing key. The catch below prints
							// it, and no registration request is sent.
							String timestamp = (String) jsonbuff.get("timestamp");
							String securityKey = (String) jsonbuff.get("securityPublicKey");
							String controllerKey = (String) jsonbuff.get("controllerPublicKey");
							loginPassword = loginPasswordEdit.encrypt(timestamp, securityKey, controllerKey);
							payPassword = payPasswordEdit.encrypt(timestamp, securityKey, controllerKey);

							String name = realNameEdit.getText().toString();
							String cardnum = idCardEdit.getText().toString();
							HashMap<String, String> registerParams = new HashMap<String, String>();
							registerParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
							registerParams.put("serialNumber", serialNumber);
							// Here sessionId is AppUtils.currentUserName, whereas the key query
							// sends the device id.
							registerParams.put("sessionId", AppUtils.currentUserName);
							registerParams.put("realName", name);
							registerParams.put("idCardType", "1");
							registerParams.put("idCardNo", cardnum);
							registerParams.put("loginPassword", loginPassword);
							registerParams.put("payPassword", payPassword);
							AppConfig.getInstance().sendRequest(CertificationActivity.this, networkCallback,
									105, registerParams);
							AutoTrackUtil.getInstance().sendLog(CertificationActivity.this, "register", "weakRealNameReq", "");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Other result codes hide the progress dialog and show the parsed message,
						// posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								showMessageDialog(AppUtils.parseResultMsg(result.toString()));
							}
						});
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onMessage(int resultCode, int connId, String msg) {
				// This path shows msg in the inline error label rather than in a dialog.
				dismissProgressDialog();
				showError(msg, errorLog);

			}

			@Override
			public void onComplete() {
			}
		};

		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One listener serves all four fields. It validates a field only when that field loses
		// focus, choosing the check by view id.
		View.OnFocusChangeListener change = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					switch (v.getId()) {
					case R.id.editView_register_name:
						checkRealName();
						break;
					case R.id.editView_register_identity_card:
						checkIdCard();
						break;
					case R.id.editView_register_login_password:
						checkLoginPassword();
						break;
					case R.id.editView_register_pay_password:
						checkPayPassword();
						break;

					default:
						break;
					}
				}
			}

		};

		idCardEdit.setOnFocusChangeListener(change);
		realNameEdit.setOnFocusChangeListener(change);
		loginPasswordEdit.setOnFocusChangeListener(change);
		payPasswordEdit.setOnFocusChangeListener(change);

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing is sent unless every check passes. The progress dialog appears before
				// the key query and stays through the registration request.
				if (validateAll()) {
					showProgressDialog(CertificationActivity.this);
					queryParams = new HashMap<String, String>();
					queryParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					queryParams.put("operationType", "op_query_public_key");
					// The key query uses the device id for both clientId and sessionId.
					queryParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
					AppConfig.getInstance().sendRequest(CertificationActivity.this, networkCallback, 120,
							queryParams);
				}

			}
		});

		loginPasswordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each toggle flips the field's masking and swaps the icon to match the new state.
				if (loginPasswordMasked) {
					loginPasswordEdit.setPassword(false);
					loginPasswordToggle.setBackgroundResource(R.drawable.open_password);
					loginPasswordMasked = false;
				} else {
					loginPasswordEdit.setPassword(true);
					loginPasswordToggle.setBackgroundResource(R.drawable.close_password);
					loginPasswordMasked = true;
				}
			}
		});

		payPasswordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (payPasswordMasked) {
					payPasswordEdit.setPassword(false);
					payPasswordToggle.setBackgroundResource(R.drawable.open_password);
					payPasswordMasked = false;
				} else {
					payPasswordEdit.setPassword(true);
					payPasswordToggle.setBackgroundResource(R.drawable.close_password);
					payPasswordMasked = true;
				}
			}
		});

	}

	/* 键盘弹起校验 */
	private boolean checkPayPassword() {

		// Maps validate()'s result codes to messages, with codes sharing a message grouped
		// together. Any unlisted code, including success, falls to the default case. That case
		// rejects a pay password whose MD5 equals the login one, then an empty one, and clears the
		// label otherwise.
		switch (payPasswordEdit.validate()) {
		case 1:
		case 2:
			showError(getResources().getString(R.string.str_paypassword_check_length_incorrect), errorLog);
			return false;
		case 4:
			showError(getResources().getString(R.string.str_password_check_contain_incorrect), errorLog);
			return false;
		case 16:
		case 32:
		case 64:
			showError(getResources().getString(R.string.str_password_check_repeat_incorrect), errorLog);
			return false;
		case 256:
			showError(getResources().getString(R.string.str_password_check_continuous_incorrect), errorLog);
			return false;
		case 512:
			showError(getResources().getString(R.string.str_password_check_birthday_incorrect), errorLog);
			return false;

		default:
			if (loginPasswordEdit.getInputMd5().equals(payPasswordEdit.getInputMd5())) {
				showError(getResources().getString(R.string.str_password_check_loginpay_incorrect), errorLog);
				return false;
			} else if (payPasswordEdit.getPassLength() == 0) {
				showError(getResources().getString(R.string.str_password_check_empty_incorrect), errorLog);
				return false;
			} else {
				hideError(errorLog);
				return true;
			}
		}

	}

	/* 登录密码校验 */
	private boolean checkLoginPassword() {
		// Blank or whitespace-only text fails first, with its own message. After that the same
		// code mapping as the pay password applies, but with a different length message.
		if (loginPasswordEdit.getText().toString() != null && !"".equals(loginPasswordEdit.getText().toString().trim())) {

			switch (loginPasswordEdit.validate()) {
			case 1:
			case 2:
				showError(getResources().getString(R.string.str_password_check_length_incorrect), errorLog);
				return false;
			case 4:
				showError(getResources().getString(R.string.str_password_check_contain_incorrect), errorLog);
				return false;
			case 16:
			case 32:
			case 64:
				showError(getResources().getString(R.string.str_password_check_repeat_incorrect), errorLog);
				return false;
			case 256:
				showError(getResources().getString(R.string.str_password_check_continuous_incorrect), errorLog);
				return false;
			case 512:
				showError(getResources().getString(R.string.str_password_check_birthday_incorrect), errorLog);
				return false;

			default:
				// Both password checks compare the two inputs, so leaving either field can raise
				// the same-password message.
				if (loginPasswordEdit.getInputMd5().equals(payPasswordEdit.getInputMd5())) {
					showError(getResources().getString(R.string.str_password_check_loginpay_incorrect), errorLog);
					return false;
				} else if (loginPasswordEdit.getPassLength() == 0) {
					showError(getResources().getString(R.string.str_password_check_empty_incorrect), errorLog);
					return false;
				} else {
					hideError(errorLog);
					return true;
				}
			}

		} else {
			showError(getResources().getString(R.string.str_password_check_null), errorLog);
			return false;
		}
	}

	private boolean checkRealName() {

		// Only an exactly empty name fails; a name of spaces passes.
		if ("".equals(realNameEdit.getText().toString())) {
			showError(getResources().getString(R.string.errorlog_name_register), errorLog);
			return false;
		} else {
			hideError(errorLog);
			return true;
		}

	}

	/* 用户身份证号码校验 */
	private boolean checkIdCard() {
		if ("".equals(idCardEdit.getText().toString())) {
			showError(getResources().getString(R.string.errorlog_idcardnull_register), errorLog);
			return false;
		} else {
			try {
				// Uppercase X is lowered before validation, and an empty string from the validator
				// means the number is valid.
				String errorMessage = IdCardValidator.validate(idCardEdit.getText().toString().replaceAll("X", "x"));
				if (!"".equals(errorMessage)) {
					showError(errorMessage, errorLog);
					return false;
				} else {
					// The birth date is parsed from the raw text and stored on the pay-password
					// field. Time's zero-based month is shifted by one, so a Time month of 0 is
					// stored as 1.
					Time t = IdCardValidator.parseBirthday(idCardEdit.getText().toString());
					payPasswordEdit.yearValue = t.year;
					payPasswordEdit.monthValue = t.month + 1;
					payPasswordEdit.dayValue = t.monthDay;
					hideError(errorLog);
					return true;
				}
			} catch (ParseException e) {
				// A parse failure is printed and fails the check without changing the error label.
				e.printStackTrace();
				return false;
			}

		}
	}

	/**
	 * 601 clears the activity stack and opens phone validation. 604 opens the registration result
	 * page with the encrypted login password and the login field's MD5. 605 opens the agreement
	 * page. Any other code is ignored.
	 */
	@Override
	public void onMessage(int what) {
		switch (what) {
		case 601:
			ActivityStack.getInstance().clear();
			Intent startsms = new Intent(CertificationActivity.this, PhoneValidationActivity.class);
			this.startActivity(startsms);
			break;

		case 604:
			Intent intent = new Intent(MyApp.getInstance(), RegistryResultsActivity.class);
			intent.putExtra("loginPassword", loginPassword);
			intent.putExtra("loginInputpsd", loginPasswordEdit.getInputMd5());
			startActivity(intent);
			break;

		case 605:
			Intent intent2 = new Intent(MyApp.getInstance(), WalletAgreementActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

	/**
	 * Both helpers act on the label passed in; every caller here passes errorLog, so a new message
	 * replaces the old one.
	 */
	public void showError(String message, TextView errorLable) {
		errorLable.setVisibility(View.VISIBLE);
		errorLable.setText(message);
	}

	public void hideError(TextView errorLable) {
		errorLable.setText("");
		errorLable.setVisibility(View.GONE);
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	private boolean validateAll() {
		// The checks short-circuit, so only the first failure's message shows. checkIdCard must
		// stay before checkPayPassword because a valid ID card sets the birthday values that the
		// pay password's birthday rule reads.
		return checkRealName() && checkIdCard() && checkLoginPassword() && checkPayPassword();
	}

	@Override
	protected void onStop() {
		// When the app is no longer in the foreground, the current time is stored in
		// AppUtils.lastSyncTime before the superclass runs.
		if (!isAppInForeground()) {
			AppUtils.lastSyncTime = currentTime();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A still-showing result dialog is dismissed and both custom keyboards are hidden before
		// the superclass tears down. The null checks allow for destruction before initView has
		// found the fields.
		if (resultDialog != null && resultDialog.isShowing()) {
			resultDialog.dismiss();
		}
		if (loginPasswordEdit != null) {
			loginPasswordEdit.hideKeyBoard();
		}
		if (payPasswordEdit != null) {
			payPasswordEdit.hideKeyBoard();
		}
		super.onDestroy();
	}

	/* 设置登录密码弹起键盘规则 */
	public void setupLoginPasswordKeyboard(PAKeyBoardEditText mLoginPassword) {
		// The login password gets only the rule mask, length range 6 to 16, the two-type minimum
		// and the uppercase setting. The pay password below shares these and adds more.
		mLoginPassword.enabledRules = 7L;
		mLoginPassword.minLength = 6L;
		mLoginPassword.maxLength = 16L;
		mLoginPassword.minCharTypes = 2L;
		mLoginPassword.upperCaseAsType = true;
	}

	/* 设置支付密码弹起键盘规则 */
	public void setupPayPasswordKeyboard(PAKeyBoardEditText paypassword) {
		// Besides the login password's length and type settings, the pay password sets repeat
		// counts for single characters, pairs and triples, a digit-sequence length, and the
		// delimiters allowed in dates. checkIdCard stores the birthday values on this same field.
		paypassword.enabledRules = 887L;
		paypassword.minLength = 6L;
		paypassword.maxLength = 16L;
		paypassword.minCharTypes = 2L;
		paypassword.upperCaseAsType = true;
		paypassword.charRepeatCount = 6L;
		paypassword.charRepeatConsecutive = true;
		paypassword.digitSequenceLength = 6L;
		paypassword.pairRepeatCount = 3L;
		paypassword.pairRepeatConsecutive = true;
		paypassword.tripleRepeatCount = 2L;
		paypassword.tripleRepeatConsecutive = true;
		paypassword.dateDelimiters = "-~!@#%*^&();,.?\\_/".toCharArray();

	}
}
