/*
 * Shows trade records with one user for the calendar month of a date passed in the intent, in
 * pages of 40 with load-more. initView parses the target and date, initData builds the views,
 * month label and shared callback and then requests page 1, and initListeners wires load-more to
 * request the next page. The server's nextFlag, saved from each response, tells the list whether
 * more pages exist, and lastCount remembers how many rows were shown before a page was added so
 * the list can keep its place. pageNo is raised before each page request and stepped back on
 * failure; finish cancels connection 108, which every request here uses.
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
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point2PointBillActivity extends GeneralStructuralActivity {
    private InterceptLinearLayout backParentLayout;
    private TextView titleView;

    private LoadMoreListView billListView;
    private TextView monthText;
    private Point2PointBillAdapter adapter;
    private TradeInfoList tradeInfos;

    private UserInfo target;
    private int pageNo;
    private Date date;

    private ResultCallback callback;

    private int nextFlag;

    private int lastCount;

    @Override
    public void initView() {
        this.target = (UserInfo) getIntent().getSerializableExtra("target");
        // The "date" extra must match yyyyMMdd HH:mm:ss; on a parse error this.date stays null,
        // and the Calendar.setTime calls in initData and both requests need a non-null date.
        String date = getIntent().getStringExtra("date");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try {
            this.date = formatter.parse(date);
        } catch (ParseException e) {
        }
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_bill_point2point);
        backParentLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
        billListView = (LoadMoreListView) findViewById(R.id.listview_p2p_bill);
        monthText = (TextView) findViewById(R.id.transactioninfo_month_text_current);

        Calendar cal = Calendar.getInstance();
        // Relies on initView having parsed date before this runs.
        cal.setTime(date);
        // Calendar.MONTH counts from 0, so adding 1 gives the usual month number, e.g. 0 for
        // January is shown as 1.
        monthText.setText(new StringBuilder(String.valueOf(cal.get(Calendar.MONTH) + 1)).append("月").toString());

        // Reset before the first request so its response replaces the list and the first load-more
        // asks for page 2.
        pageNo = 1;
        nextFlag = 0;
        lastCount = 0;

        callback = new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    case 108: {

                        if (1000 == resultCode) {

                            JSONArray dto = null;
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                // nextFlag is read before historyTradeInfos, so if the array is
                                // missing the flag is already updated while the list is not.
                                nextFlag = jsonObject.getInt("nextFlag");
                                dto = (JSONArray) jsonObject.get("historyTradeInfos");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The indicators are stopped on the UI thread and the page cursor
                                // steps back, so the same page is asked for on the next load-more.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        finishLoading();
                                    }
                                });
                                if (pageNo > 1)
                                    pageNo--;
                                break;
                            }

                            // Page 1 builds a new list and adapter; later pages are appended to
                            // the adapter made for page 1.
                            if (pageNo == 1) {
                                tradeInfos = new TradeInfoList(dto, true);
                                adapter = new Point2PointBillAdapter(Point2PointBillActivity.this);
                                adapter.setTradeInfos(tradeInfos);

                            } else {
                                adapter.appendTradeInfos(new TradeInfoList(dto, true));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showList();
                                }
                            });
                        } else {
                            // On an error code the cursor steps back before the toast, which shows
                            // the body's resultMsg or a generic message if the body cannot be
                            // parsed.
                            if (pageNo > 1)
                                pageNo--;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finishLoading();
                                }
                            });
                            String resultMsg = "";
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                resultMsg = (String) jsonObject.get("resultMsg");
                                AppState.getInstance().showToast(resultMsg).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
                            }
                        }
                        break;
                    }
                }
            }
        };

        if (target != null) {
            // One fixed id compared here gets the str_bank_default title; every other target shows
            // its real name.
            if ("0000000000000000".equals(target.getUserId()))
                titleView.setText(getString(R.string.str_bank_default));
            else
                titleView.setText(target.getRealName());

            // The first page is requested from initData here, while refreshState does nothing;
            // with no target nothing is requested.
            requestFirstPage();
        }
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initListeners() {
        this.billListView.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // pageNo is raised with no check of its own; the list was told about further pages
                // through setHasMore in showList.
                pageNo++;
                requestPage(pageNo);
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

    @Override
    public void finish() {
        // Cancels connection 108, the id of both page requests, before the activity closes,
        // whether through the back layout, onKeyboardHidden or any other finish call.
        NetworkManager.getInstance().cancelTask(108);
        super.finish();
    }

    private void finishLoading() {
        // Stops both the load-more and the refresh indicator after a failed request.
        billListView.finishLoadMore();
        billListView.finishRefresh();
    }

    private void showList() {

        if (billListView != null) {
            // The adapter is set again each time because page 1 creates a new adapter object.
            billListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Only a nextFlag of exactly 1 marks the list as having more pages.
            billListView.setHasMore((nextFlag == 1));

            // With 40 rows shown before page 2 arrives, lastCount is 40 and the selection goes to
            // row 39, the last old row; page 1 goes to the top instead.
            if (pageNo == 1)
                billListView.setSelection(0);
            else {
                /** 数据下来后停住在刚才刷新的地方 */
                billListView.setSelection(lastCount - 1);
                billListView.finishLoadMore();
            }

            // Saved after every shown page, e.g. 80 once page 2 is added, for the next page's
            // scroll position.
            lastCount = adapter.getCount();
        }
    }

    private void requestFirstPage() {
        HashMap<String, String> requestMap = new HashMap<String, String>();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Start is the 1st of the given date's month; roll then moves back from the 1st without
        // leaving the month, so it wraps to the last day, e.g. the 1st to the 31st of a 31-day
        // month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String startDate = s.format(cal.getTime());
        cal.roll(Calendar.DATE, -1);
        String endDate = s.format(cal.getTime());
        // Both clientId and sessionId carry the device id.
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        // Unlike the personal bill query, this one also sends tradeType "00".
        requestMap.put("tradeType", "00");
        requestMap.put("startDate", startDate);
        requestMap.put("endDate", endDate);
        requestMap.put("pageIndex", "1");
        requestMap.put("pageSize", "40");
        // targetId is sent only for a non-empty user id; otherwise the key is left out of the
        // request.
        if (target.getUserId() != null && !"".equals(target.getUserId()))
            requestMap.put("targetId", target.getUserId());
        // Page 1 shows a wait dialog with the given message; later pages go through requestPage
        // without one.
        AppConfig.getInstance().sendRequestWithDialog(Point2PointBillActivity.this, callback, 108,
                requestMap, "正在获取交易记录..");
    }

    /**
     * Builds the same query as requestFirstPage for any page index, and sends it without the wait
     * dialog.
     */
    private void requestPage(int pageIndex) {
        HashMap<String, String> requestMap = new HashMap<String, String>();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String startDate = s.format(cal.getTime());
        cal.roll(Calendar.DATE, -1);
        String endDate = s.format(cal.getTime());
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("tradeType", "00");
        requestMap.put("startDate", startDate);
        requestMap.put("endDate", endDate);
        requestMap.put("pageIndex", String.valueOf(pageIndex));
        requestMap.put("pageSize", "40");
        if (target.getUserId() != null && !"".equals(target.getUserId()))
            requestMap.put("targetId", target.getUserId());
        AppConfig.getInstance().sendRequest(this, this.callback, 108, requestMap);
    }

}
