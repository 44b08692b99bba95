/*
 * Shows the confirmation screen after the first credit-payment signup step succeeds. initData sets
 * the layout, titles the header and registers this activity as the click listener for both the
 * header back layout and the success button. onClick closes the screen for either view. Unlike its
 * sibling screens, this one leaves onKeyboardHidden empty, so that hook does not close it.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class ApplyStepOneSuccessActivity extends GeneralStructuralActivity implements View.OnClickListener{

	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private Button successButton;
	
	@Override
	public void onClick(View v) {
		// Both registered ids end in finish(). The success case runs on into default, which only
		// breaks, so the result is the same as the back case.
		switch (v.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.button_paymentbycredit_stepone_success:
			finish();
		
		default:
			break;
		}
	}
	
	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		// The header view ids are shared with the other credit screens' layouts, which is why they
		// are looked up after this layout is set.
		setContentView(R.layout.paymentbycredit_register_steponesuccess);
		 titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		 titleText.setText(getResources().getString(R.string.paymentbycredit_steponesuccess));
		 backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		 backLayout.setOnClickListener(this);
		 
		 successButton = (Button) findViewById(R.id.button_paymentbycredit_stepone_success);
		 successButton.setOnClickListener(this);
	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		
	}

	@Override
	public void onMessage(int id) {
		
	}

	@Override
	public void onKeyboardHidden() {
		
	}


}
