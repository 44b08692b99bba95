/*
 * Shows the page passed in the "link" intent extra inside a WebView. The page title appears in the
 * header, a progress bar shows until loading finishes, and an error dialog appears when loading
 * fails. initData builds everything: it inflates the layout, looks up the views, creates the
 * dialog, then configures the WebView and its clients. Tapping the back area finishes the
 * activity.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class AdsActivity extends GeneralStructuralActivity implements View.OnClickListener {

	//显示链接页面的webview
	private WebView webView;
	//实现返回
	private InterceptLinearLayout backLayout;
	//显示网页page title
	private TextView titleText;
	//progressBar
	private ProgressBar progressBar;
	//页面加载出错时显示的对话框
	private AlertDialog errorDialog;

	@Override
	public void initView() {

	}

	// 初始化控件和错误提示对话框
	private void setUpViewsAndErrorDialog() {
		// These lookups need the layout to be set first, which is why initData calls
		// setContentView before this method.
		webView = (WebView) findViewById(R.id.home_bubble_webview);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		progressBar = (ProgressBar) findViewById(R.id.rp_loding_pb);
		AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
		// The positive button's handler is empty, so clicking it only closes the dialog.
		normalDia.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		errorDialog = normalDia.create();
	}

	@Override
	public void initData() {
		// Order matters, because initWebView uses progressBar, backLayout and webView, which must
		// already be found.
		setContentView(R.layout.home_bubble_webview);
		setUpViewsAndErrorDialog();
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		progressBar.setVisibility(View.VISIBLE);
		backLayout.setOnClickListener(this);
		String linkUrl = getIntent().getStringExtra("link");
		getIntent().getIntExtra("requesttype", 0);
		// Wide viewport with overview mode scales pages to the screen width, and zoom is enabled
		// with built-in controls.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(linkUrl);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleText.setText(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// Every navigation is loaded in this same WebView instead of being handed to another
			// app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL certificate error cancels the load instead of proceeding with the page.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error, it steps back in history if it can, otherwise shows a blank
				// page, then shows the error description in the dialog.
				progressBar.setVisibility(View.GONE);
				if (view.canGoBack()) {
					view.goBack();
				} else {
					view.loadUrl("about:blank");
				}
				errorDialog.setMessage(description);
				// Any exception from showing the dialog is swallowed, so a display failure does
				// not propagate out of the callback.
				try {
					errorDialog.show();
				} catch (Exception e) {
				}
			}
		});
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
	public void onClick(View v) {
		// This listener is set only on backLayout, so a click here closes the page.
		finish();
	}

	@Override
	public void onKeyboardHidden() {

	}

}
