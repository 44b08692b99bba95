/*
 * Shows the credit-payment additional-info screen, which only has a back control. initData sets
 * the layout first, so the later findViewById calls can find the header views, then titles the
 * header and routes back-image taps to onClick. Both that tap and onKeyboardHidden close the
 * activity.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;

public class AdditionalInfoActivity extends GeneralStructuralActivity implements View.OnClickListener {

	ImageView backImage;
	private TextView titleText;
	
	@Override
	public void initView() {
		
		
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_additionalinfo);
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.paymentbycredit_additionalinfo);
		backImage.setOnClickListener(this);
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
		 finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header back image is registered with this listener, so its id is the only case
		// that acts.
		switch (v.getId()) {
		case R.id.headtitleplus_backimage:
			finish();
			break;

		default:
			break;
		}
		
	}

}
