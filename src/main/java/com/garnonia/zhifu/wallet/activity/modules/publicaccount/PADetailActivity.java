/*
 * Shows a web page in a JavaScript-enabled ProgressWebView, loaded from the intent's "url" extra,
 * under a header titled from the "title" extra. All view lookups happen in initData, and tapping
 * the header's back area finishes the activity. initListeners relies on backParentLayout having
 * been assigned in initData.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;

/**
 * 公众号详情界面
 */
public class PADetailActivity extends GeneralStructuralActivity {
	private ProgressWebView webView;
	private View backParentLayout;

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		// The layout is set here, not in initView, so every findViewById below needs this line to
		// run first.
		setContentView(R.layout.activity_padetail);
		webView = (ProgressWebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
		backParentLayout = findViewById(R.id.headtitleplus_backParentLayout);
		((TextView) findViewById(R.id.headtitleplus_titleText)).setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void onKeyboardHidden() {
	}

	@Override
	public void onMessage(int msgwhat) {
	}

	@Override
	public void initListeners() {
		// A null backParentLayout here means initData has not run yet.
		backParentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PADetailActivity.this.finish();
			}
		});
	}
}
