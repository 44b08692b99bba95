/*
 * Shows a web page about points, loaded from the logged-in user's point intro URL with JavaScript
 * enabled. initView must run before initData, because initData reads the user cached there to pick
 * the URL. When that URL is null, the view loads about:blank instead. Downloads started by the
 * page are handed to other apps, and the header back image simply finishes with no result set.
 */
package com.garnonia.zhifu.wallet.activity.wlt;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;

/**
 * 更多积分页面
 */
public class MoreIntegration extends GeneralStructuralActivity{
	User loggedInUser;

	ProgressWebView webView;
	
	TextView titleText;
	ImageView backImage;

	@Override
	public void initView() {
		//页面赋值
		loggedInUser = AppState.getInstance().getLoggedInUser();
	}

	@Override
	public void initData() {
		setContentView(R.layout.wlt_moreintegration);
		
		
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getString(R.string.title_integration_info));
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		backImage.setVisibility(View.VISIBLE);

		webView = (ProgressWebView) findViewById(R.id.more_integration_web);
		webView.getSettings().setJavaScriptEnabled(true);
		// A download link is not fetched inside the view; its URL goes out as an ACTION_VIEW
		// intent, so a browser or another handler on the device takes it.
		webView.setDownloadListener(new DownloadListener() { 
			 
            public void onDownloadStart(String url, String userAgent, 
                    String contentDisposition, String mimetype, 
                    long contentLength) { 
                Uri uri = Uri.parse(url); 
                Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
                startActivity(intent); 
            } 
        });
		
		String url = loggedInUser.getPointIntroUrl();
		if (url != null) {
			webView.loadUrl(url);
		} else {
			// A blank page keeps the view empty rather than passing null to loadUrl.
			webView.loadUrl("about:blank");
		}
		
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onMessage(int message_type) {
	}

	@Override
	public void onKeyboardHidden() {
	}
}
