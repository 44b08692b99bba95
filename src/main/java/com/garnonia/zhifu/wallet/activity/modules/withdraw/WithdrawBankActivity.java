/*
 * Shows a list of selectable bank cards with a title bar. initData finds the list view, and
 * refreshState fills it with a BankCardListAdapter that is given finishHandler, so refreshState
 * needs initData to have run first. A message of any kind sent to finishHandler closes the page.
 */
package com.garnonia.zhifu.wallet.activity.modules.withdraw;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.recharge.BankCardListAdapter;

/**
 * 选择银行卡界面
 *
 */
public class WithdrawBankActivity extends GeneralStructuralActivity {
	
	//标题栏
	HeadTitleBar titleBar;
	//银行卡的列表view-->xml:ListView_activity_selectbank_bankcard
	ListView bankListView;
	
	
	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		//设置布局文件
		setContentView(R.layout.activity_selectbank);
		//标题栏
		titleBar= new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		//标题内容
		titleBar.setTitle(getString(R.string.TextView_activity_selectbank_title_str));
		//银行的listView
		bankListView = (ListView) findViewById(R.id.ListView_activity_selectbank_bankcard);		
	}

	@Override
	public void refreshState() {
		//显示所有的银行卡列表的适配器
		bankListView.setAdapter(new BankCardListAdapter(this,finishHandler,5));

	}

	@Override
	public void initListeners() {
		titleBar.setBackClickListener(new View.OnClickListener() {
			//关闭页面
			public void onClick(View v) {
				finish();
			}
		});	
		
	}

	@Override
	public void onMessage(int msgType) {
	}

	@Override
	public void onKeyboardHidden() {
		
	}

	//用于关闭页面的
	 Handler finishHandler=new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			 // The message content is ignored; any message closes the page.
			 finish();
		}
	 };
}
