/*
 * Confirms and submits a payment for one of four flows chosen by the paymentType intent extra:
 * transfer (0), activity payment (1), mobile top-up (2) and transfer request (3). initView reads
 * the amount and target from the intent, initData inflates the layout and builds the dialogs and
 * resultHandler, refreshState fills the card and amount rows, and initListeners wires the views
 * and one shared connListener. A confirm tap first fetches a public key (connection 120), whose
 * reply calls submitPayment to encrypt the password and either pay at once or first recharge from
 * a bank card (113). A successful recharge sets rechargeSucceeded and fetches a key again, so
 * submitPayment runs a second time and takes the pay branch. Replies are turned into Messages for
 * resultHandler, which re-enables the button and shows dialogs.
 */
package com.garnonia.zhifu.wallet.activity.modules.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.RechargeOrder;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeSummary;
import com.garnonia.zhifu.wallet.activity.contacts.ContactsInfoActivity;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.RechargeBankActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferPayConfirmActivity extends GeneralStructuralActivity{

	private TextView titleText; 
	private InterceptLinearLayout backLayout;
	private Button confirmButton;
	private PAKeyBoardEditText passwordInput;
	private TextView moneyText;
	private TextView payTypeText;
	private TextView phoneText;
	private TextView walletPayText;
	private RelativeLayout cardLayout;
	private ImageView cardMoreImage;
	private RecyclingImageView bankIconView;
	private TextView cardAccountText;
	private CheckBox walletCheckBox;
	private AlertDialog tipDialog;
	private AlertDialog joinDialog;
	private AlertDialog addFriendDialog;
	/**
	 * 记录充值是否成功，供后续支付流程使用
	 */
	private boolean rechargeSucceeded = false;
	/**
	 * Amount to pay, taken from the intent for transfers, from the activity for activity payment
	 * and from the order's sale amount for top-ups; isPayEnabled and submitPayment compare it
	 * against the available balance.
	 */
	private double payAmount;
	/**
	 * One callback for every request sent from this screen; onResult tells the replies apart by
	 * connId.
	 */
	private ExtendedResultCallback connListener;
	private User currentUser;
	private String ownerPhone;
	/**
	 * Two-decimal format, assigned in initView and handed to the balance binding in initListeners.
	 */
	private DecimalFormat amountFormat;
	
	//通过交易类型取得通过意图传进来的对象，如：支付类型，充值类型，活动类型
	private int paymentType;
	@SuppressWarnings("deprecation")
	private Handler resultHandler;
	
	//转账传递进来的对象
	private UserInfo payeeInfo;
	private String remark;
	
	/**
	 * Defaults to 0 when the extra is absent and is passed on only by transferMoney.
	 */
	private int paymentScenes;

	//充值话费信息对象
	private RechargeOrder mobileRechargeInfo;
	//私趴活动参数
	private ActivityInfo activityinfo;
	
	/**
	 * 支付请求流水号，转账时随请求发送；返回订单号失败时重新生成。
	 */
	private String paymentId = "";
	
	@Override
	public void initView() {
    	// A missing extra defaults to 0, the transfer flow.
    	paymentType = getIntent().getIntExtra("paymentType", 0);
    	// Registers this screen with AppState; a successful transfer later calls
    	// finishSRpaActivities on the same AppState.
    	AppState.getInstance().addSRpaActivity(TransferPayConfirmActivity.this);
    	
		switch(paymentType){
		case 0://转账支付
		case 3://转账请求
			payeeInfo = (UserInfo)getIntent().getSerializableExtra("payeeUserInfo");
			payAmount = getIntent().getDoubleExtra("money", 0.0);
			// Used only by transferMoney, and replaced with a fresh nonce after a 1037 reply.
			paymentId = getIntent().getStringExtra("paymentId");
			break;
		case 1://活动支付
			activityinfo = (ActivityInfo)getIntent().getSerializableExtra("activityInfo");
			payAmount = activityinfo.getActivityAmount();
			
			String ownerPhoneNumber = activityinfo.getActivityOwner().getPhoneNum();
			ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
			boolean isFriend = false;
			// A null roster is treated the same as an owner who is not in it.
			if(friListTemp != null){
				for(UserProfile friendtemp : friListTemp){
					if(friendtemp.getPhoneNum().equals(ownerPhoneNumber)){
						isFriend = true;
						break;
					}
				}
			}
			// A non-friend owner only triggers a dialog; the payment flow is not blocked.
			if(!isFriend){
				showMessageDialog(getString(R.string.not_friend_pay));
			}
			
			break;
		case 2://充值
			mobileRechargeInfo = (RechargeOrder)getIntent().getSerializableExtra("mobileRechargeInfo");
			payAmount = mobileRechargeInfo.getSaleAmount();
			break;
		}
		remark = "";
		remark = getIntent().getStringExtra("remark");
		paymentScenes = getIntent().getIntExtra("paymentScenes", 0);
		currentUser = AppState.getInstance().getCurrentUser();
		if(currentUser!=null){
			currentUser.logInfo();
			ownerPhone = currentUser.getPhoneNum();
		}
		if(payeeInfo!=null){
			WalletLogger.logDebug("payeeUserInfo");
			payeeInfo.logInfo();
		}
		
		amountFormat = new DecimalFormat("0.00");
	};
	
	@Override
	public void initData() {
		// Inflates the layout, so every findViewById below and all view work in refreshState and
		// initListeners needs this to have run first.
		setContentView(R.layout.activity_transfer_payment);
		//标题栏
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		
		//银行卡相关对象
		bankIconView = (RecyclingImageView)findViewById(R.id.imageView_transfer_payment_savingscard_bank_icon);
		//交易类型相关对象
		moneyText = (TextView)findViewById(R.id.textView_transfer_payment_money);
		payTypeText = (TextView)findViewById(R.id.textView_transfer_payment);
		phoneText = (TextView)findViewById(R.id.textView_transfer_payment_phonenumber);
		walletPayText = (TextView)findViewById(R.id.textView_transfer_payment_1wallet_pay_money);
		cardAccountText = (TextView)findViewById(R.id.textView_transfer_payment_savingscard_account);
		//余额抵扣相关
		walletCheckBox = (CheckBox)findViewById(R.id.checkBox_1wallet_account);
		//找卡界面
		cardMoreImage = (ImageView)findViewById(R.id.imageView_transfer_payment_savingscard_more);
		//输入密码
		passwordInput = (PAKeyBoardEditText)findViewById(R.id.editText_transfer_payment_password);
		//确定按钮
		confirmButton = (Button)findViewById(R.id.button_transfer_payment_ok);
		// The button starts disabled in look only; its real enabled state is set by
		// refreshConfirmButton.
		confirmButton.setBackgroundResource(R.drawable.graybtn);
		confirmButton.setTextColor(getResources().getColor(R.color.textgray));
		
		//标题栏返回按钮
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		//银行卡界面
		cardLayout = (RelativeLayout)findViewById(R.id.relativeLayout_transfer_savingscard_detail);

		// Starts with balance deduction selected, so a sufficient balance alone can enable payment
		// without a card.
		walletCheckBox.setChecked(true);

		//弹出通知框
		 tipDialog = new AlertDialog.Builder(this)
				.setMessage("")
				.setCancelable(false)
				.setTitle(getString(R.string.alert_title))
				.setPositiveButton(getResources().getString(R.string.alert_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// This dialog carries the final success messages 12 and 14, so
									// its OK button also closes the screen.
									if(tipDialog.isShowing()){
										tipDialog.dismiss();
										
										TransferPayConfirmActivity.this.finish();
									}

								}
							} 
						  )
						  
				.create();
		 // Offers to open the top-up recipient's contact page: yes goes through openContactsInfo
		 // with the order's user data, no closes the screen.
		 addFriendDialog = new AlertDialog.Builder(this)
		 .setMessage(getString(R.string.recharge_success)+"\n"+getString(R.string.recharge_success_add_friend))
		 .setCancelable(false)
		 .setTitle(getString(R.string.alert_title))
		 .setPositiveButton(getResources().getString(R.string.yes_add_friend),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if(addFriendDialog.isShowing()){
								addFriendDialog.dismiss();
								openContactsInfo(R.string.str_contactsinfo_addfreind,mobileRechargeInfo.getUserInfo().getRealName(), mobileRechargeInfo.getUserInfo().getPhoneNum(),mobileRechargeInfo.getJid(),mobileRechargeInfo.getUserInfo().getHeadImageUrl());
							}

						}
					} 
				  )
		.setNegativeButton(R.string.no_add_friend,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if(addFriendDialog.isShowing()){
								addFriendDialog.dismiss();
								TransferPayConfirmActivity.this.finish();
							}

						}
					} 
				  )
		.create();


		// Besides join success, resultHandler reuses this dialog for failure texts; dismissing it
		// leaves the screen open for another attempt.
		joinDialog = new AlertDialog.Builder(this)
		.setMessage(getString(R.string.activity_join_success))
		.setTitle(getString(R.string.alert_title))
		.setPositiveButton(getResources().getString(R.string.alert_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if(joinDialog.isShowing()){
								joinDialog.dismiss();
							}

						}
					} 
				  )
		.create();
		
		joinDialog.setCanceledOnTouchOutside(false);
		
		resultHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// -1 and -2 come from failed transfers, recharges, key fetches and unparsable
				// replies, and 13 from failed activity and top-up payments; all three recompute
				// the button so the user can retry, then show msg.obj.
				switch(msg.what){
					case -1:
					case -2:
					case 13:
						refreshConfirmButton();
						// The dialog is shown only while isPaused() is false; the button refresh
						// above happens either way.
						if(!isPaused())
						{
							joinDialog.setMessage(msg.obj.toString());
							joinDialog.show();
						}

					break;
					case 12://活动加入成功
						// Sent after a successful activity payment; the tipDialog OK then closes
						// the screen.
						if(!isPaused())
						{
							tipDialog.setMessage(getString(R.string.activity_join_success));
							tipDialog.show();
						}

					break;
					// Sent after a successful top-up; the tipDialog OK then closes the screen.
					case 14://充值成功
						if(!isPaused())
						{
							tipDialog.setMessage(getString(R.string.recharge_success)+"\n"+getString(R.string.recharge_success_tip));
							tipDialog.show();
						}
						break;
				}
			}
			
		};
	}

	@Override
	public void refreshState() {
		if(AppState.getInstance().getBankCardSelect()<0){
			//未选择银行卡，显示无卡提示
			bankIconView.setVisibility(View.GONE);
			cardAccountText.setText(R.string.str_bankcardaccount_nocard);
		}else{
			//显示已选银行卡信息
			bankIconView.setVisibility(View.VISIBLE);
			// The selection is an index into the logged-in user's getRechargeCardInfos list.
			BankCardInfo bi = AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect());
			// Keeps the last four digits, so a number ending in 5678 gives "尾号5678"; a credit or
			// debit suffix follows for type C or D (either case), and nothing for any other type.
			String cardDesc = "尾号"+bi.getBankCardNum().substring(bi.getBankCardNum().length()-4, bi.getBankCardNum().length());
			String bankCardType = bi.getBankCardType();
			if(bankCardType.equalsIgnoreCase("C"))
				cardDesc += getResources().getString(R.string.bankcard_credit_card);
			if(bankCardType.equalsIgnoreCase("D"))
				cardDesc += getResources().getString(R.string.bankcard_debit_card);
			cardAccountText.setText(cardDesc);
			bankIconView.setImageResource(AppUtils.getBankLogoId(bi.getBankMark()));
		}
		// Recomputed after the card row is filled, because a selected card alone can enable
		// payment.
		refreshConfirmButton();
		switch(paymentType){
		case 0://转账支付
		case 3://转账请求
			titleText.setText(getResources().getString(R.string.transfer_payment_paytype_str));
			payTypeText.setText(getResources().getString(R.string.transfer_payment_paytype_str));
			// String.valueOf(50.0) shows "50.0"; submitPayment later reads this text back as the
			// transfer amount.
			moneyText.setText(String.valueOf(payAmount));
			break;
		case 1://活动支付
			titleText.setText(getResources().getString(R.string.group_activity_payment_joinactivity_str));
			payTypeText.setText(activityinfo.getActivityName());
			moneyText.setText(String.valueOf(activityinfo.getActivityAmount()));
			break;
		case 2://充值
			titleText.setText(getResources().getString(R.string.mobile_recharge_payment_str));
			payTypeText.setText(getResources().getString(R.string.mobile_recharge_paytype_str) + " " +mobileRechargeInfo.getPhoneNumber());
			// The top-up text carries the yuan suffix, but the top-up branch of submitPayment
			// never reads moneyText, so the suffix reaches no request.
			moneyText.setText(Double.toString(mobileRechargeInfo.getSaleAmount()) + getResources().getString(R.string.yuan));
			break;
		}
		
		// Null when no current user was found in initView.
		phoneText.setText(ownerPhone);

		passwordInput.setInputMethod(2);
		passwordInput.setPassword(true);
	}

	@Override
	public void initListeners() {
		// Keeps walletPayText showing the logged-in user's floored available balance, formatted
		// with amountFormat.
		addBinding(new PropertyBinding(AppState.getInstance().getLoggedInUser(), "getAvailableBalanceFloored", walletPayText, "setText", CharSequence.class, amountFormat));
		connListener = new ExtendedResultCallback(){

			@Override
			public <T> void onResult(int responseCode, T result,
					int connId)
			{
				switch(connId)
				{
				// Reply to the bank-card recharge that submitPayment sends when the balance is
				// short or not used.
				case 113://银行卡充值
					if(1000 == responseCode)
					{
						WalletLogger.logDebug("recharge success");
						// The flag and the local balance update must precede the new key fetch:
						// the key reply calls submitPayment again, which only goes to the pay
						// branch once rechargeSucceeded is true. The progress dialog stays up
						// across this second round.
						rechargeSucceeded = true;
						updateBalance();

						WalletHelper.queryPublicKey(TransferPayConfirmActivity.this, connListener);
					}
					else
					{
						dismissProgressDialog();
						if (responseCode == 1037)
						{
							// After a 1037 reply the transfer's paymentId is replaced, so the next
							// attempt sends a different id.
							paymentId = AppUtils.generateNonce();
						}
						JSONObject jsonbuff;
						try {
							// Recomputed before parsing, so the button returns even when the reply
							// is not valid JSON.
							refreshConfirmButton();
							jsonbuff = new JSONObject(result.toString());
							String str =
									(String)jsonbuff.get("resultMsg");
							
							Message message = new Message();
							message.what = -1;
							message.obj = str;
							resultHandler.sendMessage(message);
						
						} catch (JSONException e) {
							e.printStackTrace();
							
							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);
						}	
						
					}
					break;
				case 116://支付
					// The progress dialog closes on both outcomes of a pay reply.
					dismissProgressDialog();
					if(1000 == responseCode)
					{
						WalletLogger.logDebug("pay success");
						// Asks the server for the new balance after the payment.
						AccountRequest.queryBalance(null);
						
						// Only a plain transfer shows this dialog; a transfer request reports back
						// through setResult below instead.
						if(paymentType == 0)
						{
							showMessageDialog(getString(R.string.str_normal_pay_success));
						}
						
						
						JSONObject jsonbuff;
						// Stays empty if the reply cannot be parsed, and the empty id still goes
						// to updatePayRequestStatus below.
						String cpId = "";
						try {
							jsonbuff = new JSONObject(result.toString());
							cpId = (String)jsonbuff.get("clientPaymentId");
							/**
							 * 服务器返回的交易信息
							 */
							JSONObject tradeInfoObject = jsonbuff.getJSONObject("tradeInfo");
							TradeInfo tradeInfo = new TradeInfo(tradeInfoObject);
							/**
							 * 交易对象设为收款人
							 */
							tradeInfo.setTarget(payeeInfo);
							WalletLogger.logDebug("insert a trade info item of p2p pay");
							SecureDbHelper.getInstance().saveTrade(tradeInfo);//保存在本地的数据

						} catch (JSONException e) {
							e.printStackTrace();

							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);

						}

						AppState.getInstance().updatePayRequestStatus(cpId, "Success");

						switch(paymentType){
						case 0://转账支付
						{
							// Ids with the PPID_ prefix also set a boolean preference keyed by
							// "PretestPaymentId" plus the id.
							if(cpId.startsWith("PPID_")){
								PreferenceUtils.putBoolean("PretestPaymentId"+cpId, true);
							}
							
							//支付成功后跳转到聊天页面
							Intent i = new Intent(getApplicationContext(), ChatActivity.class);
							i.putExtra("chatTo", BegSessionManager.getLastSendTo());
							TransferPayConfirmActivity.this.startActivity(i);
							// Pairs with the addSRpaActivity call in initView, after the chat
							// screen has been started.
							AppState.getInstance().finishPendingActivities();
							AppState.getInstance().finishSRpaActivities();
						}
							break;
						case 3://转账请求
							// A transfer request returns RESULT_OK to its caller and just closes.
							setResult(RESULT_OK);
							TransferPayConfirmActivity.this.finish();
							break;
						}
					}
					else
					{	
						if (responseCode == 1037)
						{
							paymentId = AppUtils.generateNonce();
						}
						JSONObject jsonbuff;
						try {
							refreshConfirmButton();
							jsonbuff = new JSONObject(result.toString());
							String str =
									(String)jsonbuff.get("resultMsg");
							
							Message message = new Message();
							message.what = -1;
							message.obj = str;
							resultHandler.sendMessage(message);
							
						} catch (JSONException e) {
							e.printStackTrace();
							
							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);
						}	
					}
					break;
					case 124://活动支付
					dismissProgressDialog();
					if(1000 == responseCode)
					{
						WalletLogger.logDebug("pay activity success");
						JSONObject jsonbuff;
						try {
							jsonbuff = new JSONObject(result.toString());
							// The local record is built from transactionInfo, with direction 1 and
							// type "04" set here rather than read from the reply, and the activity
							// owner as target.
							TradeSummary actTradeInfo = new TradeSummary(jsonbuff.getJSONObject("transactionInfo"));
							//创建一条交易信息对象，并初始化值
							TradeInfo singleTradeInfo = new TradeInfo();
							singleTradeInfo.setTradeId(actTradeInfo.getTradeId());
							singleTradeInfo.setTradeStatus(actTradeInfo.getTradeStatus());
							singleTradeInfo.setUpdateDate(actTradeInfo.getUpdateDate());
							singleTradeInfo.setTradeAmount(actTradeInfo.getTradeAmount());
							singleTradeInfo.setTradeDirection(1);
							singleTradeInfo.setTradeType("04");
							/**
							 * 交易对象设为活动发起人
							 */
							singleTradeInfo.setTarget(activityinfo.getActivityOwner());
							//调用管理类，插入记录到本地数据库
							WalletLogger.logDebug("insert a trade info item of activity pay");
							SecureDbHelper.getInstance().saveTrade(singleTradeInfo);

						} catch (JSONException e) {
							// A parse failure only skips the local record; the balance query and
							// the success message still follow.
							e.printStackTrace();
						}

						AccountRequest.queryBalance(null);

						resultHandler.sendEmptyMessage(12);
					}
					else
					{
						if (responseCode == 1037)
						{
							paymentId = AppUtils.generateNonce();
						}
						JSONObject jsonbuff;
						try {
							jsonbuff = new JSONObject(result.toString());
							String str =
									(String)jsonbuff.get("resultMsg");
							
							// Failure uses code 13 so the handler recomputes the button and shows
							// the server's resultMsg.
							Message message = new Message();
							message.what = 13;
							message.obj = str;
							resultHandler.sendMessage(message);
							
						} catch (JSONException e) {
							e.printStackTrace();
							
							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);
						}	
					}
					break;
					case 131://业务支付（手机充值）
						dismissProgressDialog();
						if(1000 == responseCode)
						{
							WalletLogger.logDebug("pay business success");
							JSONObject jsonbuff;
							
							try {
								jsonbuff = new JSONObject(result.toString());
								//创建一条交易信息对象，并初始化值
								TradeInfo singleTradeInfo = new TradeInfo();
								String tradeId = (String)jsonbuff.get("businessTradeId");
								singleTradeInfo.setTradeId(tradeId);
								//手机充值成功就是最终态
								singleTradeInfo.setTradeStatus(1);
								// The record's date is the device clock at reply time in
								// yyyy-MM-dd HH:mm:ss, since only businessTradeId is read from
								// this reply.
								singleTradeInfo.setUpdateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
								singleTradeInfo.setTradeAmount(mobileRechargeInfo.getSaleAmount());
								singleTradeInfo.setTradeDirection(1);
								singleTradeInfo.setTradeType("04");
								//该交易付款人信息不完善，需要在此更新
								if(mobileRechargeInfo.getPhoneType()!=2 )
								{
									WalletLogger.logDebug("youqian user");
									singleTradeInfo.setTarget(mobileRechargeInfo.getUserInfo());
								}else{
									UserInfo userInfo = new UserInfo();
									userInfo.setRealName(mobileRechargeInfo.getContactName());
									userInfo.setPhoneNum(mobileRechargeInfo.getPhoneNumber());
									// The built user stores its own JSON string as its person
									// data.
									userInfo.setPersonData(userInfo.toJsonString());
									WalletLogger.logDebug("not youqian user");
									singleTradeInfo.setTarget(userInfo);
								}
								
								//调用管理类，插入记录到本地数据库
								WalletLogger.logDebug("insert a trade info item of business pay");
								SecureDbHelper.getInstance().saveTrade(singleTradeInfo);

							} catch (JSONException e) {
								e.printStackTrace();
							}	

							AccountRequest.queryBalance(null);
							
							resultHandler.sendEmptyMessage(14);
						}
						else
						{	
							if (responseCode == 1037)
							{
								paymentId = AppUtils.generateNonce();
							}
							JSONObject jsonbuff;
							try {
								jsonbuff = new JSONObject(result.toString());
								String str =(String)jsonbuff.get("resultMsg");
								Message message = new Message();
								message.what = 13;
								message.obj = str;
								resultHandler.sendMessage(message);
								
								
							} catch (JSONException e) {
								e.printStackTrace();
								
								Message message = new Message();
								message.what = -2;
								message.obj = getString(R.string.str_normal_error_message);
								resultHandler.sendMessage(message);
							}	
						}
						break;
				case 120://供支付使用
					// On success the progress dialog stays up, because submitPayment sends the
					// next request; the timestamp and both keys feed passwordInput.encrypt there.
					if(1000 == responseCode)
					{
						WalletLogger.logDebug("get Public key success");

						JSONObject jsonbuff;

						try {
							jsonbuff = new JSONObject(result.toString());
							String timestamp = (String)jsonbuff.get("timestamp");
							String securityPublicKey = (String)jsonbuff.get("securityPublicKey");
							String controllerPublicKey = (String)jsonbuff.get("controllerPublicKey");

							submitPayment(timestamp, securityPublicKey, controllerPublicKey);

						} catch (JSONException e) {
							e.printStackTrace();

							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);
						}
					}
					else
					{
						dismissProgressDialog();
						JSONObject jsonbuff;
						try {
							refreshConfirmButton();
							jsonbuff = new JSONObject(result.toString());
							String str =
									(String)jsonbuff.get("resultMsg");

							Message message = new Message();
							message.what = -1;
							message.obj = str;
							resultHandler.sendMessage(message);

						} catch (JSONException e) {
							e.printStackTrace();

							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							resultHandler.sendMessage(message);
						}	
					}
					break;
				}
			}

			@Override
			public void onComplete()
			{
				// Treated as a failed request: progress closed, generic error shown, button
				// recomputed.
				dismissProgressDialog();
				showMessageDialog(getString(R.string.str_normal_error_message));
				refreshConfirmButton();
			}

			@Override
			public void onMessage(int responseCode, int notify, String message) {
				// Same handling as onComplete.
				dismissProgressDialog();
				showMessageDialog(getString(R.string.str_normal_error_message));
				refreshConfirmButton();
			}
		};

		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is disabled at once so a second tap cannot start another request.
				// Failure paths enable it again through refreshConfirmButton.
				showProgressDialog((Context) TransferPayConfirmActivity.this);
				// Only the key is requested here; the payment itself is sent from the 120 reply.
				WalletHelper.queryPublicKey(TransferPayConfirmActivity.this, connListener);
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.drawable.graybtn);
			}
		});


		cardLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Routes through onMessage so the card picker is opened from one place.
				onMessage(502);
			}
		});

		walletCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling deduction can change whether payment is allowed.
				refreshConfirmButton();
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextWatcher checkBtnState = new TextWatcher(){
			public void afterTextChanged(Editable s){
				// Each password edit recomputes the button, since its length is part of
				// isPayEnabled.
				refreshConfirmButton();
			}
			       
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			       
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		};
		passwordInput.addTextChangedListener(checkBtnState);
	}
	
	@Override
	public void onPause(){
		if(passwordInput!=null){
			// Hides the secure keyboard before the activity loses focus.
			passwordInput.hideKeyBoard();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Showing dialogs are dismissed before destruction so their windows do not outlive the
		// activity.
		if(tipDialog.isShowing()){
			tipDialog.dismiss();
		}
		
		if(joinDialog.isShowing()){
			joinDialog.dismiss();
		}
		
		if(passwordInput!=null){
			passwordInput.hideKeyBoard();
		}
		
		super.onDestroy();
	}
	
	/**
	 * 根据isPayEnabled()的结果启用或禁用确定按钮
	 */
	private void refreshConfirmButton()
	{
		// Posted to the UI thread so network callbacks can call this directly.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if(isPayEnabled())
				{
					confirmButton.setEnabled(true);
					confirmButton.setBackgroundResource(R.drawable.normal_btn);
					confirmButton.setTextColor(getResources().getColor(R.color.white));
				}
				else
				{
					confirmButton.setEnabled(false);
					confirmButton.setBackgroundResource(R.drawable.graybtn);
					confirmButton.setTextColor(getResources().getColor(R.color.textgray));
				}
			}
		});
	}
	
	/**
	 * 判断密码长度是否为6-16位，并且已选银行卡或勾选余额且余额足够
	 */
	private boolean isPayEnabled()
	{
		// Length rule is 6 to 16 inclusive: 5 characters fails, 6 and 16 pass.
		if(!(passwordInput.getPassLength()>=6 && passwordInput.getPassLength()<=16))
		{
			return false;
		}
		else
		{
			//已选银行卡，或勾选余额且余额足够
			if(AppState.getInstance().getBankCardSelect()>-1 || (walletCheckBox.isChecked() && AppState.getInstance().getLoggedInUser().getAvailableBalance()>=payAmount))
			{
				return true;
			}
			//未选银行卡且余额不可用
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * 提交支付请求
	 */
	private void submitPayment(String timestamp, String securityPublicKey, String controllerPublicKey)
	{	
		// For transfers this is the text set in refreshState, such as "50.0".
		String paymoney  = moneyText.getText().toString();
		// The password is encrypted with the timestamp and keys from the 120 reply, so each submit
		// needs a fresh key fetch.
		String paypassword = passwordInput.encrypt(timestamp, securityPublicKey, controllerPublicKey);
		
		//手机充值
		if(paymentType == 2)
		{
			// Null when no card is selected, which is acceptable here only when the balance covers
			// everything.
			String bankCardid = AppState.getInstance().getBankCardSelect() < 0 ? null : AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect()).getBankCardId();
			double balanceAmount;//余额支付，单位元
			double bankCardAmount;//银行卡支付金额，单位元
			//充值输入密码时，可能勾选使用余额
			if(walletCheckBox.isChecked())
			{
				//余额不足
				if(AppState.getInstance().getLoggedInUser().getAvailableBalance()<payAmount)
				{
					// Example: balance 20.0 and amount 50.0 give 20.0 from the balance and 30.0
					// from the card.
					balanceAmount = AppState.getInstance().getLoggedInUser().getAvailableBalance();//当前余额全支持
					//银行卡金额
					BigDecimal transpayDecimal = new BigDecimal(Double.toString(payAmount));
					BigDecimal leftDecimal =  new BigDecimal(Double.valueOf(balanceAmount).doubleValue());
					bankCardAmount = transpayDecimal.subtract(leftDecimal).doubleValue();
				}
				//余额足够
				else
				{
					// Balance covers the whole amount, so the card part is 0.
					balanceAmount = payAmount;//当前余额全支持
					bankCardAmount = 0;
				}
			}
			//未勾选余额
			else
			{
				// Without deduction the card pays the whole amount.
				balanceAmount = 0.00;
				bankCardAmount = payAmount;
			}
			
			ActivityRequestManager.PaymentRequest payBusinessReq = new ActivityRequestManager.PaymentRequest();
			payBusinessReq.setBusinessType(mobileRechargeInfo.getOrderType());
			// Joins phone number and recharge amount with "$", so number P with amount 50.0 gives
			// "P$50.0".
			String extraInfo = String.valueOf(mobileRechargeInfo.getPhoneNumber())+"$"+String.valueOf(mobileRechargeInfo.getRechargeAmount());
			payBusinessReq.setExtraInfo(extraInfo);
			payBusinessReq.setBalanceAmount(balanceAmount);
			payBusinessReq.setBankCardAmount(bankCardAmount);
			payBusinessReq.setBankCardId(bankCardid);//绑定卡的ID
			payBusinessReq.setPaymentPassword(paypassword);
			// Top-ups send a fresh nonce on each submit rather than paymentId.
			payBusinessReq.setClientPaymentId(AppUtils.generateNonce());
			ActivityRequestManager.getInstance().send(this, connListener, payBusinessReq);
		}else
		{
			//非手机充值，余额不足且选择了余额支付
			if(AppState.getInstance().getLoggedInUser().getAvailableBalance()<payAmount && walletCheckBox.isChecked())
			{
				String bankCardid = AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect()).getBankCardId();
				BigDecimal transpayDecimal = new BigDecimal(Double.toString(payAmount));
				BigDecimal leftDecimal =  new BigDecimal(Double.toString(AppState.getInstance().getLoggedInUser().getAvailableBalance()));
				// Both values go through Double.toString so the subtraction is exact: 50.0 minus
				// 20.5 gives "29.5".
				String amountStr = transpayDecimal.subtract(leftDecimal).toString();
				/**
				 * 余额不足时先用银行卡充值差额，充值成功后再完成支付。
				 */
				WalletHelper.recharge(TransferPayConfirmActivity.this, connListener, bankCardid, amountStr, paypassword);
			}else
			{
				//不勾选余额支付，且尚未充值
				if(!walletCheckBox.isChecked() && !rechargeSucceeded)
				{
					String bankCardid = AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect()).getBankCardId();
					WalletHelper.recharge(TransferPayConfirmActivity.this, connListener, bankCardid, Double.toString(payAmount), paypassword);
				}else
				{
					// Reached either with deduction checked and enough balance, or after a
					// successful recharge.
					if(AppState.getInstance().getLoggedInUser().getAvailableBalance()>=payAmount || rechargeSucceeded)
					{
						/**
						 * 余额足够或已充值，从钱包支付
						 */
						switch(paymentType)
						{
						case 0://转账支付
						case 3://转账请求
							// Sends the amount text read from moneyText and the current paymentId.
							WalletHelper.transferMoney(TransferPayConfirmActivity.this, connListener, payeeInfo, paymoney, paypassword, false, paymentScenes, remark, paymentId);
							break;
						case 1://活动支付
							WalletHelper.payActivity(TransferPayConfirmActivity.this, connListener, activityinfo.getActivityId(), paypassword);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 充值成功后更新余额
	 */
	private void updateBalance()
	{
		// Example with balance 20 and amount 50: with deduction the recharge was 30, so the
		// balance becomes exactly 50; without it the recharge was 50, so 20 plus 50 gives 70.
		if(walletCheckBox.isChecked())
			AppState.getInstance().getLoggedInUser().setAvailableBalance(payAmount);
		else
			AppState.getInstance().getLoggedInUser().setAvailableBalance(AppState.getInstance().getLoggedInUser().getAvailableBalance() + payAmount);
	}
	
	/**
	 * 根据目标编号跳转页面
	 */
	@Override
	public void onMessage(int to){
		// 201 records 909 in AppState before opening OpenPaymentActivity; 502 opens the bank-card
		// picker, as the card row does.
		switch (to) {
		case 201:
			AppState.getInstance().setCardOverJumpTo(909);
			Intent openpaymentIntent = new Intent(MyApp.getInstance(),
					OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		case 502:
			Intent intent = new Intent(MyApp.getInstance(),
					RechargeBankActivity.class);
			startActivity(intent);
			break;
		}

	}
	
	@Override
	public void onKeyboardHidden() {
		// Hiding the password keyboard closes this screen.
		finish();
	}
	
	/**
	 * 启动联系人信息页面
	 * @param title  -- 标题
	 * @param userName --用户名
	 * @param userPhoneNum --用户号码
	 * @param userJid --用户JID
	 * @param headImageUrl --头像
	 */
	private void openContactsInfo(int title,String userName,String userPhoneNum,String userJid ,String headImageUrl){
		
		// Opened for result with request code 9300, handled in onActivityResult.
		Intent intent_contactsinfo = new Intent(this, ContactsInfoActivity.class);
		intent_contactsinfo.putExtra("title", title);
		intent_contactsinfo.putExtra("contactsName", userName);
		intent_contactsinfo.putExtra("contactsNumber", userPhoneNum);
		intent_contactsinfo.putExtra("ContactsJid", userJid);	
		// The photo extra is added only for a non-null URL.
		if(headImageUrl!=null)
		intent_contactsinfo.putExtra("ContactsPhotoUrl", headImageUrl);					
		startActivityForResult(intent_contactsinfo, 9300);
		
	}
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
			case 9300:
				// Result 1 from the contacts page is passed on to this screen's caller before
				// closing.
				if(resultCode == 1 ){ //1为返回好友
					setResult(1);
					finish();
					
				}
				break;
			}
		}
}
