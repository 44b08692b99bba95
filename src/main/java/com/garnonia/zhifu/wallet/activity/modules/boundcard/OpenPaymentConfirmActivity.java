/*
 * Runs the confirmation step of opening card payment: it shows the chosen card, the masked owner
 * name and ID number and the bank's service phone, then takes a phone number and a 6-digit SMS
 * code. The send button asks for a code through BankCardRequest and starts a countdown; the next
 * button sends the full card number with the code. Both requests report to smsCallback, whose
 * success dialogs route through onMessage using AppState's card-over jump target. refreshState
 * relies on initView's extras and on initData's views and service-phone properties, so both must
 * run before it.
 */
package com.garnonia.zhifu.wallet.activity.modules.boundcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.request2.BankCardRequest;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo.BankCardsInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.ApplyStepOneSuccessActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayConfirmActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.RechargeActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.RechargeBankActivity;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.SendRedPacketInfoActivity;
import com.garnonia.zhifu.wallet.activity.modules.withdraw.WithdrawActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPaymentConfirmActivity extends GeneralStructuralActivity {
	private HeadTitleBar titleBar;
	private Button nextButton;

	private TextView agreementView;
	private TextView bankCardNumberView;
	private ImageView bankLogoView;
	private EditText phoneNumberEdit;
	private EditText smsCodeEdit;
	private TextView serviceTelView;
	private TextView userNameView;
	private TextView paperNumberView;
	private CheckBox agreeCheckBox;
	private Button smsSendButton;
	private String inputPhoneNum;
	private String sentPhoneNum;

	private boolean phoneValid = false;
	private boolean countingDown = false;

	private String cardNum;
	private String fullCardNum;
	private OpenPaymentActivity.BankCardInfo bankCardInfo;

	/**
	 * Passed to CreditApi.submitCreditStepOne when the jump target is 2001; on result state 1000
	 * it sends a local broadcast, opens ApplyStepOneSuccessActivity and closes every pending
	 * activity, this one included, since initView registered it. Other states do nothing.
	 */
	ResultCallback creditApplyCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int resultState, T result, int connRequestCode) {
			if (resultState == 1000) {
				// 提交成功，发送本地广播
				Intent successStepOne = new Intent("paymentbycredit_step_one_apply_successfully");
				LocalBroadcastManager.getInstance(OpenPaymentConfirmActivity.this).sendBroadcast(successStepOne);
				Intent i = new Intent(OpenPaymentConfirmActivity.this, ApplyStepOneSuccessActivity.class);
				startActivity(i);
				AppState.getInstance().finishPendingActivities();
			}
		}
	};

	/**
	 * One listener serves both the SMS-code request and the open-payment request, so its methods
	 * share this activity's fields.
	 */
	private BankCardRequest.OpenPaymentListener smsCallback = new BankCardRequest.OpenPaymentListener() {
		@Override
		public void onCheckCodeSuccess() {
			// Records the number the code went to; the next button compares the current text
			// against it, so editing the number after sending forces a new code.
			sentPhoneNum = inputPhoneNum;
		}

		@Override
		public void onFailure(String msg) {
			showMessageDialog(msg);
		}

		@Override
		public AccountRequest.BankCardListListener getBankCardListener() {
			// Its card-list hooks are empty, so this listener takes no action when the recharge
			// card list loads or fails.
			return new AccountRequest.BankCardListListener(AccountRequest.BusinessType.recharge) {
				@Override
				public void onBankCardsLoaded() {
				}

				@Override
				public void onBankCardsFailed() {
				}
			};
		}

		@Override
		public <T> void onRechargeCardsResponse(int resultState, T result, int connRequestCode) {
			// State 1000 shows a dialog that cannot be cancelled, so the only way out is its
			// button, which routes by the jump target. Any other state shows resultMsg from the
			// result's JSON text; if that text does not parse, only a stack trace is printed and
			// no dialog appears.
			if (1000 == resultState) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dialog work is posted with runOnUiThread because Android views may only
						// be touched on the UI thread.
						alertDialog = new AlertDialog.Builder(OpenPaymentConfirmActivity.this).create();
						alertDialog.setMessage(getString(R.string.str_boundcard_succeed));
						alertDialog.setCancelable(false);
						alertDialog.setButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onMessage(AppState.getInstance().getCardOverJumpTo());
							}
						});
						alertDialog.show();
					}
				});
			} else {
				try {
					String msg = (String) new JSONObject(result.toString()).get("resultMsg");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alertDialog = new AlertDialog.Builder(OpenPaymentConfirmActivity.this).create();
							alertDialog.setMessage(msg);
							alertDialog.setButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alertDialog.show();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onOpenPaymentSuccess() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialog = new AlertDialog.Builder(OpenPaymentConfirmActivity.this).create();
					alertDialog.setMessage(getString(R.string.str_boundcard_succeed));
					alertDialog.setButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With jump target 2001 the credit step-one request is sent only when
							// the user has exactly one bound card, using that card's id and
							// AppState's credit amount; with zero cards or more than one, the
							// click starts no request.
							if (AppState.getInstance().getCardOverJumpTo() == 2001) {
								if (AppState.getInstance().getLoggedInUser().getBankCardInfos().size() == 1) {
									CreditApi.submitCreditStepOne(OpenPaymentConfirmActivity.this,
											AppState.getInstance().getLoggedInUser().getBankCardInfos().get(0).getBankCardId(),
											AppState.getInstance().getPaymentByCreditAmount(), creditApplyCallback);
								}
							} else {
								// Any other target goes to onMessage, which clears the target
								// before routing.
								onMessage(AppState.getInstance().getCardOverJumpTo());
							}
						}
					});
					alertDialog.show();
				}
			});
		}

		@Override
		public <T> void onOpenPaymentResponse(int resultState, T result, int connRequestCode) {
			// State 1000 shows nothing from this method. 1027 and 1035 get fixed resource
			// messages. Every other state shows resultMsg from the JSON, falling back to the raw
			// result text when parsing fails.
			switch (resultState) {
			case 1000:
				break;
			case 1027:
				showMessageDialog(getResources().getString(R.string.str_reponse_error_1027_msg));
				break;
			case 1035:
				showMessageDialog(getResources().getString(R.string.str_reponse_error_1035_msg));
				break;
			default:
				try {
					String msg = (String) new JSONObject(result.toString()).get("resultMsg");
					showMessageDialog("服务器返回 ： " + msg);
				} catch (JSONException e) {
					e.printStackTrace();
					showMessageDialog("服务器返回 ： " + result);
				}
				break;
			}
		}

		@Override
		public Activity getActivity() {
			// Gives the request code the activity it needs as its host.
			return OpenPaymentConfirmActivity.this;
		}
	};

	/**
	 * Bank marks in upper case map to a bank name, and each mark plus "_SERVICETEL" maps to that
	 * bank's phone number; loaded from assets in initData.
	 */
	private Properties servicetelConfig = new Properties();

	@Override
	public void initView() {
		// Registering here lets finishPendingActivities close this screen together with the rest
		// of the binding flow.
		AppState.getInstance().addPendingActivity(this);
		// cardNum is only for display; fullCardNum is what the open-payment request sends.
		bankCardInfo = (OpenPaymentActivity.BankCardInfo) getIntent().getSerializableExtra("OpReportBankCardInfo");
		cardNum = getIntent().getStringExtra("cardNum");
		fullCardNum = getIntent().getStringExtra("cardNumAll");
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_openpay2);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.TextView_activity_openpay_title_str_new));

		bankLogoView = (ImageView) findViewById(R.id.ImageView_activity_openpay2_banklogo);
		bankCardNumberView = (TextView) findViewById(R.id.TextView_activity_openpay2_bankcardnumber);
		phoneNumberEdit = (EditText) findViewById(R.id.EditText_activity_openpay2_phonenumber);
		smsCodeEdit = (EditText) findViewById(R.id.EditText_activity_openpay2_smsCode);
		nextButton = (Button) findViewById(R.id.Button_activity_openpay2_next);
		serviceTelView = (TextView) findViewById(R.id.textview_activity_openpay2_bank_servicetel);
		userNameView = (TextView) findViewById(R.id.EditText_activity_openpay2_username);
		paperNumberView = (TextView) findViewById(R.id.EditText_activity_openpay2_papernumber);
		smsSendButton = (Button) findViewById(R.id.ImageButton_activity_openpay2_notecheck);
		agreeCheckBox = (CheckBox) findViewById(R.id.ImageButton_activity_openpay2_agreeCheckbox);
		// The agreement starts out checked, so only the phone number and the code have to be
		// filled in.
		agreeCheckBox.setChecked(true);
		agreementView = (TextView) findViewById(R.id.TextView_activity_openpay2_agreement);

		// Stays disabled until updateNextButton finds the phone number, code and agreement all
		// valid.
		nextButton.setEnabled(false);
		InputStream servicetelStream = null;
		try {
			// If the asset cannot be opened the error is only logged, the properties stay empty,
			// and refreshState falls back to the no-service-phone text.
			servicetelStream = getAssets().open("config_servicetel.properties");
			servicetelConfig.load(servicetelStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (servicetelStream != null) {
				try {
					servicetelStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void refreshState() {
		// Needs cardNum and bankCardInfo from initView, or this line throws.
		bankCardNumberView.setText("尾号" + cardNum + " " + bankCardInfo.cardType);
		User user = AppState.getInstance().getLoggedInUser();
		String idCardNum = user.getIdCardNo();
		String realName = user.getRealName();
		int realNameLength = realName.length();
		// mask all but the last character of the name
		String anonymousMark = "";
		// Only the last character stays visible: a three-character name shows two stars and its
		// last character, a one-character name shows unchanged, and an empty name shows a single
		// star.
		if (realNameLength > 0) {
			for (int num = 1; num < realNameLength; num++) {
				anonymousMark += "*";
			}
			userNameView.setText(anonymousMark + realName.substring(realNameLength - 1));
		} else{
			userNameView.setText("*");
		}

		// An 18-character ID shows its first 3 characters, 13 stars and its last 2; IDs of 3
		// characters or fewer leave the view's existing text.
		if (idCardNum.length() > 3) {
			paperNumberView.setText(idCardNum.substring(0, 3) + "*************" + idCardNum.substring(idCardNum.length() - 2));
		}
		// logo
		if (AppUtils.getBankLogoId(bankCardInfo.bankMark) != -1) {
			// getBankLogoId returns -1 for marks it does not know, and the image view then keeps
			// whatever the layout gave it.
			bankLogoView.setImageResource(AppUtils.getBankLogoId(bankCardInfo.bankMark));
		}
		// bank name
		String bankMark = bankCardInfo.bankMark.toUpperCase();
		// bank servicetel
		if (servicetelConfig != null) {
			// Both keys must exist; a mark with a name entry but no _SERVICETEL entry still gets
			// the fallback text.
			if (servicetelConfig.containsKey(bankMark) && servicetelConfig.containsKey(bankMark + "_SERVICETEL")) {
				String bankName = (String) servicetelConfig.get(bankMark);
				String serviceTel = (String) servicetelConfig.get(bankMark + "_SERVICETEL");
				serviceTelView.setText(bankName + getString(R.string.bankcard_recharge_servicetel_b) + serviceTel);
			} else
				serviceTelView.setText(getString(R.string.TextView_no_bank_servicetel));
		}
	}

	@Override
	public void initListeners() {
		// The countdown thread stores each remaining second in AppState, so a recreated screen
		// resumes from that value instead of starting a new 60-second wait.
		if (AppState.getInstance().getPendingIndex() > 0)
			runCountDown(AppState.getInstance().getPendingIndex());

		agreementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 203 opens the agreement without clearing the jump target (see onMessage).
				onMessage(203);
			}
		});
		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		smsSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored during a countdown or while phoneValid is false; phoneValid is
				// set as a side effect of isPhoneValid, which the text watcher calls.
				if (!countingDown && phoneValid) {
					inputPhoneNum = phoneNumberEdit.getText().toString();
					HashMap<String, String> checkCodeMap = new HashMap<String, String>();
					checkCodeMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					checkCodeMap.put("operationType", AppConfig.getOperationName(103));
					checkCodeMap.put("useType", "2");
					checkCodeMap.put("loginId", "");
					checkCodeMap.put("phoneNum", inputPhoneNum);
					BankCardRequest.requestCheckCode(OpenPaymentConfirmActivity.this, smsCallback, checkCodeMap);
					// The countdown starts right after the request is sent, before any reply
					// arrives.
					startSmsCountDown();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failure is shown. The code must have
				// been sent to the exact number now in the field.
				if (!isPhoneValid())
					showMessageDialog("手机号码错误");
				else if (sentPhoneNum == null)
					showMessageDialog("请发送短信验证码");
				else if (!sentPhoneNum.equals(phoneNumberEdit.getText().toString()))
					showMessageDialog("手机号码和获取短信验证码手机号码不同");
				else if (!isSmsCodeValid())
					showMessageDialog("验证码为6位");
				else if (!isAgreementChecked())
					showMessageDialog(getString(R.string.TextView_activity_openpay2_agreement_str_agree));
				else {
					HashMap<String, String> openPayMap = new HashMap<String, String>();
					openPayMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					openPayMap.put("operationType", AppConfig.getOperationName(112));
					openPayMap.put("bankCardNo", fullCardNum);
					openPayMap.put("smsCode", smsCodeEdit.getText().toString());
					BankCardRequest.requestOpenPayment(OpenPaymentConfirmActivity.this, smsCallback, openPayMap);
				}
			}
		});
		phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// updateNextButton also refreshes the send button's look through isPhoneValid.
				updateNextButton();

				// While counting down, CountDownTask owns the label. Otherwise it reads "send
				// again" when the field holds the number the code went to, and "send" when it does
				// not.
				if (!countingDown) {
					if (!phoneNumberEdit.getText().toString().equals(sentPhoneNum))
						smsSendButton.setText(getResources().getString(R.string.Button_openpay_smsSend));
					else
						smsSendButton.setText(getString(R.string.Button_openpay_smsSend_again));
				}

			}
		});
		smsCodeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		});
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateNextButton();
			}
		});
	}

	@Override
	public void onMessage(int message) {
		Intent intent = null;
		if (message == 203) {
			intent = new Intent(MyApp.getInstance(), OpenPayAgreementActivity.class);
			startActivity(intent);
			return;
		}
		// The jump target is reset before routing so a later binding does not reuse it; the
		// agreement link above keeps it.
		AppState.getInstance().setCardOverJumpTo(-1);
		// Each jump target picks the screen to open after binding. Every route except 203 closes
		// the pending activities, and the default route also sets the newbie-task preference to
		// true.
		switch (message) {
		case 501:
			intent = new Intent(MyApp.getInstance(), RechargeActivity.class);
			AppState.getInstance().setIsNewCard(true);
			AppState.getInstance().setBankCardSelect(0);
			startActivity(intent);
			AppState.getInstance().finishPendingActivities();
			break;
		case 502:
			intent = new Intent(MyApp.getInstance(), RechargeBankActivity.class);
			startActivity(intent);
			AppState.getInstance().finishPendingActivities();
			break;
		case 801:
			intent = new Intent(MyApp.getInstance(), WithdrawActivity.class);
			AppState.getInstance().setIsNewCard(true);
			AppState.getInstance().setBankCardSelect(0);
			// The card just bound: the binding appended it to the user's cards.
			ArrayList<BankCardInfo> cards = AppState.getInstance().getLoggedInUser().getBankCardInfos();
			// The card is read from the end of the user's card list and handed to
			// WithdrawActivity.
			intent.putExtra("BankCardInfo", cards.get(cards.size() - 1));
			startActivity(intent);
			AppState.getInstance().finishPendingActivities();
			break;
		case 908:
			reopen(TransferPayActivity.class);
			break;
		case 909:
			reopen(TransferPayConfirmActivity.class);
			break;
		case 1001:
			intent = new Intent(MyApp.getInstance(), BankCardsInfo.class);
			startActivity(intent);
			AppState.getInstance().finishPendingActivities();
			break;
		case 1301:
			AppState.getInstance().finishPendingActivities();
			break;
		case 1601:
		    reopen(SendRedPacketInfoActivity.class);
            break;
		case 1401:
			AppState.getInstance().finishPendingActivities();
		default:
			AppState.getInstance().finishPendingActivities();
			PreferenceUtils.putBoolean("NEWBIETASK_THREE_ISOVER", true);
			break;
		}
	}

	/**
	 * Back to the screen that asked for the card. One that closes with the card screens opens
	 * again with the extras it was started with; any other is still open below them.
	 */
	private void reopen(Class<? extends Activity> screen) {
		// Looks up the registered instance of that class; if there is none, the flow is only
		// closed.
		Activity asking = AppState.getInstance().getPendingActivity(screen);
		if (asking != null) {
			// The new instance is started with the old one's extras before finishPendingActivities
			// closes the old one with the rest of the flow.
			startActivity(new Intent(MyApp.getInstance(), screen).putExtras(asking.getIntent()));
		}
		AppState.getInstance().finishPendingActivities();
	}

	@Override
	public void onKeyboardHidden() {
		// Leaves the screen whenever the base class reports that the keyboard was hidden.
		finish();
	}

	private void startSmsCountDown() {
		// A fresh code locks the send button for 60 seconds.
		runCountDown(60);
	}

	/**
	 * The thread sleeps off the UI thread and posts each view change. Counting runs from count
	 * down to 0 inclusive, so 60 gives 61 labels over about 61 seconds.
	 */
	private void runCountDown(int count) {
		// Set before the thread starts, so a second tap arriving before the thread's first post is
		// still rejected.
		countingDown = true;
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						phoneNumberEdit.setEnabled(false);

						smsSendButton.setBackgroundResource(R.drawable.gray_button);
						smsSendButton.setTextColor(getResources().getColor(R.color.color_707070));

						countingDown = true;
					}
				});
				// A single task is reused and its seconds field is overwritten on each tick, so a
				// post that runs late shows the newest value.
				CountDownTask countDown = new CountDownTask();
				for (int i = count; i >= 0; i--) {
					countDown.seconds = i;

					// The last value stored is 0, so initListeners does not resume a countdown
					// that has already finished.
					AppState.getInstance().setPendingIndex(i);

					runOnUiThread(countDown);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Re-enables the phone field and picks the send label with the same rule as the
				// phone text watcher.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						phoneNumberEdit.setEnabled(true);

						smsSendButton.setBackgroundResource(R.drawable.green_button);
						smsSendButton.setTextColor(getResources().getColor(R.color.white));

						countingDown = false;

						if (!phoneNumberEdit.getText().toString().equals(sentPhoneNum))
							smsSendButton.setText(getResources().getString(R.string.Button_openpay_smsSend));
						else
							smsSendButton.setText(getString(R.string.Button_openpay_smsSend_again));
					}

				});
			}
		}.start();
	}

	private void updateNextButton() {
		// All three checks must pass; the button's color follows its enabled state.
		if (isPhoneValid() && isAgreementChecked() && isSmsCodeValid()) {
			nextButton.setBackgroundResource(R.drawable.normal_btn);
			nextButton.setTextColor(Color.WHITE);
			nextButton.setEnabled(true);
		} else {
			nextButton.setBackgroundResource(R.drawable.normal_btn2);
			nextButton.setTextColor(Color.BLACK);
			nextButton.setEnabled(false);
		}
	}

	public static boolean isNumeric(String str) {
		// Matches digits only, and also matches the empty string, which is why isSmsCodeValid
		// checks the length as well.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Besides answering, it updates phoneValid and the send button's color, except during a
	 * countdown, so it never overwrites the countdown's gray look.
	 */
	private boolean isPhoneValid() {
		boolean phoneNumValid = AppUtils.isValidPhone(phoneNumberEdit.getText().toString());
		if (!phoneNumValid) {
			if (!countingDown) {
				phoneValid = false;
				smsSendButton.setBackgroundResource(R.drawable.gray_button);
				smsSendButton.setTextColor(getResources().getColor(R.color.color_707070));
			}

			return false;
		} else {
			if (!countingDown) {
				phoneValid = true;
				smsSendButton.setBackgroundResource(R.drawable.green_button);
				smsSendButton.setTextColor(getResources().getColor(R.color.white));
			}

			return true;
		}
	}

	private boolean isSmsCodeValid() {
		String smsCodeStr = smsCodeEdit.getText().toString();
		// Accepts exactly six ASCII digits, for example a code of six digits passes and one of
		// five digits fails.
		return smsCodeStr.length() == 6 && isNumeric(smsCodeStr);
	}

	private boolean isAgreementChecked() {
		return agreeCheckBox.isChecked();
	}

	/**
	 * Sets the send button's label to the remaining seconds and is posted to the UI thread once
	 * per tick.
	 */
	class CountDownTask implements Runnable {
		int seconds;

		@Override
		public void run() {
			smsSendButton.setText("请等待" + seconds + "秒");
		}
	}

}
