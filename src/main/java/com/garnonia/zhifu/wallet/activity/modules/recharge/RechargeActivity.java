/*
 * Runs the recharge form, where the user picks a card, enters an amount and a payment password,
 * and submits. Submitting first asks the server for a timestamp and two public keys (request 120),
 * then encrypts the password with them and sends the recharge itself (request 113). Both answers
 * come back to connCallback, which turns them into messages for messageHandler, and that handler
 * shows the success or error dialog. The chosen card comes from an index held in AppState, written
 * by the card picker and read in refreshState. The OK button is enabled only while a card, a
 * positive amount and a 6 to 16 character password are present.
 */
package com.garnonia.zhifu.wallet.activity.modules.recharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPayPassword;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 充值页面
 * @file RechargeActivity.java
 */
public class RechargeActivity extends GeneralStructuralActivity {

	/** 充值面版顶栏 @parameter */
	private HeadTitleBar titleBar;

	/** 确认框 @parameter */
	private AlertDialog successDialog;
	/** 错误框 @parameter */
	private AlertDialog errorDialog;
	
	/** 配额提示界面 */
	private TextView quotaHintText;

	/** 下一步 */
	private Button okButton;
	/** 银行布局 */
	private LinearLayout selectBankLayout;
	/** 忘记密码 */
	private TextView findPasswordText;
	
		
	/** 银行卡号 @parameter */
	private TextView bankCardNumberText;
	
	/** 充值金额 @parameter */
	private EditText amountEdit;
	/** 密码 @parameter */
	private PAKeyBoardEditText passwordEdit;
	
	/** 银行名称 @parameter */
	private TextView bankNameText;
	/** 银行卡信息 @parameter */
	private RelativeLayout newCardsLayout;	
	/** 收款银行cardInfo @parameter */
	private BankCardInfo bankCard;
	/** 银行 LOGO @parameter */
	private ImageView bankLogoView;
	/** 参数 @parameter */
	private HashMap<String, String> queryParams;
	/** 服务电话 */
	private TextView serviceTelText;
	
	/**
	 * 服务电话配置，assets目录下config_servicetel.properties文件
	 * 
	 ****************************************************************/
	// 服务电话 键 的后缀
	private final String serviceTelKeySuffix = "_SERVICETEL";
	
	/**
	 * Filled from the assets file in initData. If loading fails it stays empty, so every bank
	 * falls back to the no-service-phone text.
	 */
	private Properties bankServiceTelProps = new Properties();
	
	private String serviceTelPrefix = "";
	private String serviceTelSuffix = "";
	  
	@Override
	public void initView() {

	}
	
	@Override
	public void initData() {
		
		// The layout is set here rather than in initView, so every view lookup below must stay
		// after this call.
		setContentView(R.layout.activity_recharge2);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		
		titleBar.setTitle(getString(R.string.TextView_activity_recharge_title_str));
		
		selectBankLayout = (LinearLayout) findViewById(R.id.ImageButton_activity_recharge2_selectbank);
		okButton = (Button) findViewById(R.id.Button_activity_recharge2_ok);
		findPasswordText = (TextView) findViewById(R.id.txt_recharge_findpsw);
		bankCardNumberText = (TextView) findViewById(R.id.TextView_activity_recharge2_bankcardnumber);
		amountEdit = (EditText) findViewById(R.id.EditText_activity_recharge2_rechargemoney);
		passwordEdit = (PAKeyBoardEditText) findViewById(R.id.EditText_activity_recharge2_password);
		passwordEdit.setInputMethod(2);
		passwordEdit.setPassword(true);
		bankNameText = (TextView) findViewById(R.id.TextView_recharge2_bankname);
		newCardsLayout = (RelativeLayout) findViewById(R.id.Layout_recharge_newCardsShow);
		bankLogoView = (ImageView)findViewById(R.id.ImageView_activity_recharge2_banklogo);
		
		//增加新卡样式
		if(AppState.getInstance().getIsNewCard()){
			//隐藏银行布局
			selectBankLayout.setVisibility(View.GONE);
		}else {
			//隐藏NEW Cards,显示银行卡
			newCardsLayout.setVisibility(View.GONE);
		}
		
		// 客服电话
		serviceTelText = (TextView)findViewById(R.id.textview_recharge_bank_servicetel);
		
		//配额提示
		quotaHintText = (TextView)findViewById(R.id.textview_recharge_hint_quota);
		// Needs quotaHintText, found just above; both quota values are read once, at setup.
		showQuotaHint();
		
		serviceTelPrefix = getResources().getString(R.string.bankcard_recharge_servicetel_a);
		serviceTelSuffix = getResources().getString(R.string.bankcard_recharge_servicetel_b);

		InputStream serviceTelIn = null;
		try {
			// 加载 资源文件 config_servicetel.properties
			serviceTelIn = getAssets().open("config_servicetel.properties");
			// An IOException here is only printed, and the stream is closed in finally whether or
			// not loading succeeded.
			bankServiceTelProps.load(serviceTelIn);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (serviceTelIn != null) {
				try {
					serviceTelIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Pressing confirm also leaves the screen for home, so acknowledging a successful recharge
		// ends the flow.
		successDialog = new AlertDialog.Builder(this).setMessage(
				getResources().getString(R.string.alert_recharge_successfully)).setPositiveButton(
				getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(successDialog.isShowing()){
							successDialog.dismiss();
						}
						RechargeActivity.this.navigateToHome(RechargeActivity.this);
					}
				}).create();
		successDialog.setCanceledOnTouchOutside(false);
		// Created with an empty message; messageHandler sets the real text before each show.
		errorDialog = new AlertDialog.Builder(this).setMessage(
				"").setPositiveButton(
				getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(errorDialog.isShowing()){
							errorDialog.dismiss();
						}
					}
				}).create();
		
		// Touching outside does not close either dialog, so the user answers it with the confirm
		// button.
		errorDialog.setCanceledOnTouchOutside(false);
		String dialogTitle = getResources().getString(R.string.alert_title);
		
		errorDialog.setTitle(dialogTitle);
		successDialog.setTitle(dialogTitle);
	}
	
	@Override
	public void refreshState() {
		AppState appState = AppState.getInstance();

		// -2 takes AppState's default card and -1 means nothing is chosen. Any other value is an
		// index into the recharge card list, the same list the picker adapter shows with filter 1,
		// so the index lines up with the row the user tapped.
		switch (appState.getBankCardSelect()) {
		// 默认银行卡
		case -2:
			bankCard = appState.getDefaultBankCard();
			break;
		// 未选择银行卡
		case -1:
			// Clears the text and returns early, so bankCard keeps whatever it last held and the
			// logo and service phone are left untouched.
			bankNameText.setText("");
			bankCardNumberText.setText("");
			return;
		default:
			bankCard = appState.getLoggedInUser().getRechargeCardInfos().get(appState.getBankCardSelect());
		}
		
		String tailNumberStr = getResources().getString(R.string.bankcard_tail_number);
		
		String banknum = bankCard.getBankCardNum();
		// Types D and C get the last four digits plus a type word; a type D card ending 7890 shows
		// the tail label, 7890, a space and the d_cardtype_recharge text. Any other type shows the
		// number exactly as stored.
		if ("D".equalsIgnoreCase(bankCard.getBankCardType())){
			banknum = tailNumberStr + banknum.substring(banknum.length() - 4) + " " + getString(R.string.d_cardtype_recharge);
		}
		if ("C".equalsIgnoreCase(bankCard.getBankCardType())){
			banknum = tailNumberStr + banknum.substring(banknum.length() - 4) + " " + getString(R.string.c_cardtype_recharge);
		}
		bankNameText.setText(bankCard.getBankName());
		bankCardNumberText.setText(banknum);
		bankLogoView.setImageResource(AppUtils.getBankLogoId(bankCard.getBankMark()));
		
		
		if(bankServiceTelProps != null){			
			String bankMark = bankCard.getBankMark();				// 根据银行标记读取服务电话: 
			// Two lookups use the upper-cased bank mark: the bare key gives the bank's name, and
			// the key plus _SERVICETEL gives its phone. A mark abc reads ABC and ABC_SERVICETEL;
			// if either is missing, the fallback text is shown.
			String bankName = (String) bankServiceTelProps.get(bankMark.toUpperCase());
			String bankServiceTel = bankServiceTelProps.getProperty(bankMark.toUpperCase() + serviceTelKeySuffix);
			if(bankName != null && bankServiceTel != null){			
				serviceTelText.setText(serviceTelPrefix + bankName + serviceTelSuffix + " " + bankServiceTel);
			}else{			
				serviceTelText.setText(serviceTelPrefix + getString(R.string.TextView_no_bank_servicetel));
			}
		}
	}

	@Override
	public void initListeners() {
		ButtonStateWatcher okBtnWatcher = new ButtonStateWatcher();
		// 返回账户主页
		titleBar.setBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RechargeActivity.this.navigateToHome(RechargeActivity.this);
			}
		});
		// 选择银行
		selectBankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 isBankCardSelected();
				 // Opens the card picker. Returning from it restarts this screen, and refreshState
				 // then shows the new choice.
				 onMessage(502);
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Checks run in order and stop at the first failure. validateAmount shows its own
				 // message, so no progress dialog appears for a rejected amount.
				 if(!isBankCardSelected()){
					 return;
				 }
				 if(!validateAmount()){
					 return;
				 }
				 // The progress dialog stays up across both requests; the callback closes it on
				 // each failure path and when the second answer arrives.
				 showProgressDialog((Context) RechargeActivity.this);
				 queryParams = new HashMap<String, String>();
				// 设备唯一标识
				queryParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
				// 操作类型
				queryParams.put("operationType", "op_query_public_key");
				// 服务端所需要的id
				queryParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
				// Only the key query goes out here. The recharge request is built in the callback
				// once the keys arrive, because the password must be encrypted with them.
				AppConfig.getInstance().sendRequest(RechargeActivity.this, connCallback, 120, queryParams);
			}
		});
		// 找回密码
		findPasswordText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RechargeActivity.this,FindPayPassword.class);
				startActivity(intent);
			}
		});
		amountEdit.addTextChangedListener(new AmountFormatWatcher());
		// Both fields feed the same button watcher, so editing either one re-runs updateOkButton.
		amountEdit.addTextChangedListener(okBtnWatcher);
		passwordEdit.addTextChangedListener(okBtnWatcher);
	}
	
	/***
	 * 
	 * 显示充值配额提示
	 * 
	 */
	private void showQuotaHint() {
		
		// Both values go into the recharge2_txt format in that order; when the first is
		// Integer.MAX_VALUE, the separate recharge2_txt_max text is shown instead.
		int oneTimeQuota = AppUtils.getQuota(1, true);
		int oneDayQuota = AppUtils.getQuota(1, false);
		String msg = getResources().getString(R.string.recharge2_txt);
		if(oneTimeQuota == Integer.MAX_VALUE){
			quotaHintText.setText(getResources().getString(R.string.recharge2_txt_max));
		}else{
			quotaHintText.setText(String.format(msg, oneTimeQuota, oneDayQuota));
		}
	}
	
	/** 更新操作按钮状态 */
	private void updateOkButton() {
		// Enabled only when all three checks pass, and the colours switch with it so the disabled
		// look matches. Runs on resume and after every edit of the amount or password.
		if (this.isBankCardSelected() && isAmountValid() && isPasswordLengthValid()) {
			okButton.setEnabled(true);
			okButton.setBackgroundResource(R.drawable.normal_btn);
			okButton.setTextColor(Color.WHITE);
		}else{
			okButton.setEnabled(false);
			okButton.setBackgroundResource(R.drawable.normal_btn2);
			okButton.setTextColor(this.getResources().getColor(R.color.btn_word_disable));
		}
	}

	@Override
	public void onMessage(int to) {
		Intent intent;
		switch (to) {
			// Only 502 is handled, and it opens the card picker; other values do nothing.
			case 502:
				intent = new Intent(MyApp.getInstance(),RechargeBankActivity.class);
				startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if (passwordEdit != null) {
			passwordEdit.hideKeyBoard();
		}
		// All three dismissals sit in one try, so any failure is logged and super.onDestroy still
		// runs. A failure in an early call skips the later dismissals.
		try {
			successDialog.dismiss();
			errorDialog.dismiss();
			dismissProgressDialog();
		} catch (Exception e) {
			WalletLogger.logDebug("error msg : " + e.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * 
	 * 判断是否选择了银行卡
	 * 
	 */
	public boolean isBankCardSelected() {
		return bankCard != null;
	}
	
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // onRestart runs refreshState before this, so the button check sees a card newly chosen
		 // in the picker.
		 updateOkButton();
	 }
	 
	 @Override
	 protected void onRestart() {
		 super.onRestart();
		 refreshState();
	 }
	 
	 /**
	  * Clearing the new-card flag, which chose between the card-selection and new-card layouts in
	  * initData, makes the next recharge screen start in card-selection mode.
	  */
	 @Override
	 public void finish() {
		 //重置
		 AppState.getInstance().setIsNewCard(false);
		 super.finish();
	 }
	 
	 @Override
	 public void onKeyboardHidden() {
		 // Hiding the keyboard sends the user to the home screen, just as the back button does.
		 navigateToHome(RechargeActivity.this);
	 }
	 
	 private boolean isAmountValid() {
		boolean isValid = true;
		try {
			// Empty or non-numeric text throws and counts as invalid; for example, 0 fails and
			// 0.01 passes.
			if (Double.valueOf(amountEdit.getText().toString()) <= 0) {
				isValid = false;
			}
		} catch (Exception e) {
			WalletLogger.logInfo("error:" + e.getMessage());
			isValid = false;
		}
		return isValid;
	}
	 
	private boolean isPasswordLengthValid() {
		// Both bounds are inclusive: 6 and 16 characters pass, while 5 and 17 do not.
		return passwordEdit.getPassLength() >= 6 && passwordEdit.getPassLength() <= 16;
	}
	 
	 private boolean validateAmount() {
		 boolean isValid = true;
		 try {
			 double amount = Double.valueOf(amountEdit.getText().toString());
			 int oneTimeQuota = AppUtils.getQuota(1, true);
			 int oneDayQuota = AppUtils.getQuota(1, false);
			 // The range check runs only when the first quota is positive and not
			 // Integer.MAX_VALUE; otherwise any parsable amount passes here, and the
			 // positive-amount rule rests on the button state from isAmountValid. Example: a quota
			 // of 5000 rejects 6000 with the formatted limit message and accepts 5000.
			 if(oneTimeQuota != Integer.MAX_VALUE && oneTimeQuota > 0){
				 if (amount <= 0) {
					 showMessageDialog(getResources().getString(R.string.str_amount_error_zero));
					 isValid = false;
				 }else if (amount > oneTimeQuota) {
					 String msg = getResources().getString(R.string.str_reponse_error_1033_msg);
					 Log.i("i", String.format(msg, oneTimeQuota,oneDayQuota));
					 showMessageDialog(String.format(msg, oneTimeQuota,oneDayQuota));
					 isValid = false;
				 }
			 }
		} catch (Exception e) {
			// A parse failure shows the incorrect-amount message and blocks submission.
			showMessageDialog(getResources().getString(R.string.str_amount_error_incorrect));
			WalletLogger.logInfo("error:" + e.getMessage());
			isValid = false;
		}
		return isValid;
	 }
	 
	 /** 充值结果业务逻辑 */
	Handler messageHandler = new Handler(){
		public void handleMessage(Message msg){
			// Messages that arrive after the screen starts finishing are dropped, so no dialog
			// opens on a closing window. what 0 carries success text in obj, and -1 carries error
			// text.
			if(!isFinishing()){
				try {
					if(msg.what == 0){
						String alertMessage = msg.obj.toString();
						successDialog.setMessage(alertMessage);
						if (!successDialog.isShowing()) {
							successDialog.show();
						}
					}
					if(msg.what == -1){
						String alertMessage = msg.obj.toString();
						errorDialog.setMessage(alertMessage);
						if (!errorDialog.isShowing()) {
							errorDialog.show();
						}
					}
				}catch(Exception e){
					WalletLogger.logDebug("error message : " + e.getMessage());
				}
			}
		}
	};
	
	  /***************** 业务相关连接返回回调听 ****************************************/
	private ExtendedResultCallback connCallback = new ExtendedResultCallback() {
		
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			
			String alertMessage = "";	
			Message message;
			switch (connId) {
			// Answer to the recharge request. 1000 refreshes the balance and shows success, while
			// 1032 and 1033 append fixed reasons. Any other code appends resultMsg from the JSON
			// body, or shows the bare failure text if the body does not parse.
			case 113:
				message = new Message();
				dismissProgressDialog();
				if(1000 == resultCode){
					AccountRequest.queryBalance(null);
					alertMessage = getResources().getString(R.string.alert_recharge_successfully);
					message.what = 0;
					message.obj = alertMessage;
					messageHandler.sendMessage(message);
				}else if( 1032 == resultCode){
					alertMessage = getResources().getString(R.string.alert_recharge_failed);
					alertMessage += getResources().getString(R.string.str_reponse_error_1032_msg);
					message.what = -1;
					message.obj = alertMessage;
					messageHandler.sendMessage(message);
				}else if(1033 == resultCode){
					// These quota values are read with 2, while validateAmount and showQuotaHint
					// read with 1.
					int oneTimeQuota = AppUtils.getQuota(2, true);
					int oneDayQuota = AppUtils.getQuota(2, false);
					String msg = getString(R.string.str_reponse_error_1033_msg);
					msg = String.format(msg, oneTimeQuota, oneDayQuota);
					
					alertMessage = getResources().getString(R.string.alert_recharge_failed);
					alertMessage += msg;
					message.what = -1;
					message.obj = alertMessage;
					messageHandler.sendMessage(message);
				}else{
					JSONObject jsonbuffRecharge;
					try {
						jsonbuffRecharge = new JSONObject(result.toString());
						String resultMsg = (String) jsonbuffRecharge.get("resultMsg");
						alertMessage = getResources().getString(R.string.alert_recharge_failed);
						alertMessage += resultMsg;
						message.what = -1;
						message.obj = alertMessage;
						messageHandler.sendMessage(message);
					} catch (JSONException e1) {
						e1.printStackTrace();
						message.what = -1;
						message.obj = getResources().getString(R.string.alert_recharge_failed);
						messageHandler.sendMessage(message);
					}
				}
				break;
			// Answer to the key query. On 1000, the timestamp and the two public keys go into
			// passwordEdit.encrypt, and the recharge is sent as request 113 through this same
			// callback, with a fresh nonce as clientPaymentId on each submission. The progress
			// dialog is left up here because the second request is still pending.
			case 120:
				if(1000 == resultCode){
					try {
						JSONObject jsonbuff;
						jsonbuff = new JSONObject(result.toString());
						String ts = (String) jsonbuff.get("timestamp");
						String k1_n = (String) jsonbuff.get("securityPublicKey");
						String k2_n = (String) jsonbuff.get("controllerPublicKey");
						HashMap<String, String> recharge = new HashMap<String, String>();
						
						// 设备唯一标识
						recharge.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
						// 操作类型
						recharge.put("operationType", AppConfig.getOperationName(113));
						// 银行卡id
						recharge.put("bankCardId", bankCard.getBankCardId());
						//充值金额
						recharge.put("rechargeAmount", amountEdit.getText().toString());
						//支付密码（加密送）
						recharge.put("payPassword", passwordEdit.encrypt(ts,k1_n,k2_n));		
						//外部交易号
						recharge.put("clientPaymentId",AppUtils.generateNonce());
						AppConfig.getInstance().sendRequest(RechargeActivity.this, connCallback, 113, recharge);
					} catch (JSONException e) {
						e.printStackTrace();
						dismissProgressDialog();
						Message keyError = new Message();
						keyError.what = -1;
						keyError.obj = getResources().getString(R.string.alert_recharge_failed);
						messageHandler.sendMessage(keyError);
					}
				}else{
					// Any other code closes the progress dialog and shows resultMsg from the body,
					// falling back to the bare failure text.
					dismissProgressDialog();
					Message al = new Message();
					try {
						JSONObject jsonbuff =new JSONObject(result.toString());
						String resultMsg = (String) jsonbuff.get("resultMsg");
						String alert = getResources().getString(R.string.alert_recharge_failed);
						alert += resultMsg;
						al.what = -1;
						al.obj = alert;
						messageHandler.sendMessage(al);	
					} catch (JSONException e) {
						e.printStackTrace();
						al.what = -1;
						al.obj = getResources().getString(R.string.alert_recharge_failed);
						messageHandler.sendMessage(al);
					}
					
				}
				break;
			}
		}

		@Override
		public void onComplete() {
			dismissProgressDialog();
		}

		@Override
		public void onMessage(int resultCode, int connId, String msg) {
			// Handles a message-only answer: msg is appended to the failure text and shown through
			// messageHandler, like the other errors.
			dismissProgressDialog();
			Message message ;
			message = new Message();
			String alert = "";
			alert = getResources().getString(R.string.alert_recharge_failed) + msg;
			message.what = -1;
			message.obj = alert;
			messageHandler.sendMessage(message);	
		}
	};

	class ButtonStateWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit of the amount or password, keeping the OK button in step with
			// the fields.
			updateOkButton();
		}
	}
}
