/*
 * Shows the credit-payment processing screen that AppraiseActivity opens after a submission
 * succeeds. initData sets the layout and then builds the title bar. initListeners attaches a back
 * listener to processingWidget, so it relies on initData having created that widget first. Back
 * and keyboard hiding both finish the activity.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;

public class ApplicationProcessingActivity extends GeneralStructuralActivity {

	private HeadTitleBar processingWidget;

	@Override
	public void initView() {

	}

	private void initTitleBar() {
		// The bar is built against this activity in NORMAL style, after setContentView so it
		// attaches to the loaded layout.
		processingWidget = new HeadTitleBar(this,
				HeadTitleBar.TitleStyle.NORMAL);
		processingWidget.setTitle(getString(R.string.creditpayment_title));
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_processing);
		initTitleBar();
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		processingWidget.setBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onMessage(int id) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

}
