/*
 * Shows the page named by the "url" intent extra in a WebView with JavaScript and zoom enabled,
 * plus back, forward and refresh buttons and a header back control. While a page loads, a spinner
 * shows and refresh and forward are disabled; when it finishes, back and forward are enabled from
 * the WebView's history. On a load error the view goes back if it can, or otherwise hides itself
 * and sets errorShown, and a dialog shows the error description. A page load with an SSL error is
 * cancelled.
 */
package com.garnonia.zhifu.wallet.activity.otherapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class OtherAppsWebAvtivity extends Activity implements
		View.OnClickListener {
	private WebView webView;
	private ProgressBar progressBar;
	
	private InterceptLinearLayout backLayout;
	private TextView titleText;
	
	private Button backButton;
	private Button forwardButton;
	private Button refreshButton;

	/**
	 * Set when an error hides the view with no history to return to; the next finished page clears
	 * it instead of making the view visible again.
	 */
	private boolean errorShown = false;
	private AlertDialog errorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_app_webview);
		
		initViews();
		setupWebView();
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.other_app_webview);
		
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		
		progressBar = (ProgressBar) findViewById(R.id.rp_loding_pb);
		
		backButton = (Button) findViewById(R.id.other_app_web_back);
		forwardButton = (Button) findViewById(R.id.other_app_web_forword);
		refreshButton = (Button) findViewById(R.id.other_app_web_refresh);

		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		
		// Stay disabled until the first page finishes and the history can be checked.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
		
		// A single dialog is reused for every error, and its button only closes it.
		AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
		normalDia
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		errorDialog = normalDia.create();
	}

	private void setupWebView() {
		progressBar.setVisibility(View.VISIBLE);
		backLayout.setOnClickListener(this);

		Intent intent = getIntent();
		String URL = intent.getStringExtra("url");
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(URL);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String aTitle) {
				titleText.setText(aTitle);
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Followed links load in this same WebView instead of leaving the app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				refreshButton.setEnabled(false);
				forwardButton.setEnabled(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				titleText.setText(view.getTitle());
				
				if (!view.canGoBack()) {
					backButton.setEnabled(false);
				}else{
					backButton.setEnabled(true);
				}
				if (!view.canGoForward()) {
					forwardButton.setEnabled(false);
				}else{
					forwardButton.setEnabled(true);
				}

				progressBar.setVisibility(View.GONE);
				refreshButton.setEnabled(true);

				// Traced after an error with no history: the failed page's finish only clears the
				// flag, leaving the view hidden, and the next successful page makes it visible
				// again.
				if (errorShown) {
					errorShown = false;
				} else {
					if (view.getVisibility() == View.INVISIBLE) {
						view.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the load whenever the certificate check fails.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				progressBar.setVisibility(View.GONE);
				if (view.canGoBack()) {
					view.goBack();
				} else {
					errorShown = true;
					view.setVisibility(View.INVISIBLE);
				}
				errorDialog.setMessage(description);
				// Any exception from showing the dialog is ignored.
				try {
					errorDialog.show();
				} catch (Exception err) {
				}
			}

		});
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.headtitleplus_backParentLayout:
			// The header control walks back through the page history first and closes the screen
			// only from the first page.
			if (webView.canGoBack()) {
				webView.goBack();
			}else{
				OtherAppsWebAvtivity.this.finish();
			}
			break;
		case R.id.other_app_web_back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.other_app_web_forword:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.other_app_web_refresh:
			webView.reload();
			break;
		}
	}
}
