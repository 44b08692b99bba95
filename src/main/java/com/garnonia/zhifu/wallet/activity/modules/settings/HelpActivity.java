/*
 * Shows a list of help categories read from numbered string resources and opens HelpDetailActivity
 * for the tapped one, passing its name and 1-based index. A separate entry opens a public account
 * chat once a matching account has been loaded. initData builds the views and loads the names, and
 * initListeners attaches handlers to those same fields, so it depends on initData having run
 * first.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 帮助
 * 
 */
public class HelpActivity extends GeneralStructuralActivity {
	
	/**
	 * Category names in list order. The adapter and the item click handler both index into this
	 * list by list position.
	 */
	private List<String> typeNames;
	
	private ListView helpListView;


	HeadTitleBar titleBar;
	
	View publicAccountView;

	@Override
	public void onMessage(int what) {


	}

	@Override
	public void initView() {


	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_help);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.txt_setting_help));


		publicAccountView = findViewById(R.id.yiqianbao_pulic_account);

		helpListView = (ListView) findViewById(R.id.lv_help_main);
	
		
		typeNames = loadTypeNames();
		helpListView.setAdapter(new ArrayAdapter<>(this, R.layout.activity_help_item, R.id.tv_help_item, typeNames));

	}
	
	/**
	 * 从string.xml中加载并返回所有的帮助类型。
	 */
	private List<String> loadTypeNames() {
		List<String> list = new ArrayList<String>();
		
		int typeCount = 0;
		try {
			typeCount =	Integer.parseInt(getResources().getString(R.string.help_type_count));
		} catch (Exception e) {
			// 数量无效时按0处理
		}
		// Names are looked up as help_t1 through help_tN. With a count of 3 that is help_t1,
		// help_t2 and help_t3. Any name that is undefined is skipped, so the names after it move
		// up one position.
		for (int i = 1; i <= typeCount; i++) {
			String type = "help_t" + i;
			int id = getResources().getIdentifier(type, "string", getPackageName());
			if (id != 0) {// defined in string.xml
				list.add(getResources().getString(id));
			}
		}
		return list;
	}

	@Override
	public void refreshState() {


	}

	@Override
	public void initListeners() {
		titleBar.setBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		publicAccountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayList<AccountInfo2> publicList = PacketRouter.getInstance().getConnectionListener().getPublicAccounts();
				// A null or empty account list is reported as still loading, which is kept apart
				// from a loaded list that has no match.
				if (publicList != null && publicList.size() > 0) {
					String accountId = "";
					// The loop does not stop at the first match. If several account ids start with
					// 10019, the last one in list order is opened.
					for (AccountInfo2 account : publicList) {
						if (account.getAccId() != null
								&& account.getAccId().startsWith("10019")) {
							accountId = account.getAccId();
						}
					}
					if (accountId.length() > 0) {
						Intent publicIntent = new Intent();
						publicIntent.setClass(HelpActivity.this, PublicAccountActivity.class);	
						publicIntent.putExtra("chatTo", accountId);	
						startActivity(publicIntent);
					}
					else {
						Toast.makeText(HelpActivity.this, "没有公众账号",
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(HelpActivity.this, "公众账号加载中",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HelpActivity.this, HelpDetailActivity.class);
				intent.putExtra("typeName", typeNames.get(position));
				intent.putExtra("typeIndex", position + 1 + ""); // 传递的是0开始的id，但typeIndex从1开始，所以要加上1
				// HelpDetailActivity reads typeIndex with getIntExtra, so it receives this int,
				// which replaces the string put under the same key just above. The index points at
				// the right help_tN only if no earlier name was skipped while loading.
				intent.putExtra("typeIndex", position + 1);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

}
