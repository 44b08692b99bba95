/*
 * Shows one month of trade records with a given user, fetched from the server in pages of 40 and
 * displayed in a load-more list. The intent supplies the target user and how many months back from
 * the current month to show. refreshState resets to page 1 and sends the first request, and the
 * load-more listener sends later pages. Both requests share one callback under connection id 108,
 * which builds a new adapter for page 1 or appends to the existing one, then redraws the list on
 * the UI thread. pageNo is the shared cursor: it is raised before a page request and stepped back
 * when that request fails.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.LoadMoreListView;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalBillActivity extends GeneralStructuralActivity {
	private InterceptLinearLayout backParentLayout;
	private TextView titleView;

	private LoadMoreListView billListView;

	private PersonalBillAdapter adapter;
	private TradeInfoList tradeInfos;

	private UserInfo target;
	private int pageNo;
	private int month;

	private ResultCallback callback;

	@Override
	public void initView() {
		// The "target" extra may be absent; refreshState then sends no request and leaves the
		// title as it is.
		target = (UserInfo) getIntent().getSerializableExtra("target");
		// The "month" extra is a decimal string counting months back from now, e.g. "0" for the
		// current month and "1" for the previous one; Integer.valueOf throws if it is missing or
		// not a number.
		month = Integer.valueOf(getIntent().getStringExtra("month"));
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_personalbill);
		backParentLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		billListView = (LoadMoreListView) findViewById(R.id.listview_bill);
	}

	@Override
	public void refreshState() {
		// titleView is found in initData, so this needs initData to have run. Resetting pageNo
		// here makes the next response replace the list instead of appending to it.
		pageNo = 1;
		if (target != null) {
			titleView.setText(target.getRealName());
			requestBills(month);
		}
	}

	@Override
	public void initListeners() {
		this.callback = new ResultCallback() {

			@Override
			public <T> void onResult(int resultCode, T result, int connId) {
				switch (connId) {
				case 108: {

					// 1000 is the success code; any other code is handled as an error whose text
					// comes from the body's resultMsg.
					if (1000 == resultCode) {

						JSONArray dto = null;
						try {
							JSONObject jsonObject = new JSONObject(result.toString());
							dto = (JSONArray) jsonObject.get("historyTradeInfos");

						} catch (JSONException e) {
							e.printStackTrace();
							revertNextPage();
							// A body that cannot be parsed leaves the list as it was, and break
							// leaves the switch so nothing is redrawn.
							break;
						}

						// Page 1 starts a fresh list and adapter, dropping what was shown; later
						// pages are appended to the adapter created for page 1.
						if (pageNo == 1) {
							tradeInfos = new TradeInfoList(dto, true);
							adapter = new PersonalBillAdapter(PersonalBillActivity.this);
							adapter.setTradeInfos(tradeInfos);

						} else {
							adapter.appendTradeInfos(new TradeInfoList(dto, true));
						}

						// The adapter data is already changed above; only the attach and redraw
						// are posted to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								showBillList();
							}
						});
					} else {
						String resultMsg = "";
						try {
							JSONObject jsonObject = new JSONObject(result.toString());
							resultMsg = (String) jsonObject.get("resultMsg");
							AppState.getInstance().showToast(resultMsg).show();
						} catch (JSONException e) {
							e.printStackTrace();
							AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
						}
						revertNextPage();
					}
					break;
				}
				}
			}
		};

		this.billListView.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {

			// Integer division of rows by pages gives the average page size: 80 rows over 2 pages
			// gives 40, so page 3 is requested, while 75 rows gives 37 and the spinner just stops.
			// The adapter must already exist, so this relies on page 1 having loaded.
			@Override
			public void onLoadMore() {
				//小于40即服务器无更多数据了
				if (adapter.getCount() / pageNo < 40) {
					billListView.finishLoadMore();
					return;
				} else {
					pageNo++;
					loadPage(month, pageNo);
				}
			}
		});

		backParentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onMessage(int message) {
	}

	@Override
	public void onKeyboardHidden() {
		this.finish();
	}

	// A next page that failed is asked for again on the next load-more, and its spinner stops.
	private void revertNextPage() {
		// Page 1 is never stepped back, and a failure on page 1 leaves the load-more spinner
		// untouched.
		if (pageNo > 1) {
			pageNo--;
			runOnUiThread(new Runnable() {
				public void run() {
					billListView.finishLoadMore();
				}
			});
		}
	}

	private void showBillList() {
		if (billListView != null) {
			// The adapter is set again on every response because page 1 creates a new adapter
			// object.
			billListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Page 1 scrolls to the top; page N moves to row (N-1)*40, e.g. page 3 to row 80, the
			// first row just added, and then stops the spinner.
			if (pageNo == 1)
				billListView.setSelection(0);
			else {
				/** 数据下来后停住在刚才刷新的地方 */
				billListView.setSelection((pageNo - 1) * 40);
				billListView.finishLoadMore();
			}

		}
	}

	private void requestBills(final int month) {
		HashMap<String, String> requestMap = new HashMap<String, String>();

		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		//月初
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// The day is set to the 1st before stepping back month months, so month 1 gives the 1st of
		// last month as startDate.
		cal.add(Calendar.MONTH, -month);
		String startDate = s.format(cal.getTime());
		//月末
		cal.roll(Calendar.DATE, -1);
		// roll moves the day back from the 1st without changing the month, so it wraps to that
		// month's last day, giving a full-month range such as the 1st to the 30th.
		String endDate = s.format(cal.getTime());

		// Both clientId and sessionId carry the device id.
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_query_trade");
		requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("startDate", startDate);
		requestMap.put("endDate", endDate);
		// This variant always asks for page 1 and shows a wait dialog with the given message.
		requestMap.put("pageIndex", "1");
		requestMap.put("pageSize", "40");

		// targetId is sent only for a non-empty user id; otherwise the key is left out of the
		// request.
		if (target.getUserId() != null && !"".equals(target.getUserId()))
			requestMap.put("targetId", target.getUserId());

		AppConfig.getInstance().sendRequestWithDialog(PersonalBillActivity.this, this.callback, 108,
				requestMap, "正在获取交易记录..");
	}

	/**
	 * Builds the same query as requestBills for any page index, and sends it without the wait
	 * dialog.
	 */
	private void loadPage(final int month, int pageIndex) {
		HashMap<String, String> requestMap = new HashMap<String, String>();

		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		//月初
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -month);
		String startDate = s.format(cal.getTime());
		//月末
		cal.roll(Calendar.DATE, -1);
		String endDate = s.format(cal.getTime());
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_query_trade");
		requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("startDate", startDate);
		requestMap.put("endDate", endDate);
		requestMap.put("pageIndex", String.valueOf(pageIndex));
		requestMap.put("pageSize", "40");

		if (target.getUserId() != null && !"".equals(target.getUserId()))
			requestMap.put("targetId", target.getUserId());

		AppConfig.getInstance().sendRequest(this, this.callback, 108, requestMap);
	}

}
