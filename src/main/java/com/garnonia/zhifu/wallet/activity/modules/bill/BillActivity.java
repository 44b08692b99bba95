/*
 * Trade history screen with three tabs: this month, last month and the month before. Each tab has
 * its own list, adapter, trade list and empty placeholder. A tab button resets pageIndex to 1 and
 * calls queryTrades, which shows a dialog. Load-more raises pageIndex and calls loadNextPage. Both
 * send request 108 to responseCallback. The callback parses historyTradeInfos and, going by
 * tabIndex, either builds a new adapter (page 1) or appends to the existing one. It then redraws
 * on the UI thread with showTradeList. tabIndex and pageIndex are shared by all tabs, so a
 * response always lands on the tab named by tabIndex when it arrives. Failures roll back through
 * revertNextPage.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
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

/**
 * 账单查询
 */
public class BillActivity extends GeneralStructuralActivity {
    /**
     * Page-1 results per tab; later pages are appended through the adapters only, so these fields
     * hold only the first page.
     */
    TradeInfoList currentTrades;
    TradeInfoList oneMonthTrades;
    TradeInfoList twoMonthTrades;
    BillAdapter currentAdapter;
    BillAdapter oneMonthAdapter;
    BillAdapter twoMonthAdapter;
    /**
     * Optional filters from the launching intent: targetId is sent only when non-empty,
     * targetStatus only when above zero, so its default of -1 sends nothing.
     */
    private String targetId;
    private int targetStatus;
    private TextView titleView;
    private InterceptLinearLayout backLayout;
    private Button currentButton, oneMonthButton, twoMonthButton;
    private LoadMoreListView currentList, oneMonthList, twoMonthList;
    private LinearLayout emptyTwoMonthsLayout = null;
    private LinearLayout emptyOneMonthLayout = null;
    private LinearLayout emptyCurrentLayout = null;
    /**
     * Tab (0, 1 or 2) that the next 108 response fills; queryTrades and loadNextPage set it before
     * sending.
     */
    private int tabIndex = 0;
    /**
     * Last page requested, shared by the three tabs; each tab button resets it to 1.
     */
    private int pageIndex = 1;
    private ResultCallback responseCallback = new ResultCallback() {
        @Override
        public <T> void onResult(int resultCode, T result, int connId) {
            // Only connection id 108 is handled; other ids are ignored.
            switch (connId) {

                case 108:
                    // 1000 is the success code; any other code takes the else branch, which reads
                    // resultMsg.
                    if (1000 == resultCode) {
                        JSONArray dto = null;
                        try {
                            JSONObject jObject = new JSONObject(result.toString());
                            // JSONObject.get throws JSONException when historyTradeInfos is
                            // missing, which lands in the catch below.
                            dto = (JSONArray) jObject.get("historyTradeInfos");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This break leaves the outer connId switch, so nothing is built or
                            // redrawn after a parse failure.
                            revertNextPage();
                            break;
                        }
                        switch (tabIndex) {
                            case 0:
                                // Page 1 replaces the tab's trades and adapter; later pages append
                                // to the existing adapter, which therefore needs a page-1 response
                                // for this tab first.
                                if (pageIndex == 1) {
                                    currentTrades = new TradeInfoList(dto, true);
                                    currentAdapter = new BillAdapter(BillActivity.this);
                                    currentAdapter.setTradeInfos(currentTrades);
                                } else {
                                    currentAdapter.appendTradeInfos(new TradeInfoList(dto, true));
                                }
                                break;
                            case 1:
                                if (pageIndex == 1) {
                                    oneMonthTrades = new TradeInfoList(dto, true);
                                    oneMonthAdapter = new BillAdapter(BillActivity.this);
                                    oneMonthAdapter.setTradeInfos(oneMonthTrades);
                                } else {
                                    oneMonthAdapter.appendTradeInfos(new TradeInfoList(dto, true));
                                }
                                break;
                            case 2:
                                if (pageIndex == 1) {
                                    twoMonthTrades = new TradeInfoList(dto, true);
                                    twoMonthAdapter = new BillAdapter(BillActivity.this);
                                    twoMonthAdapter.setTradeInfos(twoMonthTrades);
                                } else {
                                    twoMonthAdapter.appendTradeInfos(new TradeInfoList(dto, true));
                                }
                                break;
                            default:
                                break;
                        }
                        // View updates are posted to the UI thread, since only that thread may
                        // touch the lists.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTradeList();
                            }
                        });
                    } else {
                        // The page number is rolled back first. The server's resultMsg is then
                        // shown, falling back to a generic message when the result has no readable
                        // resultMsg.
                        revertNextPage();
                        try {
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

    @Override
    public void initView() {
        Intent intent = this.getIntent();
        this.targetId = intent.getStringExtra("targetId");
        // -1 marks a missing extra; queryTrades and loadNextPage skip the filter for it.
        this.targetStatus = intent.getIntExtra("targetStatus", -1);
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_bill);
        titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        currentButton = (Button) findViewById(R.id.transactioninfo_button_current);
        oneMonthButton = (Button) findViewById(R.id.transactioninfo_button_onemontnago);
        twoMonthButton = (Button) findViewById(R.id.transactioninfo_button_twomonthago);
        currentList = (LoadMoreListView) findViewById(R.id.transactioninfo_list_current);
        oneMonthList = (LoadMoreListView) findViewById(R.id.transactioninfo_list_onemontnago);
        twoMonthList = (LoadMoreListView) findViewById(R.id.transactioninfo_list_twomonthago);

        emptyTwoMonthsLayout = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_twomonthago);
        emptyOneMonthLayout = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_onemonthago);
        emptyCurrentLayout = (LinearLayout) findViewById(R.id.transactioninfo_layout_empty_icon_current);

        // All three placeholders start hidden; showTradeList reveals one only after an empty
        // response.
        emptyTwoMonthsLayout.setVisibility(View.GONE);
        emptyOneMonthLayout.setVisibility(View.GONE);
        emptyCurrentLayout.setVisibility(View.GONE);
    }

    @Override
    public void refreshState() {
        titleView.setText(R.string.str_transactioninfo_mytransaction);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        currentButton.setText("本月");
        cal.add(Calendar.MONTH, -1);
        // Calendar.MONTH counts from 0, hence the +1. The int sum runs before the string is
        // appended. In January the two labels become 12月 and 11月.
        oneMonthButton.setText(cal.get(Calendar.MONTH) + 1 + "月");
        cal.add(Calendar.MONTH, -1);
        twoMonthButton.setText(cal.get(Calendar.MONTH) + 1 + "月");
        // 默认第一次点开的时候只加载本月的交易记录, 不显示一月前,两月前的记录
        twoMonthList.setVisibility(View.GONE);
        oneMonthList.setVisibility(View.GONE);
        emptyTwoMonthsLayout.setVisibility(View.GONE);
        emptyOneMonthLayout.setVisibility(View.GONE);
        currentList.setVisibility(View.VISIBLE);
        // Only this month's list is visible here, matching tab 0 for the response.
        queryTrades(0);
    }

    @Override
    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BillActivity.this.finish();
            }
        });
        this.currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 1 makes the response replace this tab's adapter instead of
                // appending to it.
                pageIndex = 1;
                twoMonthList.setVisibility(View.GONE);
                oneMonthList.setVisibility(View.GONE);
                emptyTwoMonthsLayout.setVisibility(View.GONE);
                emptyOneMonthLayout.setVisibility(View.GONE);
                currentList.setVisibility(View.VISIBLE);
                queryTrades(0);
            }
        });
        this.currentList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 不足一页说明没有更多记录, 否则加载下一页
                if (currentAdapter.getCount() / pageIndex < 40) {
                    currentList.finishLoadMore();
                } else {
                    // Raised before the request; revertNextPage lowers it again if the page fails.
                    pageIndex++;
                    loadNextPage(0);
                }
            }
        });
        this.oneMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 1 makes the response replace this tab's adapter instead of
                // appending to it.
                pageIndex = 1;
                currentList.setVisibility(View.GONE);
                twoMonthList.setVisibility(View.GONE);
                emptyTwoMonthsLayout.setVisibility(View.GONE);
                emptyCurrentLayout.setVisibility(View.GONE);
                oneMonthList.setVisibility(View.VISIBLE);
                queryTrades(1);
            }
        });
        this.oneMonthList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 不足一页说明没有更多记录, 否则加载下一页
                if (oneMonthAdapter.getCount() / pageIndex < 40) {
                    oneMonthList.finishLoadMore();
                } else {
                    pageIndex++;
                    loadNextPage(1);
                }
            }
        });
        this.twoMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIndex = 1;
                currentList.setVisibility(View.GONE);
                oneMonthList.setVisibility(View.GONE);
                emptyOneMonthLayout.setVisibility(View.GONE);
                emptyCurrentLayout.setVisibility(View.GONE);
                twoMonthList.setVisibility(View.VISIBLE);
                queryTrades(2);
            }
        });
        this.twoMonthList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 不足一页说明没有更多记录, 否则加载下一页
                if (twoMonthAdapter.getCount() / pageIndex < 40) {
                    twoMonthList.finishLoadMore();
                } else {
                    pageIndex++;
                    loadNextPage(2);
                }
            }
        });
    }

    @Override
    public void onMessage(int message) {
    }

    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes this screen.
        finish();
    }

    // 请求交易接口
    private void queryTrades(int month) {
        // Set before sending so the callback knows which tab's adapter to fill.
        tabIndex = month;
        HashMap<String, String> requestMap = new HashMap<String, String>();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Moving to the 1st before stepping back keeps the start on the first day of the target
        // month.
        cal.set(Calendar.DATE, 1); // 把日期设置为当月第一天
        cal.add(Calendar.MONTH, -month); // 根据目标月份，处理日期
        String startDate = s.format(cal.getTime());
        // roll changes only the day field and wraps within the month, so day 1 becomes that
        // month's last day without moving the month.
        cal.roll(Calendar.DATE, -1);// 日期回滚一天，也就是该月最后一天
        String endDate = s.format(cal.getTime());
        // clientId and sessionId both carry the device id.
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("tradeType", "04");
        requestMap.put("startDate", startDate);
        requestMap.put("endDate", endDate);
        // The first request always asks for page 1 with 40 rows. 40 must match the load-more check
        // and the scroll offset in showTradeList.
        requestMap.put("pageIndex", "1");
        requestMap.put("pageSize", "40");
        if (!TextUtils.isEmpty(targetId))
            requestMap.put("targetId", this.targetId);
        if (this.targetStatus > 0)
            requestMap.put("targetStatus", Integer.toString(this.targetStatus));
        // This first-page request shows a dialog with the given text; loadNextPage sends without
        // one, since the list shows its own loading state.
        AppConfig.getInstance().sendRequestWithDialog(this, this.responseCallback, 108, requestMap, "正在获取交易记录..");
    }

    // 请求交易接口的下一页
    private void loadNextPage(int month) {
        // Builds the same date range and filters as queryTrades; only pageIndex differs and comes
        // from the field.
        tabIndex = month;
        HashMap<String, String> requestMap = new HashMap<String, String>();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());//得到当前时间
        cal.set(Calendar.DATE, 1); // 将日期设置为当月第一天
        cal.add(Calendar.MONTH, -month); // 根据目标月份，处理日期
        String startDate = s.format(cal.getTime()); // 此时的cal就是目标月份第一天
        cal.roll(Calendar.DATE, -1);// 日期回滚一天，也就是最后一天
        String endDate = s.format(cal.getTime());
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("tradeType", "04");
        requestMap.put("startDate", startDate);
        requestMap.put("endDate", endDate);
        requestMap.put("pageIndex", String.valueOf(pageIndex));
        requestMap.put("pageSize", "40");
        if (!TextUtils.isEmpty(targetId))
            requestMap.put("targetId", this.targetId);
        if (this.targetStatus > 0)
            requestMap.put("targetStatus", Integer.toString(this.targetStatus));
        AppConfig.getInstance().sendRequest(this, this.responseCallback,
                108, requestMap);
    }

    // A next page that failed is asked for again on the next load-more, and its spinner stops.
    private void revertNextPage() {
        // Only a failed next page is rolled back; a page-1 failure leaves pageIndex at 1.
        if (pageIndex > 1) {
            pageIndex--;
            // Any tabIndex other than 0 or 1 picks the two-months-ago list.
            final LoadMoreListView list = tabIndex == 0 ? currentList : (tabIndex == 1 ? oneMonthList : twoMonthList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    list.finishLoadMore();
                }
            });
        }
    }

    private void showTradeList() {
        switch (tabIndex) {
            case 0:
                if (currentList != null) {
                    // The adapter is set again even after an append; the setSelection calls below
                    // restore the scroll position.
                    currentList.setAdapter(currentAdapter);
                    // An empty result swaps the list for its placeholder.
                    if (currentAdapter.getCount() < 1) {
                        emptyCurrentLayout.setVisibility(View.VISIBLE);
                        currentList.setVisibility(View.GONE);
                    } else {
                        currentAdapter.notifyDataSetChanged();
                        if (pageIndex == 1) {
                            currentList.setSelection(0);
                        } else {
                            // Jumps to the first row of the new page: after page 3, position (3 -
                            // 1) * 40 = 80.
                            currentList.setSelection((pageIndex - 1) * 40);
                            currentList.finishLoadMore();
                        }
                    }
                }
                break;
            case 1:
                if (oneMonthList != null) {
                    oneMonthList.setAdapter(oneMonthAdapter);
                    // An empty result swaps last month's list for its placeholder.
                    if (oneMonthAdapter.getCount() < 1) {
                        emptyOneMonthLayout.setVisibility(View.VISIBLE);
                        oneMonthList.setVisibility(View.GONE);
                    } else {
                        oneMonthAdapter.notifyDataSetChanged();
                        if (pageIndex == 1) {
                            oneMonthList.setSelection(0);
                        } else {
                            // Same jump as the current-month tab: page 2 lands on position 40.
                            oneMonthList.setSelection((pageIndex - 1) * 40);
                            oneMonthList.finishLoadMore();
                        }
                    }
                }
                break;
            case 2:
                if (twoMonthList != null) {
                    twoMonthList.setAdapter(twoMonthAdapter);
                    // An empty result swaps this list for its placeholder.
                    if (twoMonthAdapter.getCount() < 1) {
                        emptyTwoMonthsLayout.setVisibility(View.VISIBLE);
                        twoMonthList.setVisibility(View.GONE);
                    } else {
                        twoMonthAdapter.notifyDataSetChanged();
                        if (pageIndex == 1) {
                            twoMonthList.setSelection(0);
                        } else {
                            // Scrolls to the first row of the page just appended.
                            twoMonthList.setSelection((pageIndex - 1) * 40);
                            twoMonthList.finishLoadMore();
                        }
                    }

                }
                break;
            default:
                break;
        }

    }

}
