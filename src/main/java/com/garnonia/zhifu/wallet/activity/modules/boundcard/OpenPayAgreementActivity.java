/*
 * Shows the payment agreement page: the screen's layout and title bar are built, then a progress
 * web view with JavaScript enabled loads the agreement URL taken from AppConfig. Both the title
 * bar's back button and onKeyboardHidden close the screen with finish(). initListeners uses
 * titleBar, which initData assigns, so the base class must call initData before initListeners.
 */
package com.garnonia.zhifu.wallet.activity.modules.boundcard;

import android.view.View;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;

/**
 * <P>开通支付协议</P>
 */
public class OpenPayAgreementActivity extends GeneralStructuralActivity{

HeadTitleBar titleBar;
ProgressWebView webView;

	@Override
	public void initView() {

	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_openpay_agreement);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.txt_openpay_agreement_title));
		
		webView=(ProgressWebView) findViewById(R.id.payagreement_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(AppConfig.getInstance().getPaymentAgreementUrl());

	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		titleBar.setBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	@Override
	public void onMessage(int what) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
}
