/*
 * Collects a requested credit amount and a repayment bank card from the logged-in user, then
 * submits the first application step through CreditApi. initData fills the layout, the user's
 * details and a default card (the first bound card). Each edit of the amount field runs
 * isCreditLineValid, which toggles the warning and the agree button. The card picker dialog is
 * built on first use from the user's cards and updates selectedCardNo. applyCallback receives the
 * reply and re-enables the button. On success it broadcasts so the sign-up page finishes, then
 * opens the step-one success screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.BankCard;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证分期申请
 */
public class RealNameSignUpApplyActivity extends GeneralStructuralActivity
		implements TextWatcher, View.OnClickListener {
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private TextView licenseText;
	private Button agreeButton;
	
	private ProgressDialog loadingDialog;
	private AlertDialog exitDialog;

	private TextView nameText;
	private TextView phoneText;
	private TextView idText;
	private EditText moneyEdit;
	private TextView moneyWarningText;
	private TextView bankCardText;
	/**
	 * Cards of the logged-in user, read once in initData. If this is null or empty, no default
	 * card is set and the picker never opens.
	 */
	private ArrayList<BankCardInfo> bankCards;
	private RelativeLayout moreCardsLayout;
	// 对话框相关
	private AlertDialog cardDialog;
	private View cardSelectionView;
	private ListView cardListView;
	private CardListAdapter cardAdapter;
	/**
	 * Filled by initCardDialog from bankCards. The dialog is only built while cardDialog is null,
	 * so the list is filled once.
	 */
	private ArrayList<BankCard> cardItems = new ArrayList<BankCard>();
	/**
	 * Id of the card sent with the application. It starts empty, is set to the first card in
	 * initData, and is replaced when a card is picked in the dialog.
	 */
	private String selectedCardNo = "";

	@Override
	public void initView() {

	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_register_realnameapply);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getResources().getString(
				R.string.paymentbycredit_realsignupapply));
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		agreeButton = (Button) findViewById(R.id.button_paymentbycredit_register_realapply_agree);
		agreeButton.setOnClickListener(this);
		disableAgreeButton();// 初始设置无效，输入有效金额后才能激活
		moneyEdit = (EditText) findViewById(R.id.edittext_paymentcredit_register_realapply_money);
		moneyWarningText = (TextView) findViewById(R.id.textview_paymentcredit_register_realapply_moneywarnning);
		// Registering this activity as the watcher makes every edit pass through onTextChanged.
		moneyEdit.addTextChangedListener(this);
		bankCardText = (TextView) findViewById(R.id.textview_paymentcredit_register_realapply_bankcard);
		bankCards = AppState.getInstance().getLoggedInUser().getBankCardInfos();
		moreCardsLayout = (RelativeLayout) findViewById(R.id.relativelayout_paymentcredit_register_realapply_morecards);
		moreCardsLayout.setOnClickListener(this);
		licenseText = (TextView) findViewById(R.id.textview_paymentbycredit_register_apply_license);
		licenseText.setOnClickListener(this);

		// Created once here and dismissed by each applyCallback method if it is showing.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.paymentbycredit_on_loading));
		if (bankCards != null && bankCards != null && bankCards.size() > 0) {
			// The default selection is the first bound card, shown in the same
			// bank-name-plus-last-four-digits text the picker uses.
			bankCardText.setText(formatBankCard(bankCards.get(0)));
			selectedCardNo = bankCards.get(0).getBankCardId();// 默认值
		}

		fillUserInfo();
	}

	// 生成对话框，用于呈现银行卡类表
	private void initCardDialog() {
		// Each bound card becomes a BankCard item holding its id and the display text from
		// formatBankCard.
		for (BankCardInfo bankCardInfo : bankCards) {
			BankCard card = new BankCard();
			card.setBankCardId(bankCardInfo.getBankCardId());
			card.setBankCardFullName(formatBankCard(bankCardInfo));
			cardItems.add(card);
		}
		String titleName = getResources().getString(
				R.string.paymentbycredit_selection_bankcard);
		cardSelectionView = this.getLayoutInflater().inflate(
				R.layout.paymentbycredit_bankcard_selection, null);
		cardListView = (ListView) cardSelectionView
				.findViewById(R.id.listview_paymentbycredit_bankcards);
		cardAdapter = new CardListAdapter(this, cardItems);
		cardListView.setAdapter(cardAdapter);
		// A tap copies the chosen item's text to the card label, stores its id as selectedCardNo
		// and closes the dialog. cardDialog is assigned below, before any tap can reach this
		// listener.
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				bankCardText.setText(cardItems.get(position)
						.getBankCardFullName());
				selectedCardNo = cardItems.get(position).getBankCardId();
				cardDialog.dismiss();
			}
		});
		cardDialog = new AlertDialog.Builder(this).setTitle(titleName)
				.setView(cardSelectionView).create();
	}

	/**
	 * Joins the bank name, a resource string, the last four characters of the card number and a
	 * second resource string. The number needs at least four characters; a 16-digit number keeps
	 * digits 13 to 16.
	 */
	private String formatBankCard(BankCardInfo bankCardInfo) {
		String bankName = AppUtils.getBankName(bankCardInfo.getBankMark());
		String bankCardNumber = bankCardInfo.getBankCardNum();
		String subA = getResources().getString(
				R.string.paymentbycredit_selection_bankcardtype_a);
		String subB = getResources().getString(
				R.string.paymentbycredit_selection_bankcardtype_b);
		return bankName
				+ subA
				+ bankCardNumber.substring(bankCardNumber.length() - 4)
				+ subB;
	}

	/* 填充用户个人信息 */
	private void fillUserInfo() {
		// These views are bound here rather than in initData. The real name, phone number and ID
		// card number come from the logged-in user in AppState.
		nameText = (TextView) findViewById(R.id.textview_paymentcredit_register_realapply_name);
		phoneText = (TextView) findViewById(R.id.textview_paymentcredit_register_realapply_phone);
		idText = (TextView) findViewById(R.id.textview_paymentcredit_register_realapply_id);
		User user = AppState.getInstance().getLoggedInUser();
		nameText.setText(user.getRealName());
		phoneText.setText(user.getPhoneNum());
		idText.setText(user.getIdCardNo());
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
	}

	// 点击按钮后做出反馈的弹窗
	private void showExitDialog() {
		// The dialog is built once and reused on later back presses.
		if (exitDialog == null) {
			String positiveStr = getResources().getString(
					R.string.paymentbycredit_applying_cancel);
			String negativeStr = getResources().getString(
					R.string.paymentbycredit_applying_continue);
			String message = getResources().getString(
					R.string.paymentbycredit_applying_message);
			// The positive button leaves the application by finishing the activity. The negative
			// button only closes the dialog and keeps the user on the form.
			exitDialog = new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(positiveStr,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							})
					.setNegativeButton(negativeStr,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			// Neither the back key nor a touch outside closes the dialog, so the user must pick
			// one of the two buttons.
			exitDialog.setCancelable(false);
			exitDialog.setCanceledOnTouchOutside(false);
		}
		// The guard stops a second tap from calling show on a dialog that is already visible.
		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	@Override
	public void onMessage(int to) {
	}

	@Override
	public void onKeyboardHidden() {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_paymentbycredit_register_realapply_agree:
			// The button is enabled only after onTextChanged has accepted the text. The text is
			// normally a whole number such as 500, which is sent as 500.0.
			String creditLine = moneyEdit.getText().toString();
			if (creditLine != null && !creditLine.equals("")
					&& (selectedCardNo != null || !selectedCardNo.equals(""))) {
				CreditApi.submitCreditStepOne(this, selectedCardNo,
						Double.valueOf(creditLine), applyCallback);// 发起第一步申请
				// The button stays disabled until applyCallback re-enables it from onResult,
				// onComplete or onMessage.
				disableAgreeButton();// 避免反复点
			}
			break;
		case R.id.headtitleplus_backParentLayout:
			showExitDialog();
			break;
		case R.id.relativelayout_paymentcredit_register_realapply_morecards:
			// The picker opens only when the user has cards, and it is built on the first tap.
			if (bankCards != null && bankCards.size() > 0) {
				if (cardDialog == null) {
					initCardDialog();
				}
				if (!cardDialog.isShowing()) {
					cardDialog.show();
				}
			}
			break;
		case R.id.textview_paymentbycredit_register_apply_license:
			Intent intent = new Intent(this, LicenseStepOneActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key goes through the same confirmation as the header back button instead
		// of closing at once.
		showExitDialog();
	}

	/* 以下控制填写金额框 */
	@Override
	public void afterTextChanged(Editable editor) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Warning visibility changes only when it differs from the target. The button state
		// follows the validation result on every edit.
		if (!isCreditLineValid(s)) {
			if (moneyWarningText.getVisibility() == View.GONE) {
				moneyWarningText.setVisibility(View.VISIBLE);
			}
			disableAgreeButton();
		} else {
			if (moneyWarningText.getVisibility() == View.VISIBLE) {
				moneyWarningText.setVisibility(View.GONE);
			}
			enableAgreeButton();
		}
	}

	/**
	 * Accepts whole numbers from 50 to 10000 inclusive. Text that is not a plain int is
	 * rejected.
	 */
	private boolean isCreditLineValid(CharSequence s) {
		if (s != null && !s.toString().equals("")) {
			String inputStr = s.toString();
			int creditLine;
			try {
				// Anything Integer.valueOf rejects is invalid, such as 12.5, letters or values
				// beyond int range.
				creditLine = Integer.valueOf(inputStr);
			} catch (NumberFormatException e) {
				return false;
			}
			// Text that parses but is not in plain form, such as 0100 or +100, is rewritten to
			// 100. setText fires onTextChanged again with the new text, which then matches, so the
			// rewrite stops.
			if (!inputStr.equals(String.valueOf(creditLine))) {
				moneyEdit.setText(String.valueOf(creditLine));
			}
			// For example, 49 and 10001 fail, while 50 and 10000 pass.
			if (creditLine > 10000 || creditLine < 50)
				return false;
			else
				return true;
		}
		// Null or empty text counts as invalid, so clearing the field disables the button.
		return false;
	}

	/* 控制同意并申请按钮 */
	private void disableAgreeButton() {
		// The disabled look uses the normal_btn2 background and the disabled text color.
		// enableAgreeButton restores normal_btn and white text.
		agreeButton.setEnabled(false);
		agreeButton.setBackgroundResource(R.drawable.normal_btn2);
		agreeButton.setTextColor(getResources().getColor(
				R.color.btn_word_disable));
	}

	private void enableAgreeButton() {
		agreeButton.setEnabled(true);
		agreeButton.setBackgroundResource(R.drawable.normal_btn);
		agreeButton.setTextColor(Color.WHITE);
	}

	// 接收第一步提交后返回的结果
	private ExtendedResultCallback applyCallback = new ExtendedResultCallback() {
		@Override
		public <T> void onResult(int code, T result, int connId) {
			switch (connId) {
			// Only connId 140 is handled here. It re-enables the button whether or not the
			// request succeeded.
			case 140:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				enableAgreeButton();// 重新点击
				// Code 1000 is the success path. The broadcast action must match the filter that
				// RegisterSignUpActivity registers so that page finishes too. This screen then
				// opens the success page and finishes itself.
				if (code == 1000) {
					// 广播通知注册页面finish()
					Intent intent1 = new Intent(
							"paymentbycredit_step_one_apply_successfully");
					LocalBroadcastManager.getInstance(
							RealNameSignUpApplyActivity.this).sendBroadcast(
							intent1);
					// 页面跳转到步骤一成功
					Intent intent2 = new Intent(
							RealNameSignUpApplyActivity.this,
							ApplyStepOneSuccessActivity.class);
					startActivity(intent2);
					finish();
				} else {
					try {
						// On any other code, the result's text is parsed as JSON and its resultMsg
						// is shown. optString gives an empty message when the key is absent. Text
						// that is not JSON only prints a stack trace and shows no dialog.
						JSONObject jsonObject = new JSONObject(result
								.toString());
						String resultMsg = jsonObject.optString("resultMsg");
						showMessageDialog(resultMsg);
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
			// onComplete and onMessage end the wait the same way: they close the loading dialog
			// and re-enable the button.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			enableAgreeButton();
		}

		@Override
		public void onMessage(int code, int conId, String text) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			enableAgreeButton();
		}
	};
}
