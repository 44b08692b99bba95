/*
 * Shows the user's transactions for the current month and each of the three months before it, one
 * paged list per month behind four tab buttons. initView reads an optional target filter from the
 * launching Intent. initData inflates the layout, and refreshState, which uses those views,
 * reloads the current month. Tab clicks call loadHistory for page 1, and scrolling to a list's end
 * calls loadNextPage. Every response arrives in responseCallback, which uses the shared monthIndex
 * and pageIndex to decide which adapter to build or extend and then redraws that list through
 * showMonthList. There is only one pageIndex, nextFlag and listItemCount, so they always describe
 * the most recently requested month.
 */
package com.garnonia.zhifu.wallet.activity.modules.transactionInfo;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList2;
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

public class TransactionInfo extends GeneralStructuralActivity {

	/**
	 * Sent as the connection id with every request; the callback only handles responses carrying
	 * it.
	 */
	private final static int requestTagNormal = 108;

	private LoadMoreListView listCurrent, listOneMonthAgo, listTwoMonthsAgo,
			listThreeMonthsAgo;
	private LinearLayout emptyIconThreeMonthsAgo, emptyIconTwoMonthsAgo,
			emptyIconOneMonthAgo, emptyIconCurrent;
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private Button btnCurrent, btnOneMonthAgo, btnTwoMonthsAgo,
			btnThreeMonthsAgo;

	/**
	 * Ranges from 0 (current month) to 3 (three months back). Each request sets it as it is sent,
	 * and the callback reads it to route the response.
	 */
	private int monthIndex = 0;
	/**
	 * Page number of the last request, shared by all four lists. It goes back to 1 on every tab
	 * switch.
	 */
	private int pageIndex = 1;
	/**
	 * nextFlag comes from the last response, where 1 means more pages exist and 0 means none.
	 * listItemCount is the row count after the last redraw, used to keep the scroll position when
	 * a page is appended.
	 */
	private int nextFlag, listItemCount;

	/**
	 * Optional filter values from the launching Intent. targetId is sent only when non-empty.
	 */
	private String targetId;
	/**
	 * Defaults to -1 when the extra is absent, and is sent only when above 0.
	 */
	private int targetStatus;

	/**
	 * Page-1 results per month. Later pages go straight into the matching adapter.
	 */
	TradeInfoList2 historyCurrent, historyOneMonth, historyTwoMonths,
			historyThreeMonths;
	/**
	 * A month's adapter is replaced on each page-1 load and appended to on later pages.
	 */
	TransactionInfoAdapter adapterCurrent, adapterOneMonth, adapterTwoMonths,
			adapterThreeMonths;

	@Override
	public void onMessage(int messageId) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void initView() {
		Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetStatus = intent.getIntExtra("targetStatus", -1);
	}

	@Override
	public void initData() {
		// The layout is inflated here, not in initView, so this must run before refreshState or
		// any listener touches the views.
		setContentView(R.layout.activity_transactioninfo);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		btnCurrent = (Button) findViewById(R.id.transactioninfo_button_current);
		btnOneMonthAgo = (Button) findViewById(R.id.transactioninfo_button_onemontnago);
		btnTwoMonthsAgo = (Button) findViewById(R.id.transactioninfo_button_twomonthago);
		btnThreeMonthsAgo = (Button) findViewById(R.id.transactioninfo_button_threemonthago);
		listCurrent = (LoadMoreListView) findViewById(R.id.transactioninfo_list_current);
		listOneMonthAgo = (LoadMoreListView) findViewById(R.id.transactioninfo_list_onemontnago);
		listTwoMonthsAgo = (LoadMoreListView) findViewById(R.id.transactioninfo_list_twomonthago);
		listThreeMonthsAgo = (LoadMoreListView) findViewById(R.id.transactioninfo_list_threemonthago);
		emptyIconThreeMonthsAgo = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_threemonthago);
		emptyIconTwoMonthsAgo = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_twomonthago);
		emptyIconOneMonthAgo = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_onemonthago);
		emptyIconCurrent = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_current);
		emptyIconThreeMonthsAgo.setVisibility(View.GONE);
		emptyIconTwoMonthsAgo.setVisibility(View.GONE);
		emptyIconOneMonthAgo.setVisibility(View.GONE);
		emptyIconCurrent.setVisibility(View.GONE);
	}

	@Override
	public void refreshState() {
		// Each resume reloads page 1, which must replace the list rather than append to it.
		pageIndex = 1;
		// Resetting the count here means the next redraw scrolls to the top, not to an old
		// position.
		listItemCount = 0;
		titleText.setText(R.string.str_transactioninfo_mytransaction);

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		btnCurrent.setText("本月");
		// Calendar.MONTH is zero-based, hence the +1, and add() carries into the previous year.
		// Run in January, one step back gives MONTH 11, so the labels read 12月, 11月 and 10月.
		cal.add(Calendar.MONTH, -1);
		btnOneMonthAgo.setText((cal.get(Calendar.MONTH) + 1) + "月");
		cal.add(Calendar.MONTH, -1);
		btnTwoMonthsAgo.setText((cal.get(Calendar.MONTH) + 1) + "月");
		cal.add(Calendar.MONTH, -1);
		btnThreeMonthsAgo.setText((cal.get(Calendar.MONTH) + 1) + "月");
		listThreeMonthsAgo.setVisibility(View.GONE);
		listTwoMonthsAgo.setVisibility(View.GONE);
		listOneMonthAgo.setVisibility(View.GONE);
		emptyIconThreeMonthsAgo.setVisibility(View.GONE);
		emptyIconTwoMonthsAgo.setVisibility(View.GONE);
		emptyIconOneMonthAgo.setVisibility(View.GONE);
		emptyIconCurrent.setVisibility(View.GONE);
		listCurrent.setVisibility(View.VISIBLE);
		loadHistory(0);
	}

	@Override
	public void initListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab handler starts at page 1, hides the other lists and every empty icon,
				// then requests its own month. The empty icon is hidden again because
				// showMonthList may have shown it earlier.
				pageIndex = 1;
				listTwoMonthsAgo.setVisibility(View.GONE);
				listOneMonthAgo.setVisibility(View.GONE);
				listThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconTwoMonthsAgo.setVisibility(View.GONE);
				emptyIconOneMonthAgo.setVisibility(View.GONE);
				emptyIconCurrent.setVisibility(View.GONE);
				listCurrent.setVisibility(View.VISIBLE);
				loadHistory(0);
			}
		});
		listCurrent
				.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						// nextFlag 0 from the last response means there is nothing more to fetch,
						// so only the loading state is cleared. Otherwise pageIndex is raised
						// first, because loadNextPage reads it.
						if (nextFlag == 0) {
							listCurrent.finishLoadMore();
						} else {
							pageIndex += 1;
							loadNextPage(0);
						}
					}
				});
		btnOneMonthAgo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageIndex = 1;
				listCurrent.setVisibility(View.GONE);
				listTwoMonthsAgo.setVisibility(View.GONE);
				listThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconTwoMonthsAgo.setVisibility(View.GONE);
				emptyIconOneMonthAgo.setVisibility(View.GONE);
				emptyIconCurrent.setVisibility(View.GONE);
				listOneMonthAgo.setVisibility(View.VISIBLE);
				loadHistory(1);
			}
		});
		listOneMonthAgo
				.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						if (nextFlag == 0) {
							listOneMonthAgo.finishLoadMore();
						} else {
							pageIndex += 1;
							loadNextPage(1);
						}
					}
				});
		btnTwoMonthsAgo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageIndex = 1;
				listCurrent.setVisibility(View.GONE);
				listOneMonthAgo.setVisibility(View.GONE);
				listThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconTwoMonthsAgo.setVisibility(View.GONE);
				emptyIconOneMonthAgo.setVisibility(View.GONE);
				emptyIconCurrent.setVisibility(View.GONE);
				listTwoMonthsAgo.setVisibility(View.VISIBLE);
				loadHistory(2);
			}
		});
		listTwoMonthsAgo
				.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						if (nextFlag == 0) {
							listTwoMonthsAgo.finishLoadMore();
						} else {
							pageIndex += 1;
							loadNextPage(2);
						}
					}
				});
		btnThreeMonthsAgo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageIndex = 1;
				listCurrent.setVisibility(View.GONE);
				listOneMonthAgo.setVisibility(View.GONE);
				listTwoMonthsAgo.setVisibility(View.GONE);
				emptyIconThreeMonthsAgo.setVisibility(View.GONE);
				emptyIconTwoMonthsAgo.setVisibility(View.GONE);
				emptyIconOneMonthAgo.setVisibility(View.GONE);
				emptyIconCurrent.setVisibility(View.GONE);
				listThreeMonthsAgo.setVisibility(View.VISIBLE);
				loadHistory(3);
			}
		});
		listThreeMonthsAgo
				.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
					@Override
					public void onLoadMore() {
						if (nextFlag == 0) {
							listThreeMonthsAgo.finishLoadMore();
						} else {
							pageIndex += 1;
							loadNextPage(3);
						}
					}
				});
	}

	private ResultCallback responseCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			System.out.println("回调成功");
			// UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
			// delivers this callback.
			switch (connId) {
			case TransactionInfo.requestTagNormal:
				// Only result code 1000 is treated as success. Any other code undoes a next-page
				// step and shows the server's resultMsg.
				if (1000 == resultCode) {
					JSONArray dto = null;
					try {
						JSONObject object = new JSONObject(result.toString());
						nextFlag = object.getInt("nextFlag");
						dto = (JSONArray) object.get("historyTradeInfos");
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed body undoes the page step. The break exits the connId
						// switch, so no adapter is touched.
						revertNextPage();
						break;
					}
					TradeInfoList2 page;
					// A page-1 response builds a new list and adapter, replacing that month's old
					// data. A later page appends to the existing adapter, which therefore must
					// already exist from that month's page-1 load.
					switch (monthIndex) {
					case 0:// 本月
						if (pageIndex == 1) {
							historyCurrent = new TradeInfoList2(dto, true);
							adapterCurrent = new TransactionInfoAdapter(
									TransactionInfo.this);
							adapterCurrent.setTradeInfos(historyCurrent);
						} else {
							page = new TradeInfoList2(dto, true);
							adapterCurrent.appendTradeInfos(page);
						}
						break;
					case 1:// 一月前
						if (pageIndex == 1) {
							historyOneMonth = new TradeInfoList2(dto, true);
							adapterOneMonth = new TransactionInfoAdapter(
									TransactionInfo.this);
							adapterOneMonth.setTradeInfos(historyOneMonth);
						} else {
							page = new TradeInfoList2(dto, true);
							adapterOneMonth.appendTradeInfos(page);
						}
						break;
					case 2:// 二月前
						if (pageIndex == 1) {
							historyTwoMonths = new TradeInfoList2(dto, true);
							adapterTwoMonths = new TransactionInfoAdapter(
									TransactionInfo.this);
							adapterTwoMonths.setTradeInfos(historyTwoMonths);
						} else {
							page = new TradeInfoList2(dto, true);
							adapterTwoMonths.appendTradeInfos(page);
						}
						break;
					case 3:// 三月前
						if (pageIndex == 1) {
							historyThreeMonths = new TradeInfoList2(dto, true);
							adapterThreeMonths = new TransactionInfoAdapter(
									TransactionInfo.this);
							adapterThreeMonths.setTradeInfos(historyThreeMonths);
						} else {
							page = new TradeInfoList2(dto, true);
							adapterThreeMonths.appendTradeInfos(page);
						}
						break;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMonthList();
						}
					});
				} else {
					revertNextPage();
					try {
						// Falls back to the generic error text when the body is not JSON or has no
						// resultMsg.
						showMessageDialog((String) new JSONObject(result.toString()).get("resultMsg"));
					} catch (JSONException e) {
						e.printStackTrace();
						showMessageDialog(getString(R.string.str_normal_error_message));
					}
				}
				break;
			}
		}
	};

	/**
	 * Requests page 1 (fixed, 40 rows) for the month that is `month` months back, with the
	 * progress text shown by sendRequestWithDialog.
	 */
	private void loadHistory(int month) {
		monthIndex = month;
		HashMap<String, String> requestMap = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Moves to day 1 before subtracting months, so the step back never overflows a short
		// month. For month 1 in March, startDate is the 1st of February.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, -month);
		String startDate = dateFormat.format(cal.getTime());
		// roll() on day 1 wraps within the same month without changing the month field, so endDate
		// is that month's last day, the 28th or 29th for February.
		cal.roll(Calendar.DATE, -1);
		String endDate = dateFormat.format(cal.getTime());
		// clientId and sessionId both carry the device id.
		requestMap.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType",
				"op_query_trade");
		requestMap.put("sessionId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("tradeType", "04");
		requestMap.put("startDate", startDate);
		requestMap.put("endDate", endDate);
		requestMap.put("pageIndex", "1");
		requestMap.put("pageSize", "40");
		if (!TextUtils.isEmpty(targetId)) {
			requestMap.put("targetId", targetId);
		}
		if (targetStatus > 0) {
			requestMap.put("targetStatus", Integer.toString(targetStatus));
		}
		AppConfig.getInstance().sendRequestWithDialog(this, responseCallback,
				requestTagNormal, requestMap, "正在获取交易记录..");
	}

	/**
	 * Same query as loadHistory, but with the current pageIndex. It goes through sendRequest, so
	 * no progress message is passed.
	 */
	private void loadNextPage(int month) {
		monthIndex = month;
		HashMap<String, String> requestMap = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, -month);
		String startDate = dateFormat.format(cal.getTime());
		cal.roll(Calendar.DATE, -1);
		String endDate = dateFormat.format(cal.getTime());
		requestMap.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType",
				"op_query_trade");
		requestMap.put("sessionId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("tradeType", "04");
		requestMap.put("startDate", startDate);
		requestMap.put("endDate", endDate);
		requestMap.put("pageIndex", String.valueOf(pageIndex));
		requestMap.put("pageSize", "40");
		if (!TextUtils.isEmpty(targetId)) {
			requestMap.put("targetId", targetId);
		}
		if (targetStatus > 0) {
			requestMap.put("targetStatus", Integer.toString(targetStatus));
		}
		AppConfig.getInstance().sendRequest(this, responseCallback,
				requestTagNormal, requestMap);
	}

	// A next page that failed is asked for again on the next load-more, and its spinner stops.
	private void revertNextPage() {
		if (pageIndex > 1) {
			pageIndex -= 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopLoadMore();
				}
			});
		}
	}

	private void stopLoadMore() {
		// Picks the list from the month of the last request, the same one the failed page was
		// asked for.
		switch (monthIndex) {
		case 0:
			listCurrent.finishLoadMore();
			break;
		case 1:
			listOneMonthAgo.finishLoadMore();
			break;
		case 2:
			listTwoMonthsAgo.finishLoadMore();
			break;
		case 3:
			listThreeMonthsAgo.finishLoadMore();
			break;
		}
	}

	/**
	 * Redraws the list of the month in monitor, chosen by monthIndex, with the adapter built or
	 * extended by the callback.
	 */
	private void showMonthList() {
		switch (monthIndex) {
		case 0:
			if (listCurrent != null) {
				// The adapter is set again on every response, so the scroll position is restored
				// explicitly below.
				listCurrent.setAdapter(adapterCurrent);
				// With no rows, the month's empty icon replaces its list.
				if (adapterCurrent.getCount() < 1) {
					emptyIconCurrent.setVisibility(View.VISIBLE);
					listCurrent.setVisibility(View.GONE);
				} else {
					listCurrent.setVisibility(View.VISIBLE);
					adapterCurrent.notifyDataSetChanged();
					// Load-more stays enabled only while the server reports nextFlag 1.
					listCurrent.setHasMore(nextFlag == 1);
					if (pageIndex == 1) {
						listCurrent.setSelection(0);
					} else {
						// Keeps the view at the last row before the append. With 40 rows after
						// page 1, listItemCount is 40, so after page 2 the selection is row 39 and
						// the count becomes 80.
						listCurrent.setSelection(listItemCount - 1);
						listCurrent.finishLoadMore();
					}
					listItemCount = adapterCurrent.getCount();
				}
			}
			break;
		case 1:
			// The other three months follow the same steps as case 0, each with its own list,
			// adapter and empty icon.
			if (listOneMonthAgo != null) {
				listOneMonthAgo.setAdapter(adapterOneMonth);
				if (adapterOneMonth.getCount() < 1) {
					emptyIconOneMonthAgo.setVisibility(View.VISIBLE);
					listOneMonthAgo.setVisibility(View.GONE);
				} else {
					listOneMonthAgo.setVisibility(View.VISIBLE);
					adapterOneMonth.notifyDataSetChanged();
					listOneMonthAgo.setHasMore(nextFlag == 1);
					if (pageIndex == 1) {
						listOneMonthAgo.setSelection(0);
					} else {
						listOneMonthAgo.setSelection(listItemCount - 1);
						listOneMonthAgo.finishLoadMore();
					}
					listItemCount = adapterOneMonth.getCount();
				}
			}
			break;
		case 2:
			if (listTwoMonthsAgo != null) {
				listTwoMonthsAgo.setAdapter(adapterTwoMonths);
				if (adapterTwoMonths.getCount() < 1) {
					emptyIconTwoMonthsAgo.setVisibility(View.VISIBLE);
					listTwoMonthsAgo.setVisibility(View.GONE);
				} else {
					listTwoMonthsAgo.setVisibility(View.VISIBLE);
					adapterTwoMonths.notifyDataSetChanged();
					listTwoMonthsAgo.setHasMore(nextFlag == 1);
					if (pageIndex == 1) {
						listTwoMonthsAgo.setSelection(0);
					} else {
						listTwoMonthsAgo.setSelection(listItemCount - 1);
						listTwoMonthsAgo.finishLoadMore();
					}
					listItemCount = adapterTwoMonths.getCount();
				}
			}
			break;
		case 3:
			if (listThreeMonthsAgo != null) {
				listThreeMonthsAgo.setAdapter(adapterThreeMonths);
				if (adapterThreeMonths.getCount() < 1) {
					emptyIconThreeMonthsAgo.setVisibility(View.VISIBLE);
					listThreeMonthsAgo.setVisibility(View.GONE);
				} else {
					listThreeMonthsAgo.setVisibility(View.VISIBLE);
					adapterThreeMonths.notifyDataSetChanged();
					listThreeMonthsAgo.setHasMore(nextFlag == 1);
					if (pageIndex == 1) {
						listThreeMonthsAgo.setSelection(0);
					} else {
						listThreeMonthsAgo.setSelection(listItemCount - 1);
						listThreeMonthsAgo.finishLoadMore();
					}
					listItemCount = adapterThreeMonths.getCount();
				}
			}
			break;
		}
	}
}
