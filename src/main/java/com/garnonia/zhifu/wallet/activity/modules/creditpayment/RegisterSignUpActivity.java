/*
 * Entry page of the credit sign-up flow. The submit button shows a loading dialog and requests the
 * user's bank card list through AccountRequest. When the cards load, the user's card list in
 * AppState decides whether the weak-real-name or the real-name application screen opens. A local
 * broadcast receiver is registered in initData and unregistered on receipt and in onDestroy. It
 * finishes this page once a step-one application reports success through that broadcast.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;

import java.util.ArrayList;

//注册页的提交申请按钮 点击后的页面
public class RegisterSignUpActivity extends GeneralStructuralActivity implements
		View.OnClickListener {
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private Button signUpButton;
	private ProgressDialog loadingDialog;
	/**
	 * Matches the action that RealNameSignUpApplyActivity broadcasts after a successful step one.
	 */
	private IntentFilter filter;

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_register_signup);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getResources().getString(
				R.string.paymentbycredit_signup));
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		signUpButton = (Button) findViewById(R.id.button_paymentbycredit_signup);
		signUpButton.setOnClickListener(this);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.paymentbycredit_on_loading));
		filter = new IntentFilter();
		filter.addAction("paymentbycredit_step_one_apply_successfully");
		// The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
		// LocalBroadcastManager within this app reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
	}
	
	@Override
	public void onDestroy() {
		// Unregistered before destruction so the receiver does not stay registered after the
		// activity is gone. It may already have been removed in onReceive.
		LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(resultReceiver);
		super.onDestroy();
	}

	@Override
	public void onMessage(int to) {
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.button_paymentbycredit_signup:
			queryBankCards();
			break;
		default:
			break;
		}
	}

	private AccountRequest.BankCardListListener cardListCallback = new AccountRequest.BankCardListListener(
			AccountRequest.BusinessType.all) {
		@Override
		public void onBankCardsLoaded() {
			// The loading dialog closes before the branch. onResume also dismisses it when this
			// page returns to the front.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// 用户账号绑定银行卡数量
			ArrayList<BankCardInfo> bankCards = AppState.getInstance()
					.getLoggedInUser().getBankCardInfos();
			// 按实名还是弱实名分别调用不同activity
			if (bankCards == null || bankCards.size() == 0) {
				// The card list is read back from the logged-in user in AppState rather than from
				// the callback. A null or empty list opens the weak-real-name screen; any card
				// opens the real-name screen.
				Intent gotoSignUpIntent = new Intent(
						RegisterSignUpActivity.this,
						WeakRealNameSignUpApplyActivity.class);
				startActivity(gotoSignUpIntent);
			} else {
				Intent gotoSignUpIntent = new Intent(
						RegisterSignUpActivity.this,
						RealNameSignUpApplyActivity.class);
				startActivity(gotoSignUpIntent);
			}
		}

		@Override
		public void onBankCardsFailed() {
			// 关闭
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// On failure a message is shown and the user stays on this page, so the button can be
			// tapped again.
			String message = getResources().getString(
					R.string.paymentbycredit_failed_downloadbankcards);
			showMessageDialog(message);
		}
	};

	private void queryBankCards() {
		// 弹出progress对话框
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// The result comes back through cardListCallback, which closes the loading dialog on both
		// success and failure.
		AccountRequest.queryBankCards(this, cardListCallback,
				AccountRequest.BusinessType.all);
	}

	// 搭起用于finish的监听器
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On the success action, the receiver removes itself first and then finishes the page.
			if (action.equals("paymentbycredit_step_one_apply_successfully")) {
				LocalBroadcastManager.getInstance(RegisterSignUpActivity.this)
						.unregisterReceiver(resultReceiver);
				finish();
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Clears a loading dialog that is still showing when this page comes back to the front.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
