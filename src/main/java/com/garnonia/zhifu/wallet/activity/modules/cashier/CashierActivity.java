/*
 * Runs a checkout screen where the user enters a payment password and pays an order from account
 * balance, a bank card, a credit line, or a mix of these. initView reads the order from the intent
 * and starts the bank card query. When the cards load, the balance is synced. For business orders
 * the credit line is also queried. Each option click recomputes the split through refreshSummary
 * and splitPaymentAmounts, then re-checks readiness through refreshSubmitButton and
 * isPaymentReady. Submitting fetches a timestamp and keys, and encryptAndPay sends one of four
 * requests chosen by the order's subclass. Replies return to payCallback by connId, where success
 * finishes the screen and failure shows resultDialog through messageHandler.
 */
package com.garnonia.zhifu.wallet.activity.modules.cashier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.bean.ActivityParticipant;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.BusinessInfo;
import com.garnonia.zhifu.wallet.activity.bean.PaymentInfo;
import com.garnonia.zhifu.wallet.activity.bean.RequestData;
import com.garnonia.zhifu.wallet.activity.bean.SerializableBean;
import com.garnonia.zhifu.wallet.activity.bean.TradeTarget;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.CheckedRelativeLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.BankCardListAdapter;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPayPassword;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller gets RESULT_OK with the raw server reply under "returnData" on success. It gets
 * RESULT_CANCELED when the user leaves through the title bar or the keyboard close. It gets -99
 * after the user confirms resultDialog.
 */
public class CashierActivity extends GeneralStructuralActivity {

	private HeadTitleBar titleBar;
	private CheckedRelativeLayout accountCheckBox;
	private CheckedRelativeLayout bankCardCheckBox;
	private CheckedRelativeLayout creditCheckBox;
	private LinearLayout bankCardLayout;
	private Button submitButton;
	private Button selectBankButton;
	private InterceptLinearLayout backLayout;
	private PAKeyBoardEditText passwordInput;
	/**
	 * Shows failure text from the pay flow. It acts only on what codes -4, -3, -2, -1 and 13, and
	 * ignores every other code.
	 */
	private Handler messageHandler;
	/**
	 * Handed to BankCardListAdapter in the card popup. Every message it receives is taken to mean
	 * a card was chosen, and the message contents are not read.
	 */
	private Handler uiHandler;
	private ResultCallback balanceCallback;
	private ResultCallback creditCallback;
	/**
	 * Receives the key reply and all four kinds of pay reply, and tells them apart by connId.
	 */
	private ExtendedResultCallback payCallback;

	/**
	 * Holds the order being paid. splitPaymentAmounts rewrites its balance, bank card and credit
	 * parts, and its card id, every time the summary refreshes.
	 */
	private PaymentInfo payOrder;
	private AlertDialog resultDialog; // 支付界面弹出框
	/**
	 * Stays null until a credit query reply parses. It is read only through the credit option,
	 * which becomes visible only after this value has been set.
	 */
	private Double creditAmount;

	private TextView payTypeText;
	private TextView payMoneyText;
	private TextView phoneText;
	private TextView accountAmountText;
	private TextView bankCardText;
	private TextView creditAmountText;
	private TextView summaryText;
	private TextView forgotPasswordText;
	private ImageView bankCardIcon;

	/**
	 * Does nothing; all setup happens in initView.
	 */
	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		// The caller must put a PaymentInfo under the "payOrder" extra. Its concrete subclass
		// later decides which pay request encryptAndPay builds.
		payOrder = (PaymentInfo) getIntent().getSerializableExtra("payOrder");
		setContentView(R.layout.activity_cashier);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.str_cashier_title));
		payTypeText = (TextView) findViewById(R.id.textView_transfer_payment);
		forgotPasswordText = (TextView) findViewById(R.id.txt_cashier_findpsw);
		payMoneyText = (TextView) findViewById(R.id.textView_transfer_payment_money);
		passwordInput = (PAKeyBoardEditText) findViewById(R.id.editText_transfer_payment_password);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		phoneText = (TextView) findViewById(R.id.textView_transfer_payment_phonenumber);
		accountAmountText = (TextView) findViewById(R.id.textview_account_amount);
		bankCardText = (TextView) findViewById(R.id.textview_bankcard);
		creditAmountText = (TextView) findViewById(R.id.textview_credit_amount);
		summaryText = (TextView) findViewById(R.id.textview_pay_summary);
		accountCheckBox = (CheckedRelativeLayout) findViewById(R.id.checkedrelativelayout_account_amount);
		bankCardCheckBox = (CheckedRelativeLayout) findViewById(R.id.checkedrelativelayout_bankcard);
		bankCardLayout = (LinearLayout) findViewById(R.id.linearLayout_bankcard);
		creditCheckBox = (CheckedRelativeLayout) findViewById(R.id.checkedrelativelayout_credit_amount);
		bankCardIcon = (ImageView) findViewById(R.id.imageview_bankcard_icon);
		submitButton = (Button) findViewById(R.id.button_transfer_payment_ok);
		selectBankButton = (Button) findViewById(R.id.button_select_bank);

		// 初始化
		addBinding(new PropertyBinding(AppState.getInstance().getLoggedInUser(), "getAvailableBalanceFloored", accountAmountText, "setText", CharSequence.class,
				new DecimalFormat("0.00")));
		phoneText.setText(AppState.getInstance().getLoggedInUser().getPhoneNum());
		// Shows the amount with exactly two decimals, so 12.5 becomes "12.50".
		payMoneyText.setText(new DecimalFormat("0.00").format(payOrder.getPayAmount()));
		if (!TextUtils.isEmpty(payOrder.getOrderTitle())) {
			payTypeText.setText(payOrder.getOrderTitle());
		}
		// Hides the payee name and phone rows only when both values are empty. If only one is
		// present, both rows stay visible and the other is left blank.
		if (TextUtils.isEmpty(payOrder.getMaskedTargetRealName()) && TextUtils.isEmpty(payOrder.getMaskedPhoneNum())) {
			((TextView) findViewById(R.id.textView_transfer_payment_targetname)).setVisibility(android.view.View.GONE);
			((TextView) findViewById(R.id.textView_transfer_payment_target_phonenumber)).setVisibility(android.view.View.GONE);
		} else {
			((TextView) findViewById(R.id.textView_transfer_payment_targetname)).setText(payOrder.getMaskedTargetRealName());
			((TextView) findViewById(R.id.textView_transfer_payment_target_phonenumber)).setText(payOrder.getMaskedPhoneNum());
		}

		// 支付完成结果对话框
		resultDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title)).setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

			// The only way to close the result dialog. It also closes the screen with result code
			// -99, so the user cannot retry after a failure message without reopening the cashier.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resultDialog.isShowing()) {
					resultDialog.dismiss();
					setResult(-99);
					finish();
				}
			}
		}).create();
		// With both flags off, neither an outside touch nor the back key dismisses the dialog, so
		// the confirm button is the only path to the -99 result.
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.setCancelable(false);

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Passes false so that picking a card from the popup does not start
						// another balance query.
						refreshBankCard(false); // 刷新银行卡信息
						if (bankPopup != null && bankPopup.isShowing()) {
							bankPopup.dismiss();
						}
						bankCardCheckBox.setChecked(true);
						selectBankButton.setBackgroundResource(R.drawable.bank_card_select_down);
						creditCheckBox.setChecked(false);
						// Leaves the balance checked when it alone cannot cover the amount, so
						// balance and card combine. For example, with a balance of 30 and a
						// payment of 50, the balance stays checked and the card covers 20.
						if (AppState.getInstance().getLoggedInUser().getAvailableBalance() >= payOrder.getPayAmount()) {
							accountCheckBox.setChecked(false);
						}
						refreshSummary();
						refreshSubmitButton();
					}
				});
			}
		};

		// Codes -4 and -3 come from onComplete and onMessage, -2 from an unparsable reply, and -1
		// and 13 carry the server's resultMsg. Codes -1 and 13 are displayed the same way.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -4:
				case -3:
				case -2:
				case -1:
				case 13:
					refreshSubmitButton();
					// While the screen is paused the message is dropped, not queued, so it is
					// never shown later. The submit button is still re-evaluated.
					if (!isPaused()) {
						resultDialog.setMessage(msg.obj.toString());
						resultDialog.show();
					}
					break;
				}
			}
		};

		// Code 1000 means success. The new balance is read from AppState's logged-in user rather
		// than from result, so the query is expected to have stored it there first.
		balanceCallback = new ResultCallback() {

			@Override
			public <T> void onResult(int resultCode, T result, int connId) {
				if (1000 == resultCode) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A balance of at least 0.01 preselects the balance option. Anything
							// lower disables it for this visit, because nothing in this screen
							// enables it again.
							if (AppState.getInstance().getLoggedInUser().getAvailableBalance() >= 0.01) {
								accountCheckBox.setChecked(true);
							} else {
								accountCheckBox.setEnabled(false);
							}
							refreshSummary();
						}
					});
				} else {
					showMessageDialog("网络通信失败，请稍后再试");
				}
			}
		};

		// Parses the credit reply. creditAmount is stored whatever the status is, but the credit
		// option appears only when creditStatus is 7. A JSONException is printed and leaves the
		// option hidden.
		creditCallback = new ResultCallback() {

			@Override
			public <T> void onResult(int resultCode, T result, int connId) {
				if (1000 == resultCode) {
					try {
						JSONObject jsonbuff = new JSONObject(result.toString());
						creditAmount = jsonbuff.getDouble("availableCreditAmount");
						if (jsonbuff.getInt("creditStatus") == 7) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									creditCheckBox.setVisibility(android.view.View.VISIBLE);
									// Uses String.valueOf, so 1500 shows as "1500.0" rather than
									// the two-decimal form used for the payment amount.
									creditAmountText.setText(String.valueOf(creditAmount));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showMessageDialog("网络通信失败，请稍后再试");
				}
			}
		};

		// Stores the selected card index in AppState. Index 0 picks the first recharge card, and
		// -1 means no card. The rest of the class treats any value above -1 as a valid selection.
		bankCardsListener = new AccountRequest.BankCardListListener(AccountRequest.BusinessType.recharge) {

			@Override
			public void onBankCardsLoaded() {
				super.onBankCardsLoaded();
				if (AppState.getInstance().getLoggedInUser().getRechargeCardInfos().size() > 0) {
					AppState.getInstance().setBankCardSelect(0);
				} else {
					AppState.getInstance().setBankCardSelect(-1);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 银行卡信息
						refreshBankCard(true);
					}
				});
			}

			@Override
			public void onBankCardsFailed() {
				super.onBankCardsFailed();
				// A failed card query shows the error dialog and skips the balance sync, so the
				// balance option keeps its layout state.
				showMessageDialog("网络通信失败，请稍后再试");
			}

		};

		// Starts the startup chain: the card list loads, refreshBankCard(true) runs, then
		// syncAccountBalance, and finally balanceCallback calls refreshSummary.
		AccountRequest.queryBankCardsWithMessage(this, bankCardsListener, AccountRequest.BusinessType.recharge, "正在获取银行卡信息...");

		// 信用卡
		creditCheckBox.setVisibility(android.view.View.GONE);
		// The first matching instanceof wins. The branches are checked in the same order as
		// encryptAndPay. Only BusinessInfo orders query credit, so only they can ever show the
		// credit option.
		if (payOrder instanceof ActivityParticipant) {
			// 平台活动
		} else if (payOrder instanceof BusinessInfo) {
			// 平台缴费
			queryCreditBalance();
		} else if (payOrder instanceof TradeTarget) {
			// 直接转账
		} else if (payOrder instanceof SerializableBean) {
			// 还款
		}
	}

	@Override
	public void initCallbacks() {
		// 键盘类型
		passwordInput.setInputMethod(2);
		// Masks the characters typed into the password field.
		passwordInput.setPassword(true);
	}

	@Override
	public void initListeners() {
		// connIds 116, 124 and 143 are the ids that payTransfer, payActivity and payRepayment send
		// with. 120 carries the timestamp and keys, and 131 is handled like the other pay replies.
		payCallback = new ExtendedResultCallback() {
			@Override
			public <T> void onResult(int responseCode, T result, int connId) {
				isPaymentReady();
				switch (connId) {
				// On success this case refreshes the balance and marks the stored transfer request
				// "Success" under its clientPaymentId. For ids beginning "PPID_" it also sets the
				// preference flag "PretestPaymentId" plus the id.
				case 116:
					dismissProgressDialog();
					if (1000 == responseCode) {
						WalletLogger.logDebug("pay success");
						AccountRequest.queryBalance(null);
						// If the reply lacks clientPaymentId, cpId stays empty. Then the status
						// update receives "" and the "PPID_" check is false.
						String cpId = "";
						try {
							cpId = (String) new JSONObject(result.toString()).get("clientPaymentId");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppState.getInstance().updatePayRequestStatus(cpId, "Success");
						if (cpId.startsWith("PPID_")) {
							PreferenceUtils.putBoolean("PretestPaymentId" + cpId, true);
						}
						Intent ti = new Intent();
						ti.putExtra("returnData", result.toString());
						// The raw response is passed back to the caller as returnData.
						setResult(RESULT_OK, ti);
						finish();
						return;
					}
					// Code 1037 replaces the order's clientPaymentId with a fresh nonce, so the
					// next submission carries a different id from the one just rejected.
					if (1037 == responseCode) {
						payOrder.setClientPaymentId(AppUtils.generateNonce());
					}
					try {
						refreshSubmitButton();
						// When the reply has a resultMsg, it is shown as what -1. A reply that is
						// not JSON or has no resultMsg falls to the generic message as what -2.
						String resultMsg = (String) new JSONObject(result.toString()).get("resultMsg");
						Message message = new Message();
						message.what = -1;
						message.obj = resultMsg;
						messageHandler.sendMessage(message);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = -2;
						message.obj = getString(R.string.str_normal_error_message);
						messageHandler.sendMessage(message);
						return;
					}

				// On success the progress dialog is deliberately left open. The pay reply that
				// follows the encryptAndPay call is what dismisses it.
				case 120:
					if (1000 == responseCode) {
						WalletLogger.logDebug("get Public key success");
						try {
							JSONObject jsonbuff = new JSONObject(result.toString());
							String ts = (String) jsonbuff.get("timestamp");
							String k1_n = (String) jsonbuff.get("securityPublicKey");
							String k2_n = (String) jsonbuff.get("controllerPublicKey");
							encryptAndPay(ts, k1_n, k2_n);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							Message message = new Message();
							message.what = -2;
							message.obj = getString(R.string.str_normal_error_message);
							messageHandler.sendMessage(message);
							return;
						}
					}
					// Reached only for a non-1000 key reply, which ends the attempt before any pay
					// request is sent.
					dismissProgressDialog();
					try {
						refreshSubmitButton();
						String resultMsg = (String) new JSONObject(result.toString()).get("resultMsg");
						Message message = new Message();
						message.what = -1;
						message.obj = resultMsg;
						messageHandler.sendMessage(message);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = -2;
						message.obj = getString(R.string.str_normal_error_message);
						messageHandler.sendMessage(message);
						return;
					}

				// Unlike the transfer case, the activity request's stored status is not updated
				// here on success.
				case 124:
					dismissProgressDialog();
					if (1000 == responseCode) {
						WalletLogger.logDebug("pay activity success");
						AccountRequest.queryBalance(null); // 同步账户余额
						Intent ai = new Intent();
						ai.putExtra("returnData", result.toString());
						setResult(RESULT_OK, ai);
						finish();
						return;
					}
					if (1037 == responseCode) {
						payOrder.setClientPaymentId(AppUtils.generateNonce());
					}
					try {
						refreshSubmitButton();
						String resultMsg = (String) new JSONObject(result.toString()).get("resultMsg");
						Message message = new Message();
						// Uses what 13 instead of -1. messageHandler treats both the same.
						message.what = 13;
						message.obj = resultMsg;
						messageHandler.sendMessage(message);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = -2;
						message.obj = getString(R.string.str_normal_error_message);
						messageHandler.sendMessage(message);
						return;
					}
				// Same flow as the activity case. Success finishes with the reply, 1037 renews the
				// payment id, and failures show as what 13.
				case 131:
					dismissProgressDialog();
					if (1000 == responseCode) {
						WalletLogger.logDebug("pay business success");
						AccountRequest.queryBalance(null);
						Intent bi = new Intent();
						bi.putExtra("returnData", result.toString());
						setResult(RESULT_OK, bi);
						finish();
						return;
					}
					if (1037 == responseCode) {
						payOrder.setClientPaymentId(AppUtils.generateNonce());
					}
					try {
						refreshSubmitButton();
						String resultMsg = (String) new JSONObject(result.toString()).get("resultMsg");
						Message message = new Message();
						message.what = 13;
						message.obj = resultMsg;
						messageHandler.sendMessage(message);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = -2;
						message.obj = getString(R.string.str_normal_error_message);
						messageHandler.sendMessage(message);
						return;
					}
				// These branches use break instead of return, so the shared dismiss-and-refresh
				// after the switch also runs, even after finish.
				case 143:
					dismissProgressDialog();
					if (1000 == responseCode) {
						WalletLogger.logDebug("pay business success");
						AccountRequest.queryBalance(null); // 同步账户余额
						Intent ri = new Intent();
						ri.putExtra("returnData", result.toString());
						setResult(RESULT_OK, ri);
						finish();
						break;
					}
					if (1037 == responseCode) {
						payOrder.setClientPaymentId(AppUtils.generateNonce());
					}
					try {
						refreshSubmitButton();
						String resultMsg = (String) new JSONObject(result.toString()).get("resultMsg");
						Message message = new Message();
						message.what = -1;
						message.obj = resultMsg;
						messageHandler.sendMessage(message);
						break;
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = -2;
						message.obj = getString(R.string.str_normal_error_message);
						messageHandler.sendMessage(message);
						break;
					}
				// An unknown connId only gets the dismiss and refresh that follow the switch.
				default:
					break;
				}
				// Reached only through a break, from case 143 or the default.
				dismissProgressDialog();
				refreshSubmitButton();
			}

			// Treated as a failure. It dismisses progress and shows the generic message as what
			// -4.
			@Override
			public void onComplete() {
				dismissProgressDialog();
				Message message = new Message();
				message.what = -4;
				message.obj = getString(R.string.str_normal_error_message);
				messageHandler.sendMessage(message);
			}

			// Ignores resultCode and msg, and always shows the generic error text as what -3.
			@Override
			public void onMessage(int resultCode, int conId, String msg) {
				dismissProgressDialog();
				Message message = new Message();
				message.what = -3;
				message.obj = getString(R.string.str_normal_error_message);
				messageHandler.sendMessage(message);
			}

		};

		// Disables the button at once so a second tap cannot start another request. The failure
		// paths re-enable it through refreshSubmitButton once the password and choices still
		// qualify.
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgressDialog(CashierActivity.this);
				WalletHelper.queryPublicKey(CashierActivity.this, payCallback);
				submitButton.setEnabled(false);
				submitButton.setBackgroundResource(R.drawable.graybtn);
			}

		});

		selectBankButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the card picker only when a card is selected, which, as the card list load
				// sets it, means at least one recharge card exists.
				if (AppState.getInstance().getBankCardSelect() > -1) {
					showBankPopup();
				}
			}
		});

		forgotPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CashierActivity.this, FindPayPassword.class);
				startActivity(intent);
			}
		});

		// After the toggle, the card and credit options are cleared only if the balance alone
		// covers the amount. For example, with a balance of 100 and a payment of 80 both are
		// cleared. With a balance of 30 and a payment of 80 they stay checked to cover the rest.
		accountCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				accountCheckBox.toggle();
				if (accountCheckBox.isChecked() && AppState.getInstance().getLoggedInUser().getAvailableBalance() >= payOrder.getPayAmount()) {
					bankCardCheckBox.setChecked(false);
					creditCheckBox.setChecked(false);
				}
				refreshSummary();
				refreshSubmitButton();
			}
		});

		bankCardCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no recharge cards and no selection, the tap opens OpenPaymentActivity
				// instead of toggling. The option therefore cannot be checked without a card.
				if (AppState.getInstance().getLoggedInUser().getRechargeCardInfos().size() == 0 && AppState.getInstance().getBankCardSelect() < 0) {
					Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
					startActivity(openpaymentIntent);
				} else {
					bankCardCheckBox.toggle();
					// Card and credit are mutually exclusive. Checking the card always clears
					// credit, but it clears the balance only when the balance alone would cover
					// the payment.
					if (bankCardCheckBox.isChecked()) {
						creditCheckBox.setChecked(false);
						if (AppState.getInstance().getLoggedInUser().getAvailableBalance() >= payOrder.getPayAmount()) {
							accountCheckBox.setChecked(false);
						}
					}
					refreshSummary();
					refreshSubmitButton();
				}
			}
		});

		creditCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Mirrors the card handler. Credit clears the card, and clears the balance only if
				// creditAmount alone covers the amount.
				creditCheckBox.toggle();
				if (creditCheckBox.isChecked()) {
					bankCardCheckBox.setChecked(false);
					if (creditAmount >= payOrder.getPayAmount()) {
						accountCheckBox.setChecked(false);
					}
				}
				refreshSummary();
				refreshSubmitButton();
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaving through the title bar also returns RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Each edit re-checks readiness, so the button enables as the password reaches 6
		// characters and disables again past 16.
		TextWatcher checkBtnState = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires after every change, including deletions.
				refreshSubmitButton();
			}

		};
		passwordInput.addTextChangedListener(checkBtnState);
	}

	/**
	 * Builds the popup once and reuses it on later opens, together with its list and adapter. The
	 * adapter reports picks through uiHandler. Tapping the blank area closes the popup without
	 * changing the selection.
	 */
	private void showBankPopup() {
		if (bankPopup == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.popwindow_listview, null);
			bankListView = (ListView) v.findViewById(R.id.listView_selectbank);
			bankListView.setAdapter(new BankCardListAdapter(this, uiHandler, 1));
			RelativeLayout blankLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout_blank);
			blankLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bankPopup.dismiss();
				}
			});
			bankPopup = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
		// These settings are reapplied on every show, not only when the popup is first built.
		bankPopup.setBackgroundDrawable(new BitmapDrawable());
		bankPopup.setFocusable(true);
		bankPopup.update();
		bankPopup.showAtLocation(passwordInput.getRootView(), Gravity.CENTER_VERTICAL, 0, 0);
	}

	// 加密并支付
	private void encryptAndPay(String ts, String k1_n, String k2_n) {
		// Encrypts the typed password with the timestamp and both keys from the 120 reply. Only
		// this encrypted form is placed in the pay requests.
		String paypassword = passwordInput.encrypt(ts, k1_n, k2_n);
		// 支付请求
		if (payOrder instanceof ActivityParticipant) {
			// If payOrder matches none of the four types, no request is sent. The progress dialog
			// then stays open and the button stays disabled.
			payActivity(paypassword);
		} else if (payOrder instanceof BusinessInfo) {
			payBusiness(paypassword);
		} else if (payOrder instanceof TradeTarget) {
			payTransfer(paypassword);
		} else if (payOrder instanceof SerializableBean) {
			payRepayment(paypassword);
		}
	}
	
	/**
	 * Sends the split amounts through ActivityRequestManager rather than AppConfig. The request is
	 * not recorded in AppState's pay request list.
	 */
	private void payBusiness(String encryptedPassword){
		BusinessInfo businessOrder = (BusinessInfo) payOrder;
		ActivityRequestManager.PaymentRequest payBusinessReq = new ActivityRequestManager.PaymentRequest();
		payBusinessReq.setBusinessType(businessOrder.getBusinessType());
		payBusinessReq.setExtraInfo(businessOrder.getExtraInfo());
		payBusinessReq.setBalanceAmount(businessOrder.getBalancePayAmount().doubleValue());
		payBusinessReq.setBankCardAmount(businessOrder.getBankCardPayAmount().doubleValue());
		payBusinessReq.setCreditAmount(businessOrder.getCreditPayAmount().doubleValue());
		payBusinessReq.setBankCardId(businessOrder.getBankCardId());
		payBusinessReq.setPaymentPassword(encryptedPassword);
		payBusinessReq.setClientPaymentId(businessOrder.getClientPaymentId());
		ActivityRequestManager.getInstance().send(CashierActivity.this, payCallback, payBusinessReq);
	}
	
	// 直接转账
	private void payTransfer(String encryptedPassword) {
		// Sends the payee's name, id and phone together, and only when the real name is non-empty.
		// payAmount carries just the balance part, while bankCardPayAmount carries the card part.
		TradeTarget transferOrder = (TradeTarget) payOrder;
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_pay");
		requestMap.put("paymentScenes", String.valueOf(transferOrder.getPaymentScenes())); // 支付场景
		if (!TextUtils.isEmpty(transferOrder.getTargetRealName())) {
			requestMap.put("targetRealName", transferOrder.getTargetRealName()); // 收款方真实姓名
			requestMap.put("targetId", transferOrder.getTargetId()); // 收款方ID
			requestMap.put("targetPhoneNum", transferOrder.getTargetPhoneNum()); // 收款方电话号码
		}
		if (!TextUtils.isEmpty(transferOrder.getExtraMsg())) {
			requestMap.put("extraMsg", transferOrder.getExtraMsg()); // 转账时写的话
		}
		requestMap.put("payAmount", String.valueOf(transferOrder.getBalancePayAmount())); // 付款金额
		requestMap.put("payPassword", encryptedPassword); // 付款密码
		requestMap.put("clientPaymentId", transferOrder.getClientPaymentId());
		requestMap.put("bankCardPayAmount", String.valueOf(transferOrder.getBankCardPayAmount()));
		requestMap.put("bankCardId", transferOrder.getBankCardId()); // 选中银行卡id

		// Records the request with status "Send in" under its clientPaymentId. The 116 success
		// branch later looks it up by the same id and marks it "Success".
		RequestData newRequestInfo = new RequestData();
		newRequestInfo.setStatus("Send in");
		newRequestInfo.setRequestId(requestMap.get("clientPaymentId"));
		newRequestInfo.setRequestMap(requestMap);
		AppState.getInstance().addPayRequest(newRequestInfo);
		AppConfig.getInstance().sendRequest(CashierActivity.this, payCallback, 116, newRequestInfo.getRequestMap());
	}

	// 平台活动
	private void payActivity(String encryptedPassword) {
		// Built like the transfer request but with different keys, such as "paymentPassword" and
		// "balanceAmt", and it carries the activity id and nickname. It is tracked in AppState and
		// answered under connId 124.
		ActivityParticipant activityOrder = (ActivityParticipant) payOrder;
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_pay_activity");
		requestMap.put("activityId", activityOrder.getActivityId()); // 活动id
		requestMap.put("paymentPassword", encryptedPassword); // 支付密码
		requestMap.put("participentNickname", activityOrder.getParticipantNickName()); // 支付昵称
		requestMap.put("clientPaymentId", activityOrder.getClientPaymentId()); // 支付id
		requestMap.put("balanceAmt", String.valueOf(activityOrder.getBalancePayAmount())); // 账户余额
		requestMap.put("bankCardAmt", String.valueOf(activityOrder.getBankCardPayAmount())); // 银行卡金额
		requestMap.put("bankCardId", activityOrder.getBankCardId()); // 选中银行卡id

		RequestData newRequestInfo = new RequestData();
		newRequestInfo.setStatus("Send in");
		newRequestInfo.setRequestId(requestMap.get("clientPaymentId"));
		newRequestInfo.setRequestMap(requestMap);
		AppState.getInstance().addPayRequest(newRequestInfo);
		AppConfig.getInstance().sendRequest(CashierActivity.this, payCallback, 124, newRequestInfo.getRequestMap());
	}
	
	// 信用卡还款
	private void payRepayment(String encryptedPassword) {
		// The operation name comes from AppConfig for id 143. Unlike the transfer and activity
		// requests, this one is sent without being recorded in AppState.
		SerializableBean repaymentOrder = (SerializableBean) payOrder;
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", AppConfig.getOperationName(143));
		requestMap.put("balanceAmt", String.valueOf(repaymentOrder.getBalancePayAmount())); // 付款金额
		requestMap.put("bankCardAmt", String.valueOf(repaymentOrder.getBankCardPayAmount())); // 银行卡支付金额
		requestMap.put("bankCardId", repaymentOrder.getBankCardId()); // 银行卡ID
		requestMap.put("payPassword", encryptedPassword); // 付款密码
		requestMap.put("clientPaymentId", repaymentOrder.getClientPaymentId()); // 请求ID
		AppConfig.getInstance().sendRequest(CashierActivity.this, payCallback, 143, requestMap);
	}

	// 更新金额
	private void splitPaymentAmounts() {
		// Clears the amounts, then applies the checked, visible options. The balance branch, when
		// enough, covers everything. The card or credit branch takes the remainder after the value
		// from getAvailableBalanceFloored, or the whole amount when the balance is unchecked.
		payOrder.resetAmounts();
		if (accountCheckBox.getVisibility() == android.view.View.VISIBLE && accountCheckBox.isChecked()) {
			// When the balance is short, only the value from getAvailableBalanceFloored goes to
			// the balance part. The card or credit branch below fills the rest.
			if (payOrder.getPayAmount() > AppState.getInstance().getLoggedInUser().getAvailableBalance()) {
				payOrder.setBalancePayAmount(AppState.getInstance().getLoggedInUser().getAvailableBalanceFloored());
			} else {
				payOrder.setBalancePayAmount(payOrder.getPayAmount());
				payOrder.setBankCardPayAmount(0.0);
			}
		}
		// Requires a valid card index. The chosen card's id is stored on the order, and the index
		// is read from AppState.
		if (bankCardCheckBox.getVisibility() == android.view.View.VISIBLE && bankCardCheckBox.isChecked() && AppState.getInstance().getBankCardSelect() > -1) {
			payOrder.setBankCardId(AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect()).getBankCardId());
			if (accountCheckBox.getVisibility() == android.view.View.VISIBLE && accountCheckBox.isChecked()) {// 计算余额的浮点数问题
				// Subtracts through decimal strings instead of doubles. For example, a payment of
				// 0.3 minus a balance of 0.1 yields exactly 0.2, whereas double subtraction gives
				// 0.19999999999999998.
				BigDecimal b = new BigDecimal(String.valueOf(payOrder.getPayAmount())).subtract(new BigDecimal(String.valueOf(AppState.getInstance().getLoggedInUser().getAvailableBalanceFloored())));
				payOrder.setBankCardPayAmount(b.doubleValue());
			} else {
				payOrder.setBalancePayAmount(0.0);
				payOrder.setBankCardPayAmount(payOrder.getPayAmount());
			}
		}
		// Follows the same rules as the card branch. Since the handlers keep credit and card
		// apart, at most one of the two branches normally assigns a remainder.
		if (creditCheckBox.getVisibility() == android.view.View.VISIBLE && creditCheckBox.isChecked()) {
			if (accountCheckBox.getVisibility() == android.view.View.VISIBLE && accountCheckBox.isChecked()) {
				BigDecimal b = new BigDecimal(String.valueOf(payOrder.getPayAmount())).subtract(new BigDecimal(String.valueOf(AppState.getInstance().getLoggedInUser().getAvailableBalanceFloored())));
				payOrder.setCreditPayAmount(b.doubleValue());
			} else {
				payOrder.setBalancePayAmount(0.0);
				payOrder.setCreditPayAmount(payOrder.getPayAmount());
			}
		}
	}

	// 更新摘要
	private void refreshSummary() {
		// Recomputes the split first, so the summary always matches the current checkboxes. Only
		// parts above zero are appended.
		splitPaymentAmounts();
		String message = "";
		if (payOrder.getBalancePayAmount() > 0) {
			message += MessageFormat.format(getString(R.string.str_cashier_account_pay), payOrder.getBalancePayAmount());
		}
		if (payOrder.getBankCardPayAmount() > 0) {
			message += MessageFormat.format(getString(R.string.str_cashier_bank_pay), payOrder.getBankCardPayAmount());
		}
		if (payOrder.getCreditPayAmount() > 0) {
			message += MessageFormat.format(getString(R.string.str_cashier_credit_pay), payOrder.getCreditPayAmount());
		}
		// If no part is above zero, the no-selection alert is shown instead.
		if (message.length() == 0) {
			summaryText.setText(R.string.str_cashier_noneselection_alert);
		} else {
			summaryText.setVisibility(android.view.View.VISIBLE);
			// Drops the last character of the joined text.
			summaryText.setText(message.substring(0, message.length() - 1));
		}
	}

	// 更新提交按钮
	private void refreshSubmitButton() {
		// Posted to the UI thread so that it can be called from the network callbacks as well as
		// from click handlers.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPaymentReady()) {
					submitButton.setEnabled(true);
					submitButton.setBackgroundResource(R.drawable.normal_btn);
					submitButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.graybtn);
					submitButton.setTextColor(getResources().getColor(R.color.textgray));
				}
			}
		});
	}

	// 是否支付就绪
	private boolean isPaymentReady() {
		// The password must have 6 to 16 characters. Then either a selected card or a balance that
		// covers everything is enough. Otherwise a visible, checked credit line must cover the
		// amount, alone or together with the value from getAvailableBalanceFloored when the
		// balance is checked. For example, with credit 40, balance 15 and a payment of 50, the
		// total is 55 and the payment is ready.
		if (passwordInput.getPassLength() >= 6 && passwordInput.getPassLength() <= 16) {
			if ((bankCardCheckBox.isChecked() && AppState.getInstance().getBankCardSelect() > -1) || (accountCheckBox.isChecked() && AppState.getInstance().getLoggedInUser().getAvailableBalance() >= payOrder.getPayAmount())) {
				return true;
			} else if (creditCheckBox.getVisibility() == android.view.View.VISIBLE && creditCheckBox.isChecked()) {
				if (accountCheckBox.isChecked()) {
					BigDecimal b = new BigDecimal(String.valueOf(creditAmount));
					BigDecimal a = new BigDecimal(String.valueOf(AppState.getInstance().getLoggedInUser().getAvailableBalanceFloored()));
					double amountCanBeUsed = b.add(a).doubleValue();
					if (amountCanBeUsed >= payOrder.getPayAmount()) {
						return true;
					}
				} else if (creditAmount >= payOrder.getPayAmount()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Queries the balance while showing a progress message. balanceCallback then sets the balance
	 * option and refreshes the summary.
	 */
	private void syncAccountBalance() {
		AccountRequest.queryBalanceWithMessage(balanceCallback, "正在同步账户信息...");
	}

	// 刷新银行卡信息
	private void refreshBankCard(boolean updateBalance) {
		// Describes the selected card as "尾号" plus its last four digits, followed by the credit or
		// debit string for type "C" or "D". Any other type adds no suffix.
		if (AppState.getInstance().getBankCardSelect() > -1) {
			bankCardIcon.setVisibility(android.view.View.VISIBLE);
			BankCardInfo bi = AppState.getInstance().getLoggedInUser().getRechargeCardInfos().get(AppState.getInstance().getBankCardSelect());
			String cardDesc = "尾号" + bi.getBankCardNum().substring(bi.getBankCardNum().length() - 4, bi.getBankCardNum().length());
			String bankCardType = bi.getBankCardType();
			if (bankCardType.equalsIgnoreCase("C")) {
				cardDesc+=getResources().getString(R.string.bankcard_credit_card);
			}
			if (bankCardType.equalsIgnoreCase("D")) {
				cardDesc+=getResources().getString(R.string.bankcard_debit_card);
			}
			bankCardText.setText(cardDesc);
			bankCardIcon.setImageResource(AppUtils.getBankLogoId(bi.getBankMark()));
		} else {
			bankCardIcon.setVisibility(android.view.View.GONE);
			bankCardText.setText(R.string.str_bankcardaccount_nocard);
		}
		// Only the card list load passes true. Popup picks pass false, so the balance sync follows
		// the card list just once.
		if (updateBalance) {
			syncAccountBalance(); // 同步账户余额
		}
	}

	// 查询信用额度
	private void queryCreditBalance() {
		// Sends operation 138. The reply goes to creditCallback, which may reveal the credit
		// option.
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType", AppConfig.getOperationName(138));
		AppConfig.getInstance().sendRequestWithDialog(CashierActivity.this, creditCallback, 138, requestData, "正在拉取信用余额...");
	}

	// 选择银行卡弹出框
	private ListView bankListView;
	/**
	 * Stays null until the first showBankPopup. Every dismissal site checks for null before using
	 * it.
	 */
	private PopupWindow bankPopup;
	private AccountRequest.BankCardListListener bankCardsListener;

	/**
	 * Ignores these messages.
	 */
	@Override
	public void onMessage(int to) {
	}

	/**
	 * Closes the popup and the custom password keyboard before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (bankPopup != null && bankPopup.isShowing()) {
			bankPopup.dismiss();
		}
		if (passwordInput != null) {
			passwordInput.hideKeyBoard();
		}
		super.onDestroy();
	}

	/**
	 * Closes the popup and keyboard when leaving the screen. While paused, messageHandler also
	 * skips showing the result dialog.
	 */
	@Override
	public void onPause() {
		if (bankPopup != null && bankPopup.isShowing()) {
			bankPopup.dismiss();
		}
		if (passwordInput != null) {
			passwordInput.hideKeyBoard();
		}
		super.onPause();
	}

	/**
	 * The first keyboard-close event only closes an open card popup. When no popup is showing, it
	 * cancels the payment with RESULT_CANCELED.
	 */
	@Override
	public void onKeyboardHidden() {
		if (bankPopup != null && bankPopup.isShowing()) {
			bankPopup.dismiss();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
