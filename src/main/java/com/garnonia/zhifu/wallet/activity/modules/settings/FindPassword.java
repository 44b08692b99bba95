/*
 * Hosts the web-based password recovery flow in a WebView loaded from AppConfig's forget-password
 * URL. The WebViewClient loads every navigation in place, except one that starts with successUrl,
 * which stops loading, finishes the activity and shows the success message. A cancelable
 * ProgressDialog is shown on each page start and dismissed on page finish. The header back image
 * and the hardware back key both step back through web history before closing the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

// 找回密码界面
public class FindPassword extends GeneralStructuralActivity {
    WebView webView;

    TextView titleText;  //标题

	public ProgressDialog loadingDialog;

    ImageView backButton;  //返回键

	/**
	 * Matched by prefix in shouldOverrideUrlLoading; a URL with this custom scheme is intercepted,
	 * not loaded.
	 */
	public final String successUrl = "ewap://wallet/forgetPassword/success";
	public final String pendingUrl = "";

	@Override
	public void initData() {

	}

	@Override
	public void initView() {
		setContentView(R.layout.findpassword_activity);

		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getString(R.string.title_findpassword));

		backButton = (ImageView) findViewById(R.id.headtitleplus_backimage);
		backButton.setVisibility(View.VISIBLE);

	    webView = (WebView) findViewById(R.id.find_webview);
		//优化WebView强制退出......
		loadingDialog = new ProgressDialog(this) {
			@Override
			public boolean
			onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (null != loadingDialog
							&& loadingDialog.isShowing()) {
						webView.stopLoading();
						loadingDialog.cancel();
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		loadingDialog.setMessage(getResources().getString(
				R.string.webview_loading));
		loadingDialog.setCancelable(true);
	}

	@Override
	public void initCallbacks() {

	}

	@Override
	public void initListeners() {
		webView.getSettings().setJavaScriptEnabled(true);
		// Form data is not saved and existing saved data is cleared, so entries in the recovery
		// form are not offered again later.
		webView.getSettings().setSaveFormData(false);
		webView.clearFormData();
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Prefix match, so successUrl followed by a query string such as "?code=1" also
            	// counts as success.
            	if (url.startsWith(successUrl)) {
            		webView.stopLoading();
					// The activity is finished first; the success message is shown after finish is
					// requested.
					onKeyboardHidden();
            		showMessageDialog(loadString(R.string.revise_password_success));
            	} else {
            		// Every other URL is loaded in this same view and true is returned, so no
            		// external app handles the link.
            		view.loadUrl(url);
            	}
            	
            	return true;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	WalletLogger.logDebug("webview passUrl toast=" );
            	// The WebView's own error description goes straight to the user.
            	showMessageDialog(description);
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
            		SslError error) {
            	// Any certificate error cancels that load instead of proceeding.
            	handler.cancel();
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
				//取消对话框
				if (!isFinishing()) {
					if (loadingDialog.isShowing() && loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
            }
            
			@Override
			public void onPageStarted(WebView view, String url,
					final Bitmap favicon) {
				if (!isFinishing()){
					// A still-visible dialog is dismissed and then shown again, so redirects leave
					// exactly one dialog, which onPageFinished closes.
					if (loadingDialog.isShowing() && loadingDialog != null){
						loadingDialog.dismiss();
					}
					WalletLogger.logDebug("webview passUrl=" + url );
						loadingDialog.show();
					super.onPageStarted(view, url, favicon);
				}
			}
        });
		// Loaded only after the client is installed, so the first page already goes through the
		// handlers above.
		webView.loadUrl(AppConfig.getInstance().getForgetPwdUrl());

	    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The header back image behaves like the hardware back key: web history first,
				// then finish.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					onKeyboardHidden();
				}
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back only while there is history to go back to; otherwise the default handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
