/*
 * Drives the registration step that checks a phone number by SMS code. The number field, the code
 * field and the agreement box each re-run updateNextButtonState. The send button posts request 103
 * and starts a 60-second countdown that locks the number field. The next button checks the inputs
 * in order and posts request 144; a 1000 answer opens the avatar upload screen, while a 1026
 * answer to either request shows a dialog that leads to login. Answers to ids 100 and 101 drive a
 * loop that polls request 101 every 5 seconds while the progress dialog is up, limited by the
 * canResend timer.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity3;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.elrelix.common.AutoTrackUtil;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneValidationActivity extends GeneralStructuralActivity {
	/**
	 * Set from the FromActivity extra; when non-null, back navigation and the registered-number
	 * dialog go to LoginActivity, otherwise to LoginActivity3.
	 */
	String fromActivity;
	boolean canSubmit = true;
	/**
	 * Cleared by the thread from startResendTimer 60 seconds after a progress dialog is shown, and
	 * set again by dismissProgressDialog and the callback's onMessage; a 1020 poll answer only
	 * retries while this is true.
	 */
	private boolean canResend = true;
	private boolean isRegisterPending = true;
	private String mobilePhone;
	private String serialNumber;
	private boolean isSending = false;
	private boolean isSubmitting = false;
	/**
	 * True for the whole SMS countdown; while true the send button ignores clicks, and
	 * checkPhoneNumber leaves isPhoneValid and the button background alone.
	 */
	private boolean isCountingDown = false;
	private boolean isPhoneValid = false;
	private boolean isLocked = false;
	

	/**
	 * Number from the last SMS request answered with 1000; the next button requires the field text
	 * to equal it, and the send label switches to the resend text when it does.
	 */
	String lastSentPhone;

	/**
	 * Field text at the moment the code request went out; the 103 answer copies it into
	 * lastSentPhone or mobilePhone.
	 */
	private String currentPhone;

	HeadTitleBar titleBar;

	EditTextWithClear phoneInput;

	EditText captchaInput;

	Button sendSmsButton;

	public final int pageMode = 1;

	CheckBox agreementCheckBox;
	Button nextButton;
	TextView agreementText;

	ExtendedResultCallback responseCallback;

	HashMap<String, String> requestParams;
	/**
	 * Filled by the 100 answer and reused for every 101 poll that follows.
	 */
	HashMap<String, String> registerParams;

	String moAccessNumber;
	String moPrefix;

	@Override
	public void initView() {
		fromActivity = getIntent().getStringExtra("FromActivity");
		ActivityStack.getInstance().push((Activity) this);
		ActivityStack.getInstance().setCurrent(this);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_register_mobile);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);

		titleBar.setTitle(getString(R.string.textView_login_mobile_title_str));

		phoneInput = (EditTextWithClear) findViewById(R.id.edt_phone_register);

		captchaInput = (EditText) findViewById(R.id.edt_captcha_register);

		sendSmsButton = (Button) findViewById(R.id.send_phoneNume);

		agreementCheckBox = (CheckBox) findViewById(R.id.checkbox_register);
		
		nextButton = (Button) findViewById(R.id.Button_login_mobile_next);
		
		agreementText = (TextView) findViewById(R.id.txt_agreement_register);

		// Next starts disabled; updateNextButtonState enables it once the number, the code and the
		// agreement are all valid.
		nextButton.setEnabled(false);
		
		requestParams = new HashMap<String, String>();
		registerParams = new HashMap<String, String>();
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {		
		responseCallback = new ExtendedResultCallback() {
			
			@Override
			public <T> void onResult(int resultCode, final T result, int connId) {				
				// connId tells which request is being answered: 100 and 101 belong to the polling
				// lookup, 103 to sending the SMS code, and 144 to confirming it.
				switch (connId) {
				case 100:
					// On success, registerParams gets the device id as both clientId and
					// sessionId, and the first 101 poll is scheduled 5 seconds later; parse
					// failures are only printed.
					if(1000 == resultCode){
						
						try {
							JSONObject object= new JSONObject(result.toString());
							
							moAccessNumber = (String) object.get("moAccessNumber");
							moPrefix = (String) object.get("moPrefix");
							
							// buff joins moPrefix with the device id and is only written to the
							// debug log.
							String buff = moPrefix + AppUtils.getDeviceId(MyApp.getInstance());
							Log.d("buff", buff +new StringBuilder("===========").append(moAccessNumber).toString());
							
							
							registerParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
							registerParams.put("operationType", "op_register_query_phone_number");
							registerParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
							
							startDelayedRegister(registerParams);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						dismissProgressDialog();
						showMessageDialog(loadString(R.string.toast_neterro));
					}
					
					break;
					
				case 101:
					try {
						JSONObject json = new JSONObject(result.toString());
						// Codes for a 101 poll: 1000 goes on to the avatar upload screen, 1026
						// offers the login dialog, 1020 polls again, and any other code ends the
						// wait with the server's message.
						switch (resultCode) {
						case 1000:
							// 跳转到上传头像页面
							isRegisterPending = true;
							dismissProgressDialog();
							mobilePhone = (String) json.get("mobilePhoneNum");
							PhoneValidationActivity.this.onMessage(602);
							break;
						case 1026:
							// 服务器端返回手机号已经注册标识
							isRegisterPending = true;
							dismissProgressDialog();
							mobilePhone = (String) json.get("mobilePhoneNum");
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									showRegisterDialog();
								}
								
							});
							break;
						case 1020:
							// Retries only while the progress dialog is still showing, so a late
							// 1020 after the wait has closed is dropped. For example, polls go out
							// 5 seconds apart, and the first 1020 that arrives after the 60-second
							// timer has cleared canResend ends the wait with the timeout message.
							if(progressDialog.isShowing()){
								if(canResend){
									startDelayedRegister(registerParams);
								}
								else{
									dismissProgressDialog();
									showMessageDialog(loadString(R.string.network_timeout));
								}
							}
							break;
						default:
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									dismissProgressDialog();
									showMessageDialog(AppUtils.parseResultMsg(result.toString()));	
								}
							});
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 103:
					// Only a 1000 answer records the number as sent, and that is what the next
					// button compares against; a 1026 answer keeps the number for the
					// registered-number dialog instead.
					if (1000 == resultCode) {
						lastSentPhone = currentPhone;
					}else if(1026 == resultCode){
						mobilePhone = currentPhone;
						
						runOnUiThread(new Runnable(){
							
							@Override
							public void run() {
								showRegisterDialog();
							}
							
						});
					}else{
						showMessageDialog(AppUtils.parseResultMsg(result.toString()));
					}
					// Logged for every 103 answer, with the numeric result code as text.
					AutoTrackUtil.getInstance().sendLog(PhoneValidationActivity.this, "register",
							"getCodeRsp", resultCode+"");
					break;
				case 144:
					AutoTrackUtil.getInstance().sendLog(PhoneValidationActivity.this, "register",
							"confirmCodeRsp", resultCode+"");
					if(1000 == resultCode){
						try {
							JSONObject jsonObject = new JSONObject(result.toString());
							// opt returns null when the key is missing, so serialNumber can be
							// null when the upload screen opens.
							serialNumber = (String) jsonObject.opt("serialNumber");
							
							PhoneValidationActivity.this.onMessage(602);			
						} catch (JSONException e) {
							e.printStackTrace();
						}							
		
					}			
					else{
						showMessageDialog(AppUtils.parseResultMsg(result.toString()));
					}				
					break;
				
				default:
					break;
				}
			}

			@Override
			public void onMessage(int resultCode, final int conId, String msg) {
				// Connection-level failures arrive here: the wait is closed, the message is shown,
				// and canResend is reset so the next progress dialog starts with retries allowed.
				canResend = true;
				dismissProgressDialog();
				showMessageDialog(msg);
			}

			@Override
			public void onComplete() {
				
			}
		};

		// 发送验证码
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignored during the countdown or while isPhoneValid is false. checkPhoneNumber
				// keeps that flag current.
				if (!isCountingDown && isPhoneValid) {
					// The code field is enabled and focused before the request goes out, so the
					// user can start typing while waiting.
					captchaInput.setEnabled(true);
					captchaInput.requestFocus();
					currentPhone = phoneInput.getText().toString();
					HashMap<String, String> params_data = new HashMap<String, String>();
					params_data.put("clientId",
							AppUtils.getDeviceId(MyApp.getInstance()));
					params_data.put("operationType",
							AppConfig.getOperationName(103));
					// 1-注册
					params_data.put("useType", "1");	
					params_data.put("phoneNum", currentPhone);
					AppConfig.getInstance().sendRequest(PhoneValidationActivity.this, responseCallback, 103, params_data);
					// The countdown starts without waiting for the 103 answer, so even an error
					// answer leaves the button locked for the full countdown.
					startCountdown();
					
					AutoTrackUtil.getInstance().sendLog(PhoneValidationActivity.this, "register",
							"getCodeReq", currentPhone);
				}
			}
		});

		// 监听手机号输入框内容
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs updateNextButtonState, which, through checkPhoneNumber, also
				// refreshes isPhoneValid and the send button background.
				updateNextButtonState();
				// During the countdown the label belongs to CountDownTask, so it is only reset
				// when idle; typing back the last sent number shows the resend text.
				if(!isCountingDown){
					if(!phoneInput.getText().toString().equals(lastSentPhone)){
						sendSmsButton.setText(getResources().getString(R.string.Button_openpay_smsSend));
					}else{
						sendSmsButton.setText(getString(R.string.Button_openpay_smsSend_again));
					}
				}
			}
		});

		captchaInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButtonState();
			}
		});

		agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean b) {
				updateNextButtonState();
			}
		});

		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				
				
				// Same routing as onKeyboardHidden.
				if(fromActivity != null){
					onMessage(101);
				}else{
					onMessage(111);
				}
					
			}
		});

		// 下一步
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The checks run in this order and stop at the first failure, so one message is
				// shown. The number must match lastSentPhone exactly: changing one digit after
				// sending blocks submission until a new code is requested.
				if (!checkPhoneNumber()) {
					 showMessageDialog("\u624b\u673a\u53f7\u7801\u9519\u8bef");
				}else if(lastSentPhone==null){
					showMessageDialog("\u8bf7\u53d1\u9001\u77ed\u4fe1\u9a8c\u8bc1\u7801");
					
				} else if(!lastSentPhone.equals(phoneInput.getText().toString())){
					showMessageDialog("\u624b\u673a\u53f7\u7801\u548c\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801\u624b\u673a\u53f7\u7801\u4e0d\u540c");					
				} else if (!isSmsCodeValid()) {
					showMessageDialog("\u9a8c\u8bc1\u7801\u4e3a6\u4f4d");
				} else if (!isAgreementChecked()) {
					showMessageDialog(getString(R.string.TextView_activity_openpay2_agreement_str_agree));
				} else {
					// Request 144 carries the number and the code; its 1000 answer stores
					// serialNumber and opens the avatar upload screen.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					params.put("phoneNum", phoneInput.getText().toString());
					params.put("smsCode",captchaInput.getText().toString());							
					AppConfig.getInstance().sendRequest(PhoneValidationActivity.this, responseCallback, 144, params);
					AutoTrackUtil.getInstance().sendLog(PhoneValidationActivity.this, "register",
							"confirmCodeReq", "");
				}
			}
		});

		// 钱包协议
		agreementText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessage(605);
			}
		});
	}

	/**
	 * All three conditions must hold; any failure switches to the normal_btn2 look with black text
	 * and disables the button.
	 */
	private void updateNextButtonState() {
		if (checkPhoneNumber() && isAgreementChecked() && isSmsCodeValid()) {
			nextButton.setBackgroundResource(R.drawable.normal_btn);
			nextButton.setTextColor(Color.WHITE);
			nextButton.setEnabled(true);

		} else {
			nextButton.setBackgroundResource(R.drawable.normal_btn2);
			nextButton.setTextColor(Color.BLACK);
			nextButton.setEnabled(false);
		}
	}

	private boolean isAgreementChecked() {
		return agreementCheckBox.isChecked() ? true : false;
	}

	/**
	 * Exactly six characters, all digits: 123456 passes, while 12345a and 12345 fail.
	 */
	private boolean isSmsCodeValid() {
		String smsCodeStr = captchaInput.getText().toString();
		if (smsCodeStr.length() == 6 && isNumeric(smsCodeStr)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isNumeric(String str) {
		// The pattern also matches the empty string, so isNumeric("") is true; callers that need
		// content must check the length, as isSmsCodeValid does.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Returns the AppUtils.isValidPhone result. Outside the countdown it also copies that result
	 * into isPhoneValid and the send button background (blue when usable, gray when not). During
	 * the countdown only the return value changes, so the gray countdown look stays.
	 */
	public boolean checkPhoneNumber() {
		boolean valid = false;
		
		if(!AppUtils.isValidPhone(phoneInput.getText().toString())){
			if(!isCountingDown){
				isPhoneValid = false;
				sendSmsButton.setBackgroundResource(R.drawable.graybtn);
			}
		}else{
			if(!isCountingDown){
				isPhoneValid = true;
				sendSmsButton.setBackgroundResource(R.drawable.blue_area);
			}
			valid = true;
		}
		return valid;

	}

	@Override
	public void dismissProgressDialog() {
		canResend = true;
		super.dismissProgressDialog();
	}

	@Override
	public void showProgressDialog(Context context) {
		// Each display starts its own 60-second timer thread; that timer only clears canResend and
		// does not close the dialog.
		startResendTimer();
		super.showProgressDialog(context);
	}

	@Override
	public void onMessage(int target) {
		switch (target) {
		case 101:
			//跳转到登录页
			Intent startlogin = new Intent(this, LoginActivity.class);
			startActivity(startlogin);
			ActivityStack.getInstance().setCurrent(null);
			ActivityStack.getInstance().finishAll();
			break;
		
		case 111:
			//跳转到登录页
			Intent startlogin3 = new Intent(this, LoginActivity3.class);
			startActivity(startlogin3);
			ActivityStack.getInstance().setCurrent(null);
			ActivityStack.getInstance().finishAll();
			break;

		case 605:
			Intent startagreement = new Intent(MyApp.getInstance(),
					WalletAgreementActivity.class);
			startActivity(startagreement);
			
			break;
			
		case 602:
			Intent out = new Intent(MyApp.getInstance(),
					UploadAvatarActivity.class);
			// serialNumber is only set by a 1000 answer to request 144; when 602 comes from the
			// 101 poll, it carries whatever was last stored, which starts as null.
			out.putExtra("serialNumber",serialNumber);
			startActivity(out);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first routes to a login screen through onKeyboardHidden and is then still
		// passed to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 键盘中的后退键
			onKeyboardHidden();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onKeyboardHidden() {
		
		if(fromActivity != null){
			onMessage(101);
		}else{
			onMessage(111);
		}
	}

		
	public void requestRegisterCode(HashMap<String, String> data){
		// The answer comes back to responseCallback under connId 101, where a 1020 schedules the
		// next call through startDelayedRegister.
		AppConfig.getInstance().sendRequest(PhoneValidationActivity.this, responseCallback, 101, data);
	}
	
	public void startResendTimer(){
		new Thread(){
			
			public void run(){
				
				try {
					sleep(60*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Runs even if the sleep was interrupted, because the exception is only printed.
				canResend = false;
				super.run();
			}
			
		}.start();
	}
	
	public void startDelayedRegister(final HashMap<String, String> registerdata){
		
		new Thread(){
			public void run(){
					
				try {
					// The 101 request is sent from this background thread once the 5-second wait
					// ends.
					sleep(5*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
				requestRegisterCode(registerdata);
				
				super.run();
			}
				
		}.start();
	}
	
	private void startCountdown(){
		runCountdown(60);
	}
	
	private void runCountdown(final int count){
		// Set on the calling thread before the worker starts, so a second tap on the send button
		// is ignored at once rather than after the UI post runs.
		isCountingDown = true;
		
		new Thread(){
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						phoneInput.setEnabled(false);
						sendSmsButton.setBackgroundResource(R.drawable.graybtn);
						isCountingDown = true;
					}
				});
				
				// One CountDownTask is reused: seconds is set just before each post, and each tick
				// also stores the remaining seconds in AppState.
				CountDownTask countDown = new CountDownTask();
				// Counts from count down to 0 inclusive, so 60 gives 61 label updates one second
				// apart, about a minute in all.
				for (int i = count; i>=0; i--) {
					countDown.seconds = i;
					AppState.getInstance().setPendingIndex(i);
					runOnUiThread(countDown);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						phoneInput.setEnabled(true);
						sendSmsButton.setBackgroundResource(R.drawable.blue_area);
						isCountingDown = false;
						// Restores the send or resend label by the same rule the number watcher
						// uses.
						if(!phoneInput.getText().toString().equals(lastSentPhone)){
							sendSmsButton.setText(getResources().getString(R.string.Button_openpay_smsSend));
						}else{
							sendSmsButton.setText(getString(R.string.Button_openpay_smsSend_again));
						}
					}
				});
				
			}
			
		}.start();
	
	}
	
	/**
	 * 倒计时执行的任务，在发送验证码按钮上显示剩余秒数
	 */
	class CountDownTask implements Runnable {
		/**
		 * Remaining seconds shown by the next run; written by the countdown thread before each
		 * runOnUiThread.
		 */
		int seconds;
		
		@Override
		public void run() {
			
			System.out.println("倒计时："+seconds);
			sendSmsButton.setText("请等待" + seconds + "秒");
		}
	}

	Dialog dialog;
	Button dialogConfirmButton;
	Button dialogCancelButton;
	TextView dialogTitle;

	/**
	 * Builds a new dialog on each call and replaces the dialog fields. The title puts mobilePhone
	 * between two prompt strings. Confirm opens the login screen chosen by fromActivity with
	 * loginID set and finishes the stack; cancel only closes the dialog.
	 */
	public void showRegisterDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater
				.inflate(R.layout.dialog_register, (ViewGroup) findViewById(R.id.dialog_smsdialog));
		dialogTitle = (TextView) layout.findViewById(R.id.txt_title_smsdialog);
		dialogConfirmButton = (Button) layout
				.findViewById(R.id.btn_login_smsdialog);

		dialogCancelButton = (Button) layout
				.findViewById(R.id.btn_cancel_smsdialog);

		dialog = new Dialog(this, R.style.Register_Dialog);
		// Touching outside does not close it, so the user has to pick one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialogTitle.setText(getResources().getString(R.string.txt_prompt_register) + mobilePhone + getResources().getString(R.string.txt_promptlast_register));
		dialog.show();
		
		dialogConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = null;
				if(fromActivity != null){
					intent =new Intent(PhoneValidationActivity.this,
							LoginActivity.class);
				}else{
					intent =new Intent(PhoneValidationActivity.this,
							LoginActivity3.class);
				}
			
				intent.putExtra("loginID", mobilePhone);
				startActivity(intent);
				ActivityStack.getInstance().setCurrent(null);
				ActivityStack.getInstance().finishAll();
			}
		});

		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving the activity's
		// window.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// When the app has left the foreground, the current time is stored in
		// AppUtils.lastSyncTime.
		if(!isAppInForeground()){
			AppUtils.lastSyncTime = currentTime();
		}
		super.onStop();
	}


}
