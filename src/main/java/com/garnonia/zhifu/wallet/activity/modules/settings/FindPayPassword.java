/*
 * Hosts the web flow for recovering the payment password in a WebView loaded from AppConfig's
 * forget-pay-password URL. Navigations are loaded in place, except a URL beginning with
 * successUrl, which stops loading, finishes the screen and shows the pay-password success message.
 * A ProgressDialog shown at each page start and dismissed at page finish covers loading, and back
 * on the dialog stops the load. Header back and hardware back walk web history before closing.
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
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

// 找回支付密码界面
public class FindPayPassword extends GeneralStructuralActivity {
    TextView titleText;  //标题

	ProgressDialog loadingDialog;

    ImageView backButton;  //返回键

    WebView webView;
    
    /**
     * Compared with startsWith, so any suffix after this prefix still ends the flow.
     */
    final public String successUrl = "ewap://wallet/forgetPayPassword/success";

	@Override
	public void initData() {
		
	}

	@Override
	public void initView() {
		setContentView(R.layout.findpassword_activity);

		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getString(R.string.title_findpaypassword));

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
						// Cancelable, so back or an outside tap can close it while a page is
						// loading.
						loadingDialog.setCancelable(true);
	}

	@Override
	public void initCallbacks() {

	}

	@Override
	public void initListeners() {
		webView.getSettings().setJavaScriptEnabled(true);
		// Saved form data is turned off and cleared before the first load, so no earlier entries
		// are suggested.
		webView.getSettings().setSaveFormData(false);
		webView.clearFormData();
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only this prefix finishes the screen; every other link is kept inside this
            	// WebView by returning true.
            	if (url.startsWith(successUrl)) {
            		webView.stopLoading();
					// finish is requested before showMessageDialog runs.
					onKeyboardHidden();
            		showMessageDialog(loadString(R.string.revise_paypassword_success));
            	} else {
            		view.loadUrl(url);
            	}
            	
            	return true;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// Shows the WebView's raw error description; loading state is left to
            	// onPageFinished.
            	showMessageDialog(description);
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
            		SslError error) {
            	// Cancels any load that reports a certificate error rather than continuing it.
            	handler.cancel();
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
				if (!isFinishing()) {
					if (loadingDialog.isShowing() && loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
            }
            
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				if (!isFinishing()){
					// Dismissing before show means a redirect chain leaves a single dialog, closed
					// in onPageFinished.
					if (loadingDialog.isShowing() && loadingDialog != null){
						loadingDialog.dismiss();
					}
					loadingDialog.show();
					super.onPageStarted(view, url, favicon);
				}
			}
        });
		// The initial load comes after setWebViewClient, so the first page is intercepted like the
		// rest.
		webView.loadUrl(AppConfig.getInstance().getForgetPayPwdUrl());

	    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// web history first, then finish, same as the hardware back key.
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
		// Returns true only when there is web history to go back to; otherwise back follows the
		// default activity handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
