/*
 * Shows a screen whose title comes from a string resource and whose body is a progress web view
 * loading a fixed agreement page, with a back control that closes it. All setup happens in
 * initData, and the other lifecycle hooks are left empty.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;

public class LicenseStepOneActivity extends GeneralStructuralActivity implements OnClickListener{
	private TextView titleView;
	private InterceptLinearLayout backLayout;
	private ProgressWebView webView;
	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_license_stepone);
		titleView = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleView.setText(getResources().getString(R.string.paymentbycredit_stepone_license));
		
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);	
		
		webView = (ProgressWebView)findViewById(R.id.webview_paymentbycredit_license_stepone);
		// Script support is switched on before the page is requested, so scripts on the loaded
		// page run from the first load.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://d.wallet.example/credit/creditagreement.html");
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onMessage(int what) {
	}

	@Override
	public void onClick(View view) {
		// Only the back layout registers this listener, so any other id falls through and does
		// nothing.
		switch(view.getId()){
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		}
	}


	@Override
	public void onKeyboardHidden() {
	}
}
