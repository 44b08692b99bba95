/*
 * Shows the user's recharge cards as a list for picking one. refreshState attaches a new
 * BankCardListAdapter with filter 1 each time, so the list reflects the current recharge cards.
 * Tapping a card row stores its index and posts to closeHandler, which finishes this screen and
 * returns to the recharge form.
 */
package com.garnonia.zhifu.wallet.activity.modules.recharge;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;

/**
 * RechargeBankActivity
 * <p>选择充值银行页面</p>
 * @file RechargeBankActivity.java
 */
public class RechargeBankActivity extends GeneralStructuralActivity {

	HeadTitleBar titleBar;

	ListView bankListView;

	/**
	 * Any message closes the screen; the adapter posts one after saving the tapped card's index.
	 */
	Handler closeHandler = new Handler() {

		public void handleMessage(Message msg) {
				finish();
		}
	};
	
	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_selectbank);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.TextView_activity_selectbank_title_str));

		bankListView = (ListView) findViewById(R.id.ListView_activity_selectbank_bankcard);
	}

	@Override
	public void refreshState() {
		bankListView.setAdapter(new BankCardListAdapter(this, closeHandler, 1));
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
	public void onMessage(int to) {

	}

	@Override
	public void onKeyboardHidden() {
		
	}
}
