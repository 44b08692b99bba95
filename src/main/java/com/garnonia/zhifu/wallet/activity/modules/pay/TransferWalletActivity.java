/*
 * Collects a payee phone number, an amount and a remark, looks the payee up on the server, and
 * passes a TradeTarget to CashierActivity once the inputs pass validation. A lookup starts when
 * the phone field loses focus holding 11 characters with no payee loaded, or when the contact
 * picker or scanner returns a valid number through onActivityResult. queryCallback fills
 * payeeInfo, the shared state that checkInput requires before refreshNextButton enables the button
 * and sets canSubmit. After the cashier reports success, the trade is saved and one of three
 * non-cancelable dialogs appears, chosen by whether the payee has an account and is already a
 * friend; each dialog's buttons close the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeTarget;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupUtils;
import com.garnonia.zhifu.wallet.activity.modules.mobilerecharge.SelectRechargeNumberActivity;
import com.garnonia.zhifu.wallet.activity.modules.qrcode.GeneralCaptureActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AddFriendTask;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferWalletActivity extends GeneralStructuralActivity implements GestureDetector.OnGestureListener{

	private EditText phoneEdit;
	private TextView nameText;
	private EditText moneyEdit;
	private EditText remarkEdit;
	private ImageView contactImage;
	private Button nextButton;
	View.OnClickListener clickListener;
	private ImageView scanImage;
	private ExtendedResultCallback queryCallback;
	/**
	 * Payee from the latest lookup, or, after response 1020, a UserInfo that carries only the
	 * typed phone number. It is null until a lookup answers and is reset to null whenever the
	 * phone text length differs from 11; checkInput refuses while it is null.
	 */
	private UserInfo payeeInfo;
	private EditText nameEdit;
	private InterceptLinearLayout backLayout;
	private boolean canSubmit = false;
	private TextView nameAlertText,moneyAlertText;
	/**
	 * oneTimeLimit is read once in initData, so checkAmount compares against that snapshot, while
	 * the button handler rereads the quota on every tap.
	 */
	private int oneTimeLimit = 0, dailyLimit = 0;

	/**
	 * Receives the AddFriendTask outcome: what 1, 2 and 3 pick a message, and any value, known or
	 * not, dismisses the progress dialog and finishes the activity.
	 */
	private Handler addFriendHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case 1:
				showMessageDialog(getString(R.string.str_addfriend_success));
				break;
			case 2:
				showMessageDialog(getString(R.string.str_addfriend_fail));
				break;
			case 3:
				showMessageDialog(getString(R.string.str_addfriend_neterror));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
			finish();
		};
	};

	@Override
	public void initView() {

	}

	@Override
	public void initData() {
		// Every view field assigned below is used by the listeners that initListeners attaches, so
		// these lookups must run after setContentView and before those listeners are built.
		this.setContentView(R.layout.activity_transfer_wallet);
		((TextView) findViewById(R.id.headtitleplus_titleText)).setText("手机号转账");
		nameText = (TextView) findViewById(R.id.textview_transfer_name);
		nameEdit = (EditText)findViewById(R.id.editText_transfer_name);
		nameAlertText = (TextView)findViewById(R.id.editText_transfer_name_alert);
		moneyAlertText = (TextView)findViewById(R.id.editText_transfer_money_alert);
		phoneEdit = (EditText) findViewById(R.id.edittext_transfer_phone);
		moneyEdit = (EditText) findViewById(R.id.editText_transfer_money);
		remarkEdit = (EditText) findViewById(R.id.editText_transfer_remark);
		contactImage = (ImageView) findViewById(R.id.imageview_transfer_contact);
		scanImage = (ImageView) findViewById(R.id.headtitleplus_title_btn);
		nextButton = (Button)findViewById(R.id.button_transfer_next);
		// The button starts grey, matching canSubmit's initial false, until refreshNextButton
		// first finds valid input.
		nextButton.setBackgroundResource(R.drawable.graybtn);
		nextButton.setTextColor(getResources().getColor(R.color.textgray));
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		scanImage.setImageResource(R.drawable.scan_str);
		scanImage.setVisibility(View.VISIBLE);	
		oneTimeLimit = AppUtils.getQuota(4, true);
		// The hint uses the quota from getQuota(4, false); Integer.MAX_VALUE selects the no-limit
		// string. MessageFormat formats the int with locale grouping, e.g. 50000 appears as
		// "50,000" in an English locale.
		int limit = AppUtils.getQuota(4, false);
		if (limit == Integer.MAX_VALUE) {
			moneyEdit.setHint(MessageFormat
					.format(this.getString(R.string.transfer_money_lable_str_nolimit), limit));
		} else {
			moneyEdit.setHint(MessageFormat
					.format(this.getString(R.string.transfer_money_lable_str), limit));
		}
		// Caps the remark at a width of 20 as measured by PinyinUtil.getWidth. When an edit pushes
		// the width past the cap, the text from one character before the cursor start to the
		// cursor end is deleted, the text is reapplied, and the cursor is placed back at the
		// captured start.
		this.remarkEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence previousText;

			private int selectionStart;

			private int selectionEnd;

			private int maxLength = 20;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				this.previousText = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				this.selectionStart = remarkEdit.getSelectionStart();
				this.selectionEnd = remarkEdit.getSelectionEnd();
				if (PinyinUtil.getWidth(s.toString()) > this.maxLength) {
					s.delete(selectionStart - 1, this.selectionEnd);
					int tempSelection = selectionStart;
					remarkEdit.setText(s);
					remarkEdit.setSelection(tempSelection);
				}

			}
		});
		
		// Applies the same width-20 cap to the payee name field that the remark watcher applies,
		// using the same delete-before-cursor trimming.
		this.nameEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence previousText;

			private int selectionStart;

			private int selectionEnd;

			private int maxLength = 20;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				this.previousText = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				this.selectionStart = nameEdit.getSelectionStart();
				this.selectionEnd = nameEdit.getSelectionEnd();
				if (PinyinUtil.getWidth(s.toString()) > this.maxLength) {
					s.delete(selectionStart - 1, this.selectionEnd);
					int tempSelection = selectionStart;
					nameEdit.setText(s);
					nameEdit.setSelection(tempSelection);
				}

			}
		});
				
		
	}

	@Override
	public void refreshState() {
		// Recomputes the button state from the current fields whenever the base class asks for a
		// state refresh.
		refreshNextButton();
	}

	@Override
	public void initListeners() {
		// Routes the contact icon to onMessage(1701) and the scan icon to onMessage(1801); any
		// other view using this listener, including the back layout, finishes the screen.
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.imageview_transfer_contact:
					onMessage(1701);
					break;
				case R.id.headtitleplus_title_btn:
					onMessage(1801);
					break;
				default:
					finish();
					break;
				}

			}
		};
		scanImage.setOnClickListener(clickListener);
		contactImage.setOnClickListener(clickListener);
		backLayout.setOnClickListener(clickListener);

		// Handles lookup responses: 1000 parses the payee and shows a masked name, 1020 keeps only
		// the typed number and asks the user to type the name, 1057 shows the locked-account
		// message, and any other code shows a generic error. The UI changes for 1000 and 1020 are
		// posted with runOnUiThread.
		queryCallback = new ExtendedResultCallback() {

			@Override
			public <T> void onResult(int responseCode, T result, int connId) {
				switch (responseCode) {
				case 1000:
					WalletLogger.logDebug("query userinfo is success");
					// Clearing payeeInfo first means a JSONException while parsing leaves it null,
					// so checkInput keeps the button disabled.
					payeeInfo = null;
					try {
						JSONObject json = (JSONObject) new JSONObject(result
								.toString()).get("userInfo");
						payeeInfo = new UserInfo(json);
						payeeInfo.logInfo();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Replaces every character of the real name except the last with
								// '*', e.g. "ABC" becomes "**C".
								String maskName = "";
								for (int i = 0; i < payeeInfo.getRealName().length() - 1; i++) {
									maskName += "*";
								}
								maskName += payeeInfo.getRealName().substring(payeeInfo.getRealName().length() - 1);
								nameText.setText(maskName);
								nameText.setVisibility(View.VISIBLE);
								// The server's number is written back to the field; the phone
								// watcher only reacts when the length is not 11, so an 11-digit
								// number leaves the new payeeInfo in place.
								phoneEdit.setText(payeeInfo.getPhoneNum());
								nameEdit.setVisibility(View.GONE);
								nameAlertText.setVisibility(View.INVISIBLE);
								refreshNextButton();
							}
						});

					} catch (JSONException e) {
						WalletLogger.logWarning("error:"+e.getMessage());
						e.printStackTrace();
					}
					break;
				case 1020:
					// The real name stays empty here; the button handler copies it from nameEdit
					// at submit time, while nameEdit is visible.
					payeeInfo = new UserInfo();
					payeeInfo.setPhoneNum(phoneEdit.getText().toString());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							nameEdit.setVisibility(View.VISIBLE);
							nameAlertText.setVisibility(View.VISIBLE);
							nameText.setVisibility(View.GONE);
						}
					});
					break;
				case 1057:
					showMessageDialog(getString(R.string.str_transfer_wallet_payee__message_account_locked));
					break;
				default:// other error, show error.
					phoneEdit.requestFocus();
					showMessageDialog(getString(R.string.str_normal_error_message));
					break;
				}
			}

			@Override
			public void onComplete() {
				// A failed or aborted lookup refocuses the phone field, so leaving it again
				// retriggers the focus check and a new lookup.
				phoneEdit.requestFocus();
				showMessageDialog(getString(R.string.str_transfer_getuser_failed));
			}

			@Override
			public void onMessage(int resultCode, int conId, String msg) {
				phoneEdit.requestFocus();
				showMessageDialog(getString(R.string.str_transfer_getuser_failed));
			}
		};

		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user whose auth level is "C" (compared case-insensitively) and whose
				// available balance is below 0.01 is sent to OpenPaymentActivity through
				// onMessage(201), and no amount checks run.
				if (AppState.getInstance().getLoggedInUser().getAuthLevel()
						.toUpperCase().equals("C")
						&& AppState.getInstance().getLoggedInUser().getAvailableBalance() < 0.01) {
					onMessage(201);
				} else {
					double amount = 0;
					// An empty amount field leaves amount at 0, which the quota branch reports
					// with the zero-amount message.
					if (moneyEdit.getText() != null && !"".equals(moneyEdit.getText().toString())) {
						amount = Double.valueOf(moneyEdit.getText().toString());
					}
					// canSubmit holds the result of the last refreshNextButton call; while it is
					// false, tapping does nothing.
					if (canSubmit) {
						// Both quotas are reread on every tap. Integer.MAX_VALUE skips all amount
						// checks. Otherwise, with a one-time quota of 5000, an amount of 6000
						// shows the 1033 message with both quotas, 0 shows the zero message, and
						// 300 proceeds to onMessage(909). A quota of zero or below matches no
						// branch, so the tap has no effect.
						int oneTimeQuota = AppUtils.getQuota(4, true);
						int oneDayQuota = AppUtils.getQuota(4, false);
						if(oneTimeQuota == Integer.MAX_VALUE){
							if (nameEdit.getVisibility() == View.VISIBLE) {
								// The typed name is used only when the name field is shown, which
								// happens after response 1020; a looked-up payee keeps its server
								// name.
								payeeInfo.setRealName(nameEdit.getText().toString());
							}
							onMessage(909);
							return;
						}else if(oneTimeQuota > 0){
							if (amount > oneTimeQuota) {
								String msg = TransferWalletActivity.this
										.getResources()
										.getString(R.string.str_reponse_error_1033_msg);
								showMessageDialog(String.format(msg,
										oneTimeQuota, oneDayQuota));
							} else if (amount <= 0) {
								showMessageDialog(getString(R.string.str_amount_error_zero));
							} else {
								if (nameEdit.getVisibility() == View.VISIBLE) {
									payeeInfo.setRealName(nameEdit.getText().toString());
								}
								onMessage(909);
							}
						}
					}

				}

			}
		});
		
		// Re-evaluates the button on name and amount edits. Phone edits call the check only when
		// they drop the payee; otherwise the lookup callback does.
		TextWatcher checkBtnState = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshNextButton();
			}
		};
		
		// Any length other than 11 clears the masked name and the payee and refreshes the button.
		// At exactly 11 the watcher does nothing and leaves the lookup to focus loss. For example,
		// deleting one digit from a looked-up number drops the payee.
		TextWatcher phoneNumberChangeWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()!=11){
					nameText.setText("");
					nameText.setVisibility(View.GONE);
					if(payeeInfo!=null){
						payeeInfo=null;
					}
					refreshNextButton();
				}
				
			}
		};
		
		this.phoneEdit.addTextChangedListener(phoneNumberChangeWatcher);
		this.nameEdit.addTextChangedListener(checkBtnState);
		this.moneyEdit.addTextChangedListener(checkBtnState);
		this.moneyEdit.addTextChangedListener(new AmountFormatWatcher());
		
		// Checks the number only when focus leaves the field: a length other than 11 shows the
		// incorrect-phone message, 11 with no payee starts a lookup, and 11 with a payee already
		// loaded does nothing.
		this.phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if(!isFocused){
					if(phoneEdit.getText().length()!=11){
						showMessageDialog(getString(R.string.str_transfer_wallet_payee__message_phone_incorrect));
					}else if(payeeInfo==null){
						queryUserInfo(phoneEdit.getText().toString());
					}
				}
			}
		});
		
	}

	/**
	 * Rejects numbers that fail AppUtils.isValidPhone. Otherwise it sends request 110 with a
	 * progress dialog, using the device id as both clientId and sessionId, and the outcome arrives
	 * in queryCallback. An exception thrown while building or sending the request is discarded
	 * without any message.
	 */
	private void queryUserInfo(String phoneNumber) {
		if (!AppUtils.isValidPhone(phoneNumber)) {
			showMessageDialog(getString(R.string.str_transfer_wallet_payee__message_phone_incorrect));
		} else {
			try {
				HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();

				queryUserInfoMap
						.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
				queryUserInfoMap.put("operationType", "op_query_userinfo");
				queryUserInfoMap.put("sessionId",
						AppUtils.getDeviceId(MyApp.getInstance()));
				queryUserInfoMap.put("targetPhoneNum", phoneNumber);
				AppConfig.getInstance()
						.sendRequestWithDialog(this, queryCallback, 110,
								queryUserInfoMap, "正在查询用户信息...");
			} catch (Exception e) {
				
			}
		}

	}

	/**
	 * Keeps the background, text color, enabled flag and canSubmit in agreement, so the button
	 * handler can rely on canSubmit alone.
	 */
	private void refreshNextButton() {
		if (checkInput()) {
			nextButton.setBackgroundResource(R.drawable.normal_btn);
			nextButton.setTextColor(getResources().getColor(R.color.white));
			nextButton.setEnabled(true);
			canSubmit = true;
		} else {
			nextButton.setBackgroundResource(R.drawable.graybtn);
			nextButton.setTextColor(getResources().getColor(R.color.textgray));
			nextButton.setEnabled(false);
			canSubmit = false;
		}
	}

	/**
	 * The self-transfer check runs first and shows its dialog on every call while the field equals
	 * the logged-in user's number. The next check requires a payee, a name when the name field is
	 * visible, and an amount that does not end with a dot: for "12.", indexOf gives 2, which
	 * equals length - 1, so the amount is refused. For text without a dot, indexOf gives -1, which
	 * only equals length - 1 for empty text, and empty text is already rejected. This also keeps
	 * "." away from Double.valueOf in checkAmount.
	 */
	private boolean checkInput() {
		if(phoneEdit.getText().toString().equals(AppState.getInstance().getLoggedInUser().getPhoneNum())){
			showMessageDialog(getString(R.string.str_transfer_wallet_noself_alert));
			return false;
		}
		String moneyStr = moneyEdit.getText().toString();
		// 金额不能以小数点结尾
		if (payeeInfo == null
				|| (nameEdit.getVisibility() == View.VISIBLE && TextUtils
						.isEmpty(nameEdit.getText().toString()))
				|| moneyEdit.getText() == null
				|| TextUtils.isEmpty(moneyStr)
				|| moneyStr.indexOf('.')==moneyStr.length()-1
				) {
			return false;
		} else {
			return this.checkAmount();
		}
	}
	
	/**
	 * With a limit of 5000, "6000" shows the limit alert and fails, "0" fails without touching the
	 * alert, and "100" hides the alert and passes. Empty text hides the alert before any parsing
	 * takes place.
	 */
	private boolean checkAmount(){
		if(moneyEdit.getText().length() ==0){
			moneyAlertText.setVisibility(View.INVISIBLE);
			return false;
		}else{
			double amount = Double.valueOf(moneyEdit.getText().toString());
			if (amount > oneTimeLimit) {
				moneyAlertText.setText(MessageFormat.format(getString(R.string.str_transfer_wallet_payee_money_alert),oneTimeLimit));
				moneyAlertText.setVisibility(View.VISIBLE);
				return false;
			}
			else if (amount < 0.01) {
				return false;
			}else{
				moneyAlertText.setVisibility(View.INVISIBLE);
				return true;
			}			
		}
	}

	@Override
	public void onMessage(int to) {

		switch (to) {
		// Builds the order from the amount (parsed again), a fresh nonce as the client payment id,
		// the payee's name, number and account, and the remark. Request code 1003 is handled in
		// onActivityResult.
		case 909:
			TradeTarget order = new TradeTarget();
			order.setPayAmount(Double.valueOf(moneyEdit.getText().toString()));
			order.setClientPaymentId(AppUtils.generateNonce());
			order.setTargetRealName(payeeInfo.getRealName());
			order.setTargetPhoneNum(payeeInfo.getPhoneNum());
			order.setTargetId(payeeInfo.getAccount());
			order.setExtraMsg(remarkEdit.getText().toString());
			Intent it = new Intent(MyApp.getInstance(), CashierActivity.class);
			it.putExtra("payOrder", order);
			startActivityForResult(it, 1003);
			break;
		case 1701:
			Intent intentSelectPhone = new Intent(MyApp.getInstance(),
					SelectRechargeNumberActivity.class);
			startActivityForResult(intentSelectPhone,
					1001);
			break;
		case 1801:
			Intent intent_QRCode = new Intent(this, GeneralCaptureActivity.class);
			startActivityForResult(intent_QRCode, 1002);
			break;
		case 201:
			// AppState receives 908 through setCardOverJumpTo before OpenPaymentActivity starts.
			AppState.getInstance().setCardOverJumpTo(908);
			Intent openpaymentIntent = new Intent(MyApp.getInstance(),
					OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		WalletLogger.logDebug("MobileRechargeActivity onActivityResult requestCode:"
				+ requestCode + ",resultCode:" + resultCode);

		// Numbers from the picker (1001) and the scanner (1002) are validated, written to the
		// field and looked up directly, without waiting for focus loss; a successful lookup
		// replaces any earlier payee.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				String result = returnIntent
						.getStringExtra("key_selectrechargenumber");
				WalletLogger.logDebug("result phone number = " + result);
				if (AppUtils.isValidPhone(result)) {
					this.phoneEdit.setText(result);
					this.queryUserInfo(result);
				} else {
					this.showMessageDialog(
							getString(R.string.str_transfer_wallet_payee__message_phone_incorrect));
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				String result = returnIntent
						.getStringExtra(GeneralCaptureActivity.RESULT_KEY);
				WalletLogger.logDebug("result phone number = " + result);
				if (AppUtils.isValidPhone(result)) {
					this.phoneEdit.setText(result);
					this.queryUserInfo(result);
				} else {
					this.showMessageDialog(
							getString(R.string.str_transfer_wallet_payee__message_phone_incorrect));
				}
			}

		} else if (requestCode == 1003) {
			// Saves the returned trade with a copy of the payee, made by a JSON round trip. A
			// JSONException is only printed, and the result dialogs are still shown.
			if (resultCode == RESULT_OK) {
				JSONObject jsonbuff;
				try {
					jsonbuff = new JSONObject(
							returnIntent
									.getStringExtra("returnData"));
				
					TradeInfo tradeInfo = new TradeInfo(jsonbuff.getJSONObject("tradeInfo"));
					tradeInfo.setTarget(new UserInfo(payeeInfo.toJsonString()));
					SecureDbHelper.getInstance().saveTrade(tradeInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A payee without an account gets the one-button notice, and its OK button
				// finishes the screen; payees with an account get a two-button dialog chosen by
				// friendship.
				if(TextUtils.isEmpty(payeeInfo.getAccount())){// 收款人无账户
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));

					LinearLayout oneButtonLayout = (LinearLayout)layout.findViewById(R.id.layout_one_button);
					LinearLayout twoButtonLayout = (LinearLayout)layout.findViewById(R.id.layout_two_button);

					oneButtonLayout.setVisibility(View.VISIBLE);
					twoButtonLayout.setVisibility(View.GONE);

					Button btnOK = (Button)layout.findViewById(R.id.custom_dialog_ok);
					TextView txtMessage = (TextView)layout.findViewById(R.id.custom_dialog_message);
					TextView txtTitle = (TextView)layout.findViewById(R.id.custom_dialog_title);
					txtTitle.setText(R.string.str_transfer_success_nouser_title);
					txtMessage.setText(getString(R.string.str_transfer_success_notuser));
					btnOK.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							finish();
						}
					});

					// Non-cancelable, so the dialog can only be left through its buttons; it is
					// registered through addDialog before it is shown.
					Dialog dialog = new Dialog(this,R.style.customdialog);
					dialog.setContentView(layout);
					dialog.setCancelable(false);
					this.addDialog(dialog);
					dialog.show();
				}else{
					// For an existing friend, the invite button is relabeled to open ChatActivity
					// for the payee's jid, and the screen then finishes.
					if(GroupUtils.isFriendPhone(payeeInfo.getPhoneNum())){//已添加好友
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
						Button btnCancel = (Button)layout.findViewById(R.id.custom_dialog_cancel);
						Button btnInvite = (Button)layout.findViewById(R.id.custom_dialog_invite);
						btnInvite.setText(getString(R.string.str_transfer_success_chat));
						btnCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								finish();
							}
						});
						btnInvite.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(TransferWalletActivity.this,ChatActivity.class);
								i.putExtra("chatTo", GroupUtils.getJidByPhone(payeeInfo.getPhoneNum()));
								startActivity(i);
								finish();
							}
						});

						Dialog dialog = new Dialog(this,R.style.customdialog);
						dialog.setContentView(layout);
						dialog.setCancelable(false);
						this.addDialog(dialog);
						dialog.show();
					}else{//未添加好友
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
						Button btnCancel = (Button)layout.findViewById(R.id.custom_dialog_cancel);
						Button btnInvite = (Button)layout.findViewById(R.id.custom_dialog_invite);
						btnCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								finish();
							}
						});
						btnInvite.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showProgressDialog(TransferWalletActivity.this);
								AddFriendTask task = new AddFriendTask();
								task.setHandler(addFriendHandler);
								task.setPhoneNumber(payeeInfo.getPhoneNum());
								// The outcome arrives through addFriendHandler, which closes the screen.
								task.execute(new String[0]);
							}
						});

						Dialog dialog = new Dialog(this,R.style.customdialog);
						dialog.setContentView(layout);
						dialog.setCancelable(false);
						this.addDialog(dialog);
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Hiding the keyboard finishes the activity.
	 */
	@Override
	public void onKeyboardHidden() {
		this.finish();
	}
	/**
	 * The gesture callbacks consume nothing: each boolean callback returns false and the void ones
	 * are empty.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
