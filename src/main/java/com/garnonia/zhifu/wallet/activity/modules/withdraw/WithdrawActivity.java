/*
 * Lets the user withdraw funds to the bank card passed in the launching intent. initView reads the
 * card, and initData relies on it: it shows the card's tail number, type label and logo, looks up
 * the bank's service phone in an asset properties file, shows the quota text and binds the
 * available balance to a label. The confirm button checks the amount and then makes two requests
 * in order. Connection 120 fetches a timestamp and public keys, then withdrawCallback uses them to
 * encrypt the pay password and sends connection 114. Results reach messageHandler, which shows the
 * reusable success or failure dialog.
 */
package com.garnonia.zhifu.wallet.activity.modules.withdraw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPayPassword;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 提现金额页面
 */
public class WithdrawActivity extends GeneralStructuralActivity {
	//银行卡编号后四位
	private String tailNumber = "";
	//银行卡标识	
	private String cardTypeLabel = "";
	//标示银行客服电话
	private final String serviceTelSuffixKey = "_SERVICETEL";
	//客服的属性Propertites文件key=>value
	private Properties servicetelProperties = new Properties();
	//提示银行客服电话的前缀，银行的名字，前缀
	private String telPrefix = "", telSuffix = "";
	/**
	 * Read from the service properties using the upper-cased bank mark, and reset to an empty
	 * string when no entry is found.
	 */
	private String bankName = "";
	//标题栏
	private HeadTitleBar titleBar;
	//银行卡信息
	private BankCardInfo bankCard;
	//提现金额布局--未使用
	private LinearLayout bankSelectLayout;
	//提现金额
	private EditText amountEdit; 
	//支付密码
	private PAKeyBoardEditText passwordEdit;
	//确认按钮
	private Button confirmButton;
	//提交的参数
	private HashMap<String,String> requestParams;
	//提现卡的后四位显示标签
	private TextView cardNumberText;
	private TextView findPasswordText,moneySizeText;
	/**
	 * Both dialogs are built once in initData; messageHandler only swaps their message text before
	 * showing them.
	 */
	private AlertDialog successDialog,failureDialog;
	private TextView serviceTelText,balanceText;
	//安全提醒dialog
	private AlertDialog safeReminderDialog;
	//提现卡的logo图标显示
	private ImageView bankLogo;
	//客服电话
	private String bankServiceTel;
    /*
     * 获取传入的银行卡信息
     */
	@Override
	public void initView() {
		//获取银行卡信息
		bankCard=(BankCardInfo) getIntent().getSerializableExtra("BankCardInfo");
	}
	/* 
	 * 初始化控件和数据
	 */
	@Override
	public void initData() {		
		//设置布局文件
		setContentView(R.layout.activity_getmoneyhavecard);
		//顶部标题栏
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		//更换标题语
		titleBar.setTitle(getString(R.string.TextView_activity_getmoneynocard_title_str));
		//设置银行的LinearLayout对象布局
		bankSelectLayout =(LinearLayout ) findViewById(R.id.ImageButton_activity_getmoneyhavecard_selecebank);
		//输入的金额
		amountEdit = (EditText) findViewById(R.id.EditText_activity_getmoneyhavecard_getmoneytitle);
		//忘记密码
		findPasswordText = (TextView) findViewById(R.id.txt_withdraw_findpsw);
		//支付密码
		passwordEdit = (PAKeyBoardEditText) findViewById(R.id.EditText_activity_getmoneyhavecard_paypassword);
		//设置输入方式
		passwordEdit.setInputMethod(2);
		//设置是否为密码
		passwordEdit.setPassword(true);
		 //确认button
		confirmButton = (Button) findViewById(R.id.Button_activity_getmoneyhavecard_ok);
		//提现卡的4位显示标签
		cardNumberText = (TextView) findViewById(R.id.TextView_activity_getmoneyhavecard_bankcardnumber);
		//余额
		balanceText = (TextView) findViewById(R.id.TextView_withdraw_balance);
		//提现卡的logo
		bankLogo = (ImageView) findViewById(R.id.ImageButton_activity_getmoneyhavecard_backlogo);
		// Must be looked up before showQuotaExplain, which writes into it.
		moneySizeText = (TextView) findViewById(R.id.textview_withdraw_moneysize);
		//显示提现额度限制
		showQuotaExplain();		
		//银行客服电话
		serviceTelText = (TextView) findViewById(R.id.textview_withdraw_bank_servicetel);
		// The prefix and suffix are put around the bank name in the service phone line.
		telPrefix = getResources().getString(R.string.bankcard_recharge_servicetel_a);
		telSuffix = getResources().getString(R.string.bankcard_recharge_servicetel_b);
		// If the asset is missing or unreadable, the exception is only printed. The properties
		// stay empty, so the lookups below return null and the "no service phone" text is shown.
		try {
			//从config_servicetel.properties文件中读取所有客服的配置
			InputStream servicetelStream = getAssets().open("config_servicetel.properties");
			try {
				servicetelProperties.load(servicetelStream);
			} finally {
				// Closed in finally so the stream is released even when load throws.
				servicetelStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
		//弹出框
		successDialog = new AlertDialog.Builder(this).setMessage("")
				.setPositiveButton(getResources().getString(R.string.alert_confirm), 
				new DialogInterface.OnClickListener() {
					// The listener reads the successDialog field, which create() has already
					// assigned by the time any click can arrive.
					public void onClick(DialogInterface dialog, int which) {
						//如果正在显示就消除
						if (successDialog.isShowing()){
							successDialog.dismiss();
						}
						// After a successful withdrawal the user leaves this page for home instead
						// of staying on the form.
						navigateToHome(WithdrawActivity.this);
					}
				}).create();
		successDialog.setCanceledOnTouchOutside(false);
		// The failure dialog only closes itself, so the user stays on the form and can correct the
		// input and retry.
		failureDialog = new AlertDialog.Builder(this).setMessage("")
				.setPositiveButton(getResources().getString(R.string.alert_confirm), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (failureDialog.isShowing()){
							failureDialog.dismiss();
						}
					}
				}).create();
		//设置点击屏幕Dialog不消失
		failureDialog.setCanceledOnTouchOutside(false);
		String alertTitle = getResources().getString(R.string.alert_title);
		//提示框的标题
		failureDialog.setTitle(alertTitle);
		successDialog.setTitle(alertTitle);
		safeReminderDialog = new AlertDialog.Builder(this).setMessage(
				getString(R.string.alert_safe_reminder_message))
				.setPositiveButton(getString(R.string.alert_safe_reminder_okbtn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (safeReminderDialog.isShowing())
							safeReminderDialog.dismiss();
					}
				}).create();
		// Not cancelable, so the back key cannot close it; only its button can.
		safeReminderDialog.setCancelable(false);		
		//添加绑定事务
		addBinding(new PropertyBinding(
				AppState.getInstance().getLoggedInUser(), 
				"getAvailableBalanceFloored",//获取余额
				balanceText,//显示的控件
				"setText", CharSequence.class, new DecimalFormat("0.00")));
		String banknum= bankCard.getBankCardNum();
		String cardNumberStr = getResources().getString(R.string.bankcard_tail_number);
		// The card number must have at least four characters, or substring throws. For example,
		// "6222********1234" gives "1234", even when the number is masked.
		tailNumber = banknum.substring(banknum.length() - 4);
		cardNumberStr+=tailNumber;
		//如果是储蓄卡
		if ("D".equalsIgnoreCase(bankCard.getBankCardType())) {
			//显示的类型标签为“储蓄卡”
			cardTypeLabel = getString(R.string.d_cardtype_recharge);
			// The type is matched case-insensitively: "D" or "C" appends a label, and any other
			// type leaves only the tail number.
			cardNumberStr += " " + cardTypeLabel;
		}
		//如果是信用卡
		if ("C".equalsIgnoreCase(bankCard.getBankCardType())) {
			cardTypeLabel = getString(R.string.c_cardtype_recharge);
			cardNumberStr += " " + cardTypeLabel;
		}
		//显示卡的尾号
		cardNumberText.setText(cardNumberStr);
		//判断提现卡的信息标签，获取logo
		bankLogo.setImageResource(AppUtils.getBankLogoId(bankCard.getBankMark()));	
		if (servicetelProperties != null){
			//获取银行卡标签
			String bankMark = bankCard.getBankMark();
			//根据bankMark的大写获取银行的名称
			bankName = (String) servicetelProperties.get(bankMark.toUpperCase());
			//服务电话
			bankServiceTel = servicetelProperties.getProperty(bankMark.toUpperCase()
					+ serviceTelSuffixKey);
			// The name and the phone must both be present. For example, bank mark "xyz" looks up
			// keys "XYZ" and "XYZ_SERVICETEL".
			if (bankName != null && bankServiceTel != null){	
				serviceTelText.setText(telPrefix + bankName + telSuffix + " " + bankServiceTel);
			} else {
				//服务电话为空
				serviceTelText.setText(telPrefix + getString(R.string.TextView_no_bank_servicetel));
			}
			// Cleared to an empty string after display so that later string use never sees null.
			if (null == bankName) {
				bankName = "";
			}
		}		
	}

	/**
	 * Left empty. onRestart calls it, so it does no work on restart.
	 */
	@Override
	public void refreshState() {
	}

	/*
	 * 初始化监听事件
	 */
	@Override
	public void initListeners() {
		//为文本格式。。。EditText的变化作监听
		amountEdit.addTextChangedListener(new AmountFormatWatcher());
		// 标题栏的返回按钮的点击事件
		titleBar.setBackClickListener(new View.OnClickListener() {
			// Goes through the overridden finish, which also clears the new-card flag.
			public void onClick(View v) {
				finish();
			}
		});		 
		//提现的点击确认按钮
		confirmButton.setOnClickListener(new View.OnClickListener() {
			// validateAmount shows its own error dialogs. The first request is sent only when the
			// amount passes and a card is present. The progress dialog stays up across both
			// requests until a result or error closes it.
			public void onClick(View v) {
				//验证金额
				if (validateAmount()){
					//如果提现银行卡不为null，进行下一步操作。
					if(hasBankCard()){
						//显示进度条
						showProgressDialog(WithdrawActivity.this);
						//参数
						requestParams = new HashMap<String,String>();
						//设置设备号和会话的ID为设备号
						requestParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
						// This first request only asks for the keys; the withdrawal itself is sent
						// later from the 120 branch of withdrawCallback.
						requestParams.put("operationType", "op_query_public_key");
						// The session id uses the same device id as clientId.
						requestParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
						AppConfig.getInstance().sendRequest(WithdrawActivity.this, withdrawCallback,
								120, requestParams);
					}					
				}
			}
		});	
		// 的点击事件，找回密码
		findPasswordText.setOnClickListener(new View.OnClickListener() {
					// Opens the pay password recovery page; this page stays on the back stack.
					public void onClick(View v) {		
						Intent intent = new Intent(WithdrawActivity.this,FindPayPassword.class);
						startActivity(intent);
					}
				});
		//EditText内容更改的时候。。。；
		ButtonStateWatcher okBtnWatcher = new ButtonStateWatcher();
		// The same watcher is attached to both fields, so editing either one rechecks whether the
		// button is enabled.
		amountEdit.addTextChangedListener(okBtnWatcher);
		passwordEdit.addTextChangedListener(okBtnWatcher);
	}
	//显示提现额度的限制
	private void showQuotaExplain(){
		//获得提现的单笔限额;true代表其标签选择
        int quota_per_time = AppUtils.getQuota(2, true);
		//获得提现的单日限额;false代表其标签选择
        int quota_per_day = AppUtils.getQuota(2, false);
        //提现额度字符提示
        String explain = getResources().getString(R.string.txt_withdraw_explain);   
        //判断是否达到默认的最大的提现额度
        if(quota_per_time==Integer.MAX_VALUE){
        	//最大额度字符提示
        	explain = getResources().getString(R.string.txt_withdraw_explain_max); 
        	//显示最大的提现额度提示
        	moneySizeText.setText(explain);       	
        }else{
			//显示提现额度提示
			moneySizeText.setText(String.format(explain, quota_per_time, quota_per_day));
        }      
	}
	//EditText内容更改的时候。。。；
	class ButtonStateWatcher implements TextWatcher{
		//之前
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		//改变
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		//改变之后，进行刷新
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit so the button state always reflects the current amount and
			// password.
			refreshSubmitState();
		}		
	}
	//刷新提现按钮的状态
	private void refreshSubmitState(){
		//如果该银行卡对象不为null；并且输入金额大于0、支付密码长度有效
		if(hasBankCard()&&isAmountValid()&&isPasswordLengthValid()){
			//设置提现按钮的样式
			confirmButton.setBackgroundResource(R.drawable.normal_btn);
			//设置字体颜色为白色
			confirmButton.setTextColor(Color.WHITE);
			//设置button可点击
			confirmButton.setEnabled(true);
		} else {
			// The disabled look; setEnabled(false) also blocks clicks until every check passes.
			confirmButton.setBackgroundResource(R.drawable.normal_btn2);
			confirmButton.setTextColor(getResources().getColor(R.color.btn_word_disable));
			confirmButton.setEnabled(false);
		}
		
	}
	//判断该银行卡对象是否不为null
	public boolean hasBankCard(){
		// bankCard comes from the intent extra, so this is false when no card was passed.
		return bankCard!=null;
	}
	
	@Override
	public void onMessage(int msgType) {
		// Only type 802 is handled, and it opens the card selection page. Every other type is
		// ignored.
		switch (msgType) {
		case 802:
			Intent intent = new Intent(MyApp.getInstance(),WithdrawBankActivity.class);
			startActivity(intent);
			break;
		}
	}
	/**
	 * 响应申请完成，回调方法
	 */
	private ExtendedResultCallback withdrawCallback = new ExtendedResultCallback() {

		// connId identifies which request returned: 120 for the key query and 114 for the
		// withdrawal.
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			switch (connId) {
			// Result of the withdrawal itself. The progress dialog is closed first, whatever the
			// outcome.
			case 114:
				Message message = new Message();
				dismissProgressDialog();
		        // Only 1000 is treated as success. The balance query is started again, and the
		        // success text has the bank service phone appended when one was found.
		        if(1000==resultCode){
				        	//查询账户余额
				        	AccountRequest.queryBalance(null);
							message.what = 0;
							message.obj = new StringBuilder(getResources().
									getString(R.string.alert_withdraw_successfully)).
									append(TextUtils.isEmpty(bankServiceTel) ? "" : bankServiceTel).toString();
							messageHandler.sendMessage(message);

				}else if(1032==resultCode){
							// The failure prefix is joined with the fixed text for this code.
							String alert = new StringBuilder(getResources().getString(R.string.alert_withdraw_failed))
									.append(getResources().getString(R.string.str_reponse_error_1032_msg)).toString();
							message.what = -1;
							message.obj = alert;
							messageHandler.sendMessage(message);
				}else if(1033==resultCode){
					        //获得提现的单笔限额;true代表其标签选择
					        int quota_per_time = AppUtils.getQuota(2, true);
							//获得提现的单日限额;false代表其标签选择
					        int quota_per_day = AppUtils.getQuota(2, false);
							// Filled with the current per-transaction and per-day quotas, in the
							// same order as in the quota explanation. For example, 5000 and 20000
							// fill its two placeholders.
							String alertmsg = getString(R.string.str_reponse_error_1033_msg);
							alertmsg= String.format(alertmsg, quota_per_time,quota_per_day);			
							String alert = new StringBuilder(getResources().
									getString(R.string.alert_withdraw_failed)).append(alertmsg).toString();
							message.what = -1;
							message.obj = alert;
							messageHandler.sendMessage(message);
				}else {
					// Any other code expects a JSON body with a string resultMsg. If parsing
					// fails, only the stack trace is printed and no dialog appears.
					try {
						JSONObject jsonbuff = new JSONObject(result.toString());
						String resultMsg = (String) jsonbuff.get("resultMsg");
						
						String alert = new StringBuilder(getResources().
								getString(R.string.alert_withdraw_failed)).append(resultMsg).toString();		
						message.what = -1;
						message.obj = alert;
						messageHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			// Response to the key query; it must arrive before the withdrawal request can be
			// built.
			case 120:
				if(1000==resultCode){
					try {
						JSONObject jsonbuff = new JSONObject(result.toString());
						// A missing field throws JSONException, which is caught below; the
						// progress dialog is then closed and no request is sent.
						String timestamp = (String) jsonbuff.get("timestamp");
						String securityPublicKey = (String) jsonbuff.get("securityPublicKey");
						String controllerPublicKey = (String) jsonbuff.get("controllerPublicKey");
						//所有参数
						HashMap<String,String> requestParams = new HashMap<String, String>();
						//绑卡ID
						requestParams.put("bankCardId",bankCard.getBankCardId());
						//设备号
						requestParams.put("clientId",AppUtils.getDeviceId(MyApp.getInstance()));
						//操作的类型
						requestParams.put("operationType", AppConfig.getOperationName(114));
						//提现的金额
						requestParams.put("withdrawAmount",amountEdit.getText().toString());
						//支付密码
						requestParams.put("payPassword",passwordEdit.encrypt(timestamp, securityPublicKey, controllerPublicKey));
						//订单号
						requestParams.put("clientPaymentId",AppUtils.generateNonce());
						//如果银行卡号里不含*
						if(!bankCard.getBankCardNum().contains("*")){
							//保存银行卡号
							requestParams.put("bankCardNo",bankCard.getBankCardNum());
						}
						// The password above is encrypted with this reply's timestamp and keys, so
						// this request must follow a successful 120 result. The card number is
						// added only when it has no "*", meaning it is not masked.
						AppConfig.getInstance().sendRequest(WithdrawActivity.this, withdrawCallback, 114, requestParams);
					} catch (JSONException e) {
						e.printStackTrace();
						// On a parse failure the progress dialog is closed, but no message is
						// shown.
						dismissProgressDialog();									
					}
				}else{
						// A key query that does not succeed ends the flow with the failure dialog
						// showing the server's resultMsg.
						dismissProgressDialog();
						Message al = new Message();
						try {
							JSONObject jsonbuff = new JSONObject(result.toString());
							String resultMsg = (String) jsonbuff.get("resultMsg");	
							
							String alert = new StringBuilder(getResources().
									getString(R.string.alert_withdraw_failed)).append(resultMsg).toString();
							al.what = -1;
							al.obj = alert;
							messageHandler.sendMessage(al);
						} catch (JSONException e) {
							e.printStackTrace();
						}
								
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onComplete() {
			// Closes the progress dialog once a request completes.
			dismissProgressDialog();
		}

		@Override
		public void onMessage(int errorType, int msg, String errorMessage) {
			// Error path for either request: the progress dialog is closed and the failure prefix
			// is followed by the error text.
			dismissProgressDialog();
			Message message = new Message();
			message.what = -1;
			message.obj = new StringBuilder(getResources().
					getString(R.string.alert_withdraw_failed)).append(errorMessage).toString();
			messageHandler.sendMessage(message);
		}
	};
	
	@Override
	public void onKeyboardHidden() {
		// Closing the secure keyboard closes this page as well.
		finish();
	}
	/*
	 * 退出该页面
	 */
	@Override
	public void finish() {
		//设置是绑定新卡为false
		AppState.getInstance().setIsNewCard(false);
		// Clears the new-card flag on every exit path, whether from the back button, the keyboard
		// or elsewhere.
		super.finish();
	}
	
	private	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Skipped while the activity is finishing, so no dialog is shown on a page that is
			// closing.
			if (!isFinishing()) {
				String alertMessage;
				// what 0 means success and -1 means failure; any other value shows nothing.
				if (msg.what == 0){
					//obj为提交后反馈信息的集合
					alertMessage = msg.obj.toString();
					//显示成功的dialog
					successDialog.setMessage(alertMessage);
					// The message is always updated, but show is called only when the dialog is
					// not already visible.
					if (!successDialog.isShowing()){
						successDialog.show();
					}
				}	
				//显示失败的dialog
				if (msg.what==-1){
					//obj为提交后反馈信息的集合
					alertMessage = msg.obj.toString();				
					failureDialog.setMessage(alertMessage);
					if(!failureDialog.isShowing()){
						failureDialog.show();
					}			
				}
			}
		}
		
	};
	/**
	 * Used only for the button state. The amount must parse and be above zero: "0.5" is valid,
	 * while "0", "abc" and "" are invalid because parsing throws.
	 */
	private boolean isAmountValid(){
		//定义默认是有效的
		boolean valid = true;
		try {
			valid = Double.valueOf(amountEdit.getText().toString())<= 0 ? false: true;
		} catch (Exception e) {
			valid = false;
			WalletLogger.logInfo("error:" + e.getMessage());
		}
		return valid;
	}
	private boolean isPasswordLengthValid(){
		// The bounds 6 to 16 are inclusive.
		return passwordEdit.getPassLength() >= 6 && passwordEdit.getPassLength() <=16 ? true:false;					
	}
	/**
	 * Run on confirm; each failure shows a dialog. Text that cannot be parsed shows the
	 * incorrect-amount message.
	 */
	private boolean validateAmount(){
		boolean valid = false;
		double money = -1;
		try {		
			money = Double.valueOf(amountEdit.getText().toString());			
			valid = true;
			//获得提现的单笔限额--代表其标签选择
	        int quota_per_time = AppUtils.getQuota(2, true);
			//获得提现的单日限额--代表其标签选择
	        int quota_per_day = AppUtils.getQuota(2, false);			
			// These three checks run only when the per-transaction quota is positive and not
			// Integer.MAX_VALUE. They are tried in order: the minimum of 0.01, then the quota,
			// then the available balance. For example, with a quota of 5000, 6000 triggers the
			// quota message and 0.001 triggers the zero message.
			if(quota_per_time!=Integer.MAX_VALUE&&quota_per_time>0){
				if (money < 0.01){
					showMessageDialog(getResources().getString(R.string.str_amount_error_zero));
					valid = false;
				} else if (money > (double)quota_per_time) { //判断上限
					String alertmsg = getResources().getString(R.string.str_reponse_error_1033_msg);
					Log.i("i", String.format(alertmsg, quota_per_time,quota_per_day));
					showMessageDialog(String.format(alertmsg, quota_per_time,quota_per_day));
					valid = false;
				} else if (money > AppState.getInstance().getLoggedInUser().getAvailableBalance()){//判断是否超过可用账户的余额
					valid = false;
					showMessageDialog(getResources().getString(R.string.str_amount_error_notenough));
				}
			}	
		} catch (Exception e) {
			showMessageDialog(getResources()
					.getString(R.string.str_amount_error_incorrect));
			valid = false;
			WalletLogger.logInfo("error:" + e.getMessage());
		}
		return valid;		
	}
	@Override
	protected void onResume() {
		// The button is rechecked on return so it matches the current fields and card.
		super.onResume();
		//刷新提现按钮的状态
		refreshSubmitState();
	}
	@Override
	protected void onRestart() {
		// Calls refreshState, which is empty on this page.
		super.onRestart();
		//刷新
		refreshState();
	}
	@Override
	protected void onDestroy() {
		//如果银行支付密码输入框不为null：把软键盘隐藏；	
		if (passwordEdit!=null){
			passwordEdit.hideKeyBoard();
		}
		// Dismissal errors are logged and do not stop super.onDestroy from running.
		try {
			//让各种弹到的消除
			successDialog.dismiss();
			failureDialog.dismiss();
			dismissProgressDialog();		
		} catch (Exception e) {
			WalletLogger.logWarning("error msg : " + e.getMessage());
		}
		super.onDestroy();
	}	
}
