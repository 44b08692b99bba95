/*
 * Shows the user agreement page in a ProgressWebView with JavaScript enabled, loading the URL that
 * AppConfig supplies. The title-bar back button and onKeyboardHidden both just finish the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import android.view.View;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

/**
 * 功能： 用户协议查看界面
 * 
 * 
 */
public class WalletAgreementActivity extends GeneralStructuralActivity {

	private HeadTitleBar titleBar; // 标题栏
	ProgressWebView webView; // 用于加载用户协议的WebView控件

	@Override
	public void initData() {
		// Pushed onto ActivityStack so that a finishAll on that stack also closes this page.
		ActivityStack.getInstance().push(this);
	}

	@Override
	public void initView() {
		// 设置页面布局文件，声明视图元素
		setContentView(R.layout.activity_register_agreement);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		// 设置页面标题
		titleBar.setTitle(getString(R.string.txt_register_agreement_title));

		webView = (ProgressWebView) findViewById(R.id.register_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// The agreement is fetched remotely each time the view is created; no local copy is shown.
		webView.loadUrl(AppConfig.getInstance().getUserAgreementUrl());
	}

	@Override
	public void initCallbacks() {

	}

	@Override
	public void initListeners() {
		// 标题栏返回按钮点击回调
		titleBar.setBackClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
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
