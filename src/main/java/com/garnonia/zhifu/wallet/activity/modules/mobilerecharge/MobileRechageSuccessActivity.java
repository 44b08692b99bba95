/*
 * Shows the mobile recharge success screen: initData sets the layout and header title, and the
 * header's back area or a keyboard-hidden callback closes the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class MobileRechageSuccessActivity extends GeneralStructuralActivity implements View.OnClickListener{
	
	private TextView titleView;  //标题
	private InterceptLinearLayout backLayout;
	@Override
	public void initView() {
	
	}

	@Override
	public void initData() {
		// The content view is set here rather than in initView, so the findViewById calls below
		// search this layout.
		this.setContentView(R.layout.mobile_recharge_success);
		//标题
		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleView.setText(R.string.mobile_recharge);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		// backLayout is assigned in initData, so initData must run first or this call hits a null
		// reference.
		backLayout.setOnClickListener(this);
	}

	@Override
	public void onMessage(int message) {
		
	}
	
	@Override
	public void onKeyboardHidden() {
		// Hiding the keyboard closes the screen, just like the back control.
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the header back area is handled; any other view id falls to default and does
		// nothing.
		case R.id.headtitleplus_backParentLayout:
			this.finish();
			break;

		default:
			break;
		}
		
	}

}
