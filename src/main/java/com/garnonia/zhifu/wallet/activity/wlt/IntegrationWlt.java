/*
 * Shows the logged-in user's register name and generic points, with a button that opens
 * MoreIntegration. initView caches the user from AppState and initData inflates the layout and
 * finds the views, so refreshState, which fills them, depends on both having run. Leaving by the
 * header back image or through onKeyboardHidden returns result code 1 before finishing.
 */
package com.garnonia.zhifu.wallet.activity.wlt;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * 积分显示页面
 */
public class IntegrationWlt extends GeneralStructuralActivity {

	/**
	 * Read once in initView; refreshState reads this reference rather than going back to AppState.
	 */
	User loggedInUser;

	TextView titleText;
	ImageView backImage;
	TextView loginWltText;
	TextView integrationText;
	Button moreButton;
	
	// 页面初始化
	@Override
	public void initView() {
		// 页面赋值
		loggedInUser = AppState.getInstance().getLoggedInUser();

	}

	@Override
	public void initData() {
		setContentView(R.layout.wlt_integration);

		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getString(R.string.title_select_integration));
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		backImage.setVisibility(View.VISIBLE);

		loginWltText = (TextView) findViewById(R.id.login_wlt);
		integrationText = (TextView) findViewById(R.id.integration_wlt);

		moreButton = (Button) findViewById(R.id.wlt_integration_more);
	}
	
	// 页面刷新
	@Override
	public void refreshState() {
		loginWltText.setText(loggedInUser.getRegisterName());
		// Appending an empty string makes the points value a String before it reaches setText.
		integrationText.setText(loggedInUser.getGenericPoints() + "");
		// MoreIntegration loads this same URL, so the button is disabled when there is nothing to
		// show; otherwise it keeps its current enabled state.
		if (loggedInUser.getPointIntroUrl() == null) {
			
			moreButton.setEnabled(false);
		}
		WalletLogger.logDebug("getGenericPoints" + loggedInUser.getGenericPoints());

	}
	
	// 页面监听
	@Override
	public void initListeners() {
		// 更多积分监听
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntegrationWlt.this,
						MoreIntegration.class);
				startActivity(intent);
			}
		});

		// Result code 1 goes to a caller that started this page for a result, then the page
		// closes.
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回上一个页面并刷新
				IntegrationWlt.this.setResult(1, null);
				IntegrationWlt.this.finish();

			}
		});
	}

	//主消息接收
	@Override
	public void onMessage(int message_type) {

	}

	@Override
	public void onKeyboardHidden() {
		//返回上一个页面并刷新
		IntegrationWlt.this.setResult(1, null);
		IntegrationWlt.this.finish();
	}

}
