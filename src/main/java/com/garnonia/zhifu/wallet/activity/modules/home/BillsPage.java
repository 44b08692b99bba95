/*
 * Shows bill history in four month tabs: the current month and the three before it. Each tab has
 * its own list, adapter, empty view, stale flag and page counter. On creation it asks for a
 * monthly summary, and once that parses, initData labels the tabs and loads page one of the
 * current month. One list callback serves every month and routes each response by the shared
 * `current` and `pageIndex` fields. Those fields must therefore name the right month and page
 * before a response arrives. A filter panel sets tradeType and marks every month stale, and a
 * progress dialog or a full-screen popup blocks input while requests run.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.TradeList;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
import com.garnonia.zhifu.wallet.activity.bean.MonthlyIncome;
import com.garnonia.zhifu.wallet.activity.control.widget.LoadMoreListView;
import com.garnonia.zhifu.wallet.activity.modules.bill.BillAdapter;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that holds all bill-page state. Most per-month fields come in groups of four, and the
 * month constants below select the member of each group.
 */
public class BillsPage extends Fragment {

    /**
     * Root view inflated in onCreateView. initView looks up every child view in it, so the inflate
     * must run before initView.
     */
    View contentView = null;
    /**
     * Callback for connId 108 list requests, shared by all four months. It reads `current` and
     * `pageIndex` when the response arrives, not when the request was sent, to choose the adapter
     * and to decide between replacing and appending.
     */
    private ExtendedResultCallback listener;
    /**
     * Callback for the connId 135 summary request. On a 1000 result it fills totalBillInfos and
     * then posts initData to the UI thread.
     */
    private ExtendedResultCallback initSummaryListener;
    /**
     * Month labels for the tabs. The current tab always reads "本月". The others show a month number
     * taken from the summary, or from the calendar when the summary is too short.
     */
    private TextView currentMonthTextView;
    private TextView oneMonthAgoTextView;
    private TextView twoMonthAgoTextView;
    private TextView threeMonthAgoTextView;
    /**
     * Income texts per tab. initData fills them, and the outcome texts below, only when the
     * summary has at least four entries; otherwise they keep their layout text.
     */
    private TextView currentMonthIncomeTextView;
    private TextView oneMonthAgoIncomeTextView;
    private TextView twoMonthAgoIncomeTextView;
    private TextView threeMonthAgoIncomeTextView;
    private TextView currentMonthOutcomeTextView;
    private TextView oneMonthAgoOutcomeTextView;
    private TextView twoMonthAgoOutcomeTextView;
    private TextView threeMonthAgoOutcomeTextView;
    /**
     * Tab headers. A click on one either toggles that month's cached list or fetches its first
     * page.
     */
    private RelativeLayout currentMonthBtn;
    private RelativeLayout oneMonthAgoBtn;
    private RelativeLayout twoMonthAgoBtn;
    private RelativeLayout threeMonthAgoBtn;
    /**
     * One load-more list per month. resetListVisibility keeps at most one of these lists visible
     * at a time.
     */
    private LoadMoreListView currentMonthList;
    private LoadMoreListView oneMonthAgoList;
    private LoadMoreListView twoMonthAgoList;
    private LoadMoreListView threeMonthAgoList;
    /**
     * Empty-state layouts. Their inner text is set to a no-record, user-cancel or network-error
     * message, depending on which path shows them.
     */
    private LinearLayout emptyOneMonthAgo;
    private LinearLayout emptyCurrentMonth;
    private LinearLayout emptyTwoMonthAgo;
    private LinearLayout emptyThreeMonthAgo;

    /**
     * Loading dialog, shown by getSummary and getPayList. Cancelling it calls cancelTask, which
     * cancels both connIds.
     */
    private ProgressDialog progressDialog;
    /**
     * Adapters are built anew on each page-1 response and appended to on later pages. A load-more
     * therefore needs the page-1 adapter of that month to exist already.
     */
    BillAdapter currentMonthAdapter;
    BillAdapter oneMonthAgoAdapter;
    BillAdapter twoMonthAgoAdapter;
    BillAdapter threeMonthAgoAdapter;
    /**
     * Lists parsed from page-1 responses. Later pages are parsed into a temporary TradeInfoList
     * and appended to the adapter, not to these fields.
     */
    TradeInfoList payListCurrent;
    TradeInfoList payListOneMonthAgo;
    TradeInfoList payListTwoMonthAgo;
    TradeInfoList payListThreeMonthAgo;

    /**
     * Month indices 0 to 3. They index monthPageIndex and also totalBillInfos.getTrades(), so
     * summary entry 0 is the one shown as "本月".
     */
    private static final int CURRENTMONTH = 0;
    private static final int ONEMONTHAGO = 1;
    private static final int TWOMONTHAGO = 2;
    private static final int THREEMONTHAGO = 3;
    /**
     * Month the next list response belongs to. Tab clicks, getPayList and getPayListByIndex set
     * it. The list callback, handlerError and initPayList read it.
     */
    private int current;
    /**
     * The page of the latest list request. Load-more takes it from monthPageIndex; resetViewStatus
     * sets it to 1.
     */
    private int pageIndex;
    /**
     * The last page requested for each month, indexed by the month constants.
     */
    private int[] monthPageIndex;
    /**
     * Item count before the latest load-more. initPayList scrolls to this count minus one, then
     * stores the new count. For example, 40 rows followed by a second page selects row 39 and then
     * stores 80.
     */
    private int currentItemsCount;
    /**
     * Used only for its root view, which anchors the protect popup.
     */
    private RelativeLayout titleLayout;
    /**
     * Overlay that is visible while the filter panel is open. A tap on it closes the panel, the
     * same as a tap on the title.
     */
    private LinearLayout blankLayout;
    private TextView title;
    private ImageView titleImage;
    /**
     * Filter panel. It switches between VISIBLE and INVISIBLE and is never set GONE, and onResume
     * checks it for VISIBLE.
     */
    private LinearLayout selectBox;
    /* 筛选项 */
    private Button btnSelectAll;
    /**
     * Filter buttons. Each one sets tradeType, marks every month stale, moves the check drawable
     * onto itself, closes the panel and reloads the current tab.
     */
    private Button btnSelectTransfer;
    private Button btnSelectRecharge;
    private Button btnSelectShopping;
    private Button btnSelectWithdraw;
    private Button btnSelectRefund;

    /**
     * Trade-type code sent with every list request. It is "00" on creation and after the All
     * button.
     */
    private String tradeType;
    /**
     * Per-month stale flags. Any filter button sets all four to true, and a page-1 response clears
     * only the flag of the month it fills. A tab click with its flag set refetches instead of
     * toggling the cached list.
     */
    private boolean currentMonthFilterChanged;
    private boolean oneMonthAgoFilterChanged;
    private boolean twoMonthAgoFilterChanged;
    private boolean threeMonthAgoFilterChanged;

    /**
     * Full-screen blocking popup, created on first use and then reused.
     */
    private PopupWindow protectWindow;
    /**
     * nextFlag from the last parsed list response. A value of 1 lets the list that is shown load
     * more; any other value stops it.
     */
    private int nextFlag;

    /**
     * 查询的总汇总
     */
    private TradeList totalBillInfos;
    /**
     * 订单状态的存储，默认为查询所有状态的订单
     */
    private int targetStatus;

    /**
     * Order matters here. Counters are reset first, then the views are found, then the listeners
     * that use those views are built. getSummary runs last because it passes initSummaryListener,
     * and its success starts initData and the first list load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(com.garnonia.zhifu.wallet.activity.R.layout.activity_bill, container, false);

        // Page counters start at 1 for the shared index and for all four months.
        pageIndex = 1;
        monthPageIndex = new int[]{1, 1, 1, 1};
        currentItemsCount = 0;
        nextFlag = 0;
        current = CURRENTMONTH;
        // Same default code that the All filter button sets.
        tradeType = "00";
        currentMonthFilterChanged = false;
        oneMonthAgoFilterChanged = false;
        twoMonthAgoFilterChanged = false;
        threeMonthAgoFilterChanged = false;

        // setCancelable is called twice, and the later true wins. The back key can cancel the
        // dialog and reach cancelTask, while a touch outside cannot.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(com.garnonia.zhifu.wallet.activity.R.string.dialog_loading_bill));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask();
            }
        });
        // initView must precede initListener, since initListener dereferences the view fields.
        initView();
        initListener();
        getSummary();
        return contentView;
    }

    @Override
    public void onResume() {
        // Closes the filter panel without animation if it was left open. Returning to the page
        // then shows the panel closed, with the icon back in its closed state.
        super.onResume();
        ((HomeActivity) getActivity()).exitNum = 0;
        if (selectBox.getVisibility() == View.VISIBLE) {
            blankLayout.setVisibility(View.GONE);
            titleImage.setImageResource(R.drawable.bill_filter_up);
            selectBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up every view once. It hides all four empty views and drops any protect popup.
     */
    public void initView() {
        titleLayout = (RelativeLayout) contentView.findViewById(R.id.billpage_layout_title);
        blankLayout = (LinearLayout) contentView.findViewById(R.id.billpage_layout_blank);

        btnSelectAll = (Button) contentView.findViewById(R.id.billpage_selectitem_all);
        btnSelectTransfer = (Button) contentView.findViewById(R.id.billpage_selectitem_transfer);
        btnSelectRecharge = (Button) contentView.findViewById(R.id.billpage_selectitem_recharge);
        btnSelectShopping = (Button) contentView.findViewById(R.id.billpage_selectitem_shopping);
        btnSelectWithdraw = (Button) contentView.findViewById(R.id.billpage_selectitem_withdraw);
        btnSelectRefund = (Button) contentView.findViewById(R.id.billpage_selectitem_refund);

        currentMonthBtn = (RelativeLayout) contentView.findViewById(R.id.transactioninfo_button_current);
        oneMonthAgoBtn = (RelativeLayout) contentView.findViewById(R.id.transactioninfo_button_onemonthago);
        twoMonthAgoBtn = (RelativeLayout) contentView.findViewById(R.id.transactioninfo_button_twomonthago);
        threeMonthAgoBtn = (RelativeLayout) contentView.findViewById(R.id.transactioninfo_button_threemonthago);
        currentMonthTextView = (TextView) contentView.findViewById(R.id.transactioninfo_month_text_current);
        oneMonthAgoTextView = (TextView) contentView.findViewById(R.id.transactioninfo_month_text_onemonthago);
        twoMonthAgoTextView = (TextView) contentView.findViewById(R.id.transactioninfo_month_text_twomonthago);
        threeMonthAgoTextView = (TextView) contentView
                .findViewById(R.id.transactioninfo_month_text_threemonthago);
        currentMonthIncomeTextView = (TextView) contentView.findViewById(R.id.transactioninfo_income_text_current);
        oneMonthAgoIncomeTextView = (TextView) contentView.findViewById(R.id.transactioninfo_income_text_onemonthago);
        twoMonthAgoIncomeTextView = (TextView) contentView.findViewById(R.id.transactioninfo_income_text_twomonthago);
        threeMonthAgoIncomeTextView = (TextView) contentView
                .findViewById(R.id.transactioninfo_income_text_threemonthago);
        currentMonthOutcomeTextView = (TextView) contentView.findViewById(R.id.transactioninfo_outcome_text_current);
        oneMonthAgoOutcomeTextView = (TextView) contentView
                .findViewById(R.id.transactioninfo_outcome_text_onemonthago);
        twoMonthAgoOutcomeTextView = (TextView) contentView
                .findViewById(R.id.transactioninfo_outcome_text_twomonthago);
        threeMonthAgoOutcomeTextView = (TextView) contentView
                .findViewById(R.id.transactioninfo_outcome_text_threemonthago);
        currentMonthList = (LoadMoreListView) contentView.findViewById(R.id.transactioninfo_list_current);
        oneMonthAgoList = (LoadMoreListView) contentView.findViewById(R.id.transactioninfo_list_onemontnago);
        twoMonthAgoList = (LoadMoreListView) contentView.findViewById(R.id.transactioninfo_list_twomonthago);
        threeMonthAgoList = (LoadMoreListView) contentView.findViewById(R.id.transactioninfo_list_threemonthago);
        emptyThreeMonthAgo = (LinearLayout) contentView.findViewById(R.id.transactioninfo_layout_empty_icon_threemonthago);
        emptyTwoMonthAgo = (LinearLayout) contentView.findViewById(R.id.transactioninfo_layout_empty_icon_twomonthago);
        emptyOneMonthAgo = (LinearLayout) contentView.findViewById(R.id.transactioninfo_layout_empty_icon_onemonthago);
        emptyCurrentMonth = (LinearLayout) contentView.findViewById(R.id.transactioninfo_layout_empty_icon_current);

        // Empty views start hidden. List visibility is left to the layout until initData runs.
        emptyThreeMonthAgo.setVisibility(View.GONE);
        emptyTwoMonthAgo.setVisibility(View.GONE);
        emptyOneMonthAgo.setVisibility(View.GONE);
        emptyCurrentMonth.setVisibility(View.GONE);
        // protectWindow is still null on first creation, and dismissProtectWindow checks for that.
        dismissProtectWindow();

        title = (TextView) contentView.findViewById(R.id.billpage_title);
        titleImage = (ImageView) contentView.findViewById(R.id.billpage_title_image);
        selectBox = (LinearLayout) contentView.findViewById(R.id.billpage_selectbox);
    }

    /**
     * Runs on the UI thread after the summary parses. It labels the tabs and, when possible, their
     * totals, shows only the current-month list and requests its first page.
     */
    public void initData() {
        // Both checks must pass, so at least four entries are needed. With exactly three,
        // hasThreeOrMoreTrades is true but the size check fails, and the calendar branch labels
        // the tabs.
        if (totalBillInfos != null && totalBillInfos.hasThreeOrMoreTrades() && totalBillInfos.getTrades().size() > THREEMONTHAGO) {
            currentMonthTextView.setText("本月");
            // The summary's getMonth value gets "月" appended; 11 becomes "11月".
            oneMonthAgoTextView.setText(String.valueOf(totalBillInfos.getTrades().get(ONEMONTHAGO).getMonth()) + "月");
            twoMonthAgoTextView.setText(String.valueOf(totalBillInfos.getTrades().get(TWOMONTHAGO).getMonth()) + "月");
            threeMonthAgoTextView.setText(String.valueOf(totalBillInfos.getTrades().get(THREEMONTHAGO).getMonth()) + "月");
            // Arrays let one loop fill all four tabs, indexed by the same month constants as the
            // summary entries.
            TextView[] incomes = {currentMonthIncomeTextView, oneMonthAgoIncomeTextView, twoMonthAgoIncomeTextView, threeMonthAgoIncomeTextView};
            TextView[] outcomes = {currentMonthOutcomeTextView, oneMonthAgoOutcomeTextView, twoMonthAgoOutcomeTextView, threeMonthAgoOutcomeTextView};
            for (int month = CURRENTMONTH; month <= THREEMONTHAGO; month++) {
                MonthlyIncome totals = totalBillInfos.getTrades().get(month);
                // Amounts are formatted to two decimals after a string-resource prefix. An income
                // of 1234.5 shows as 1234.50 and an expense of 0 as 0.00.
                incomes[month].setText(getString(R.string.str_homepage_withdraw) + String.format("%.2f", totals.getIncomeAmount()));
                outcomes[month].setText(getString(R.string.str_homepage_pay) + String.format("%.2f", totals.getExpressAmount()));
            }
        } else {
            // Calendar fallback. MONTH is zero-based, hence the +1. Stepping back from January
            // rolls into December of the prior year, so the labels read 12月, 11月, 10月.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            currentMonthTextView.setText("本月");
            cal.add(Calendar.MONTH, -1);
            oneMonthAgoTextView.setText(String.valueOf(cal.get(Calendar.MONTH) + 1) + "月");
            cal.add(Calendar.MONTH, -1);
            twoMonthAgoTextView.setText(String.valueOf(cal.get(Calendar.MONTH) + 1) + "月");
            cal.add(Calendar.MONTH, -1);
            threeMonthAgoTextView.setText(String.valueOf(cal.get(Calendar.MONTH) + 1) + "月");
        }
        // 初始化内容列表
        threeMonthAgoList.setVisibility(View.GONE);
        // Only the current-month list stays visible. The older lists and their empty views are
        // hidden.
        twoMonthAgoList.setVisibility(View.GONE);
        oneMonthAgoList.setVisibility(View.GONE);
        emptyThreeMonthAgo.setVisibility(View.GONE);
        emptyTwoMonthAgo.setVisibility(View.GONE);
        emptyOneMonthAgo.setVisibility(View.GONE);
        currentMonthList.setVisibility(View.VISIBLE);
        // getPayList shows the dialog and sends a request only if the summary has an entry for
        // this month.
        getPayList(CURRENTMONTH);
    }

    /**
     * Runs on the UI thread for list failures and cancels. It stops refresh and load-more spinners
     * on all four lists, drops the protect popup, hides every list and empty view, and then shows
     * only the empty view of `current` with a cancel or network-error text.
     */
    private void handlerError(boolean isCanceled) {
        currentMonthList.finishLoadMore();
        oneMonthAgoList.finishLoadMore();
        twoMonthAgoList.finishLoadMore();
        threeMonthAgoList.finishLoadMore();

        currentMonthList.finishRefresh();
        oneMonthAgoList.finishRefresh();
        twoMonthAgoList.finishRefresh();
        threeMonthAgoList.finishRefresh();

        dismissProtectWindow();

        currentMonthList.setVisibility(View.GONE);
        oneMonthAgoList.setVisibility(View.GONE);
        twoMonthAgoList.setVisibility(View.GONE);
        threeMonthAgoList.setVisibility(View.GONE);

        emptyThreeMonthAgo.setVisibility(View.GONE);
        emptyTwoMonthAgo.setVisibility(View.GONE);
        emptyOneMonthAgo.setVisibility(View.GONE);
        emptyCurrentMonth.setVisibility(View.GONE);

        // The month comes from `current` at failure time. A month with no case here, or any value
        // outside 0 to 3, leaves every empty view hidden.
        switch (current) {
            case CURRENTMONTH:
                emptyCurrentMonth.setVisibility(View.VISIBLE);
                if (isCanceled) {
                    ((TextView) emptyCurrentMonth.findViewById(R.id.transactioninfo_txt_empty_current)).setText(getString(R.string.str_bill_empty_user_cancel));
                } else {
                    ((TextView) emptyCurrentMonth.findViewById(R.id.transactioninfo_txt_empty_current)).setText(getString(R.string.str_bill_empty_network_error));
                }
                break;
            case ONEMONTHAGO:
                emptyOneMonthAgo.setVisibility(View.VISIBLE);
                if (isCanceled) {
                    ((TextView) emptyOneMonthAgo.findViewById(R.id.transactioninfo_txt_empty_onemonthago)).setText(getString(R.string.str_bill_empty_user_cancel));
                } else {
                    ((TextView) emptyOneMonthAgo.findViewById(R.id.transactioninfo_txt_empty_onemonthago)).setText(getString(R.string.str_bill_empty_network_error));
                }
                break;
            case TWOMONTHAGO:
                emptyTwoMonthAgo.setVisibility(View.VISIBLE);
                if (isCanceled) {
                    ((TextView) emptyTwoMonthAgo.findViewById(R.id.transactioninfo_txt_empty_twomonthago)).setText(getString(R.string.str_bill_empty_user_cancel));
                } else {
                    ((TextView) emptyTwoMonthAgo.findViewById(R.id.transactioninfo_txt_empty_twomonthago)).setText(getString(R.string.str_bill_empty_network_error));
                }
                break;
            case THREEMONTHAGO:
                emptyThreeMonthAgo.setVisibility(View.VISIBLE);
                if (isCanceled) {
                    ((TextView) emptyThreeMonthAgo.findViewById(R.id.transactioninfo_txt_empty_threemonthago)).setText(getString(R.string.str_bill_empty_user_cancel));
                } else {
                    ((TextView) emptyThreeMonthAgo.findViewById(R.id.transactioninfo_txt_empty_threemonthago)).setText(getString(R.string.str_bill_empty_network_error));
                }
                break;
            default:
                break;
        }
    }
    /**
     * Builds both network callbacks and wires every tab, list, filter and panel view. It must run
     * after initView and before any request is sent.
     */
    public void initListener() {
        listener = new ExtendedResultCallback() {

            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                // Only connId 108 is handled. Any other id falls through to default and is
                // ignored.
                switch (connId) {
                    case 108:
                        // A detached fragment drops the response, since the later steps call
                        // getActivity and getString.
                        if (getActivity() == null) {
                            break;
                        }
                        dismissNoBackProgress();
                        // 1000 is the only result code that leads to parsing the list. Any other
                        // code shows the error view and a toast with the server's resultMsg.
                        if (1000 == resultCode) {
                            JSONArray dto = null;
                            try {
                                JSONObject object = new JSONObject(result.toString());
                                // historyTradeInfos must be a JSONArray. A missing key or a bad
                                // body reaches the JSONException branch, and a non-array value the
                                // ClassCastException branch, and both show the network-error view.
                                // nextFlag is read after the array, so on those failures it keeps
                                // its old value.
                                dto = (JSONArray) object.get("historyTradeInfos");
                                nextFlag = object.getInt("nextFlag");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handlerError(false);
                                    }
                                });
                                // break leaves the connId switch, which skips adapter updates for
                                // this response.
                                break;
                            } catch (ClassCastException e) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handlerError(false);
                                    }
                                });
                                break;
                            }
                            // Routing uses `current` and `pageIndex` as they stand now. Page 1
                            // builds a fresh list and adapter and clears that month's stale flag,
                            // while any later page appends to the existing adapter.
                            switch (current) {
                                case CURRENTMONTH:
                                    if (pageIndex == 1) {
                                        payListCurrent = new TradeInfoList(dto, true);
                                        currentMonthAdapter = new BillAdapter(getActivity());
                                        currentMonthAdapter.setTradeInfos(payListCurrent);
                                        currentMonthFilterChanged = false;
                                    } else {
                                        TradeInfoList newTradeInfos = new TradeInfoList(dto, true);
                                        currentMonthAdapter.appendTradeInfos(newTradeInfos);
                                    }
                                    break;
                                case ONEMONTHAGO:
                                    if (pageIndex == 1) {
                                        payListOneMonthAgo = new TradeInfoList(dto, true);
                                        oneMonthAgoAdapter = new BillAdapter(getActivity());
                                        oneMonthAgoAdapter.setTradeInfos(payListOneMonthAgo);
                                        oneMonthAgoFilterChanged = false;
                                    } else {
                                        TradeInfoList newTradeInfos = new TradeInfoList(dto, true);
                                        oneMonthAgoAdapter.appendTradeInfos(newTradeInfos);
                                    }
                                    break;
                                case TWOMONTHAGO:
                                    if (pageIndex == 1) {
                                        payListTwoMonthAgo = new TradeInfoList(dto, true);
                                        twoMonthAgoAdapter = new BillAdapter(getActivity());
                                        twoMonthAgoAdapter.setTradeInfos(payListTwoMonthAgo);
                                        twoMonthAgoFilterChanged = false;
                                    } else {
                                        TradeInfoList newTradeInfos = new TradeInfoList(dto, true);
                                        twoMonthAgoAdapter.appendTradeInfos(newTradeInfos);
                                    }
                                    break;
                                case THREEMONTHAGO:
                                    if (pageIndex == 1) {
                                        payListThreeMonthAgo = new TradeInfoList(dto, true);
                                        threeMonthAgoAdapter = new BillAdapter(getActivity());
                                        threeMonthAgoAdapter.setTradeInfos(payListThreeMonthAgo);
                                        threeMonthAgoFilterChanged = false;
                                    } else {
                                        TradeInfoList newTradeInfos = new TradeInfoList(dto, true);
                                        threeMonthAgoAdapter.appendTradeInfos(newTradeInfos);
                                    }
                                    break;
                            }
                            // Binding and visibility changes are posted to the UI thread.
                            // initPayList reads the same `current` and `pageIndex` once the post
                            // runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initPayList();
                                    dismissProtectWindow();
                                }
                            });
                        } else {
                            // Error path: the error view is shown first, then resultMsg is read
                            // from the same body for the toast. A body that is not JSON, or lacks
                            // resultMsg, falls back to a generic message resource.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handlerError(false);
                                }
                            });
                            try {
                                String ts = (String) (new JSONObject(result.toString())).get("resultMsg");
                                AppState.getInstance().showToast(ts).show();
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                                AppState.getInstance().showToast(getString(com.garnonia.zhifu.wallet.activity.R.string.str_normal_error_message)).show();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Handled as a cancel: the dialog closes, the current month shows the user-cancel
            // text, and all spinners and the popup are cleared.
            @Override
            public void onComplete() {
                dismissNoBackProgress();
                handlerError(true);
            }

            // Handled as a network error: the dialog closes and the current month shows the
            // network-error text.
            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                dismissNoBackProgress();
                handlerError(false);
            }
        };

        // Summary callback. Only its parse-failure branch touches the list views, and it does so
        // through handlerError.
        initSummaryListener = new ExtendedResultCallback() {

            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    // Only connId 135 is handled here.
                    case 135:
                        // The dialog is not dismissed on success. initData then calls getPayList,
                        // which leaves the dialog showing, and the list response closes it.
                        if (1000 == resultCode) {
                            JSONArray dto = null;
                            try {
                                JSONObject object = new JSONObject(result.toString());
                                // totalBill must parse as an array. On a JSON error the dialog
                                // closes, the current month shows the network-error view and
                                // initData never runs.
                                dto = (JSONArray) object.get("totalBill");
                                totalBillInfos = new TradeList(dto);
                            } catch (JSONException e) {
                                dismissNoBackProgress();
                                e.printStackTrace();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handlerError(false);
                                    }
                                });
                                break;
                            }
                            // initData runs only when the summary has parsed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initData();
                                }
                            });
                        } else {
                            // Any code other than 1000 closes the dialog and shows resultMsg, or
                            // the generic message. Tabs keep their layout text because initData is
                            // not called.
                            dismissNoBackProgress();
                            try {
                                String ts = (String) (new JSONObject(result.toString())).get("resultMsg");
                                AppState.getInstance().showToast(ts).show();
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                                AppState.getInstance().showToast(getString(com.garnonia.zhifu.wallet.activity.R.string.str_normal_error_message)).show();
                            }

                        }
                        break;
                    default:
                        break;
                }
            }

            // Completion and message events only close the dialog here. No empty view is shown,
            // unlike the list callback.
            @Override
            public void onComplete() {
                dismissNoBackProgress();
            }

            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                dismissNoBackProgress();
            }
        };

        // Current-month tab: see the remarks on the one-month-ago tab below.
        currentMonthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current = CURRENTMONTH;
                // An adapter is set only after a page-1 response went through initPayList. A tab
                // that has been loaded and is not stale toggles locally with no request.
                if (currentMonthList.getAdapter() != null && !currentMonthFilterChanged) {
                    // Neither the list nor its empty view is showing, so the cached month is shown
                    // alone. An empty adapter shows the no-record text instead of the list.
                    if (currentMonthList.getVisibility() != View.VISIBLE && emptyCurrentMonth.getVisibility() != View.VISIBLE) {
                        resetListVisibility(CURRENTMONTH);
                        if (currentMonthAdapter.getCount() == 0) {
                            emptyCurrentMonth.setVisibility(View.VISIBLE);
                            ((TextView) emptyCurrentMonth.findViewById(R.id.transactioninfo_txt_empty_current)).setText(getString(R.string.str_bill_empty_record));
                            currentMonthList.setVisibility(View.GONE);
                        } else {
                            currentMonthList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Second tap on a tab already showing: both the list and its empty view
                        // are hidden, which collapses the tab.
                        currentMonthList.setVisibility(View.GONE);
                        emptyCurrentMonth.setVisibility(View.GONE);
                    }
                } else {
                    // Never loaded or stale after a filter change: the counters are reset, then
                    // page 1 is fetched with the dialog.
                    resetViewStatus(CURRENTMONTH);
                    getPayList(CURRENTMONTH);
                }
            }
        });

        currentMonthList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // pageIndex is raised before the request, so the request asks for the next page
                // and the response takes the append branch. It is taken from this month's own
                // counter, and the scroll position from this month's adapter.
                pageIndex = ++monthPageIndex[CURRENTMONTH];
                currentItemsCount = currentMonthAdapter.getCount();
                showProtectWindow();
                getPayListByIndex(CURRENTMONTH);
            }
        });

        // Pull-to-refresh: both page counters return to 1 before the request, so the response
        // replaces the adapter instead of appending. The blocking popup is shown in place of the
        // dialog.
        currentMonthList.setOnRefreshListener(new LoadMoreListView.RefreshListener() {

            @Override
            public void onRefresh() {
                showProtectWindow();
                resetViewStatus(CURRENTMONTH);
                getPayListByIndex(CURRENTMONTH);
            }
        });

        // One-month-ago tab, same rules as the current-month tab: a cached, non-stale month
        // toggles between shown and collapsed, and otherwise page 1 is fetched.
        oneMonthAgoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current = ONEMONTHAGO;
                if (oneMonthAgoList.getAdapter() != null && !oneMonthAgoFilterChanged) {
                    if (oneMonthAgoList.getVisibility() != View.VISIBLE && emptyOneMonthAgo.getVisibility() != View.VISIBLE) {
                        resetListVisibility(ONEMONTHAGO);
                        if (oneMonthAgoAdapter.getCount() == 0) {
                            emptyOneMonthAgo.setVisibility(View.VISIBLE);
                            ((TextView) emptyOneMonthAgo.findViewById(R.id.transactioninfo_txt_empty_onemonthago)).setText(getString(R.string.str_bill_empty_record));
                            oneMonthAgoList.setVisibility(View.GONE);
                        } else {
                            oneMonthAgoList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        oneMonthAgoList.setVisibility(View.GONE);
                        emptyOneMonthAgo.setVisibility(View.GONE);
                    }
                } else {
                    resetViewStatus(ONEMONTHAGO);
                    getPayList(ONEMONTHAGO);
                }
            }
        });

        // Same load-more steps as the current month, using this month's counter and adapter.
        oneMonthAgoList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                pageIndex = ++monthPageIndex[ONEMONTHAGO];
                currentItemsCount = oneMonthAgoAdapter.getCount();
                showProtectWindow();
                getPayListByIndex(ONEMONTHAGO);
            }
        });

        // Same refresh steps as the current month, for ONEMONTHAGO.
        oneMonthAgoList.setOnRefreshListener(new LoadMoreListView.RefreshListener() {

            @Override
            public void onRefresh() {
                showProtectWindow();
                resetViewStatus(ONEMONTHAGO);
                getPayListByIndex(ONEMONTHAGO);
            }
        });

        // Two-months-ago tab, same toggle-or-fetch rules as the other tabs.
        twoMonthAgoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current = TWOMONTHAGO;
                if (twoMonthAgoList.getAdapter() != null && !twoMonthAgoFilterChanged) {
                    if (twoMonthAgoList.getVisibility() != View.VISIBLE && emptyTwoMonthAgo.getVisibility() != View.VISIBLE) {
                        resetListVisibility(TWOMONTHAGO);
                        if (twoMonthAgoAdapter.getCount() == 0) {
                            emptyTwoMonthAgo.setVisibility(View.VISIBLE);
                            ((TextView) emptyTwoMonthAgo.findViewById(R.id.transactioninfo_txt_empty_twomonthago)).setText(getString(R.string.str_bill_empty_record));
                            twoMonthAgoList.setVisibility(View.GONE);
                        } else {
                            twoMonthAgoList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        twoMonthAgoList.setVisibility(View.GONE);
                        emptyTwoMonthAgo.setVisibility(View.GONE);
                    }
                } else {
                    resetViewStatus(TWOMONTHAGO);
                    getPayList(TWOMONTHAGO);
                }
            }
        });

        // Load-more for TWOMONTHAGO. It raises that month's counter, records the row count and
        // blocks input before the request.
        twoMonthAgoList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                pageIndex = ++monthPageIndex[TWOMONTHAGO];
                currentItemsCount = twoMonthAgoAdapter.getCount();
                showProtectWindow();
                getPayListByIndex(TWOMONTHAGO);
            }
        });

        // Refresh for TWOMONTHAGO, which resets to page 1 so the response replaces the adapter.
        twoMonthAgoList.setOnRefreshListener(new LoadMoreListView.RefreshListener() {

            @Override
            public void onRefresh() {
                showProtectWindow();
                resetViewStatus(TWOMONTHAGO);
                getPayListByIndex(TWOMONTHAGO);
            }
        });

        // Three-months-ago tab, same toggle-or-fetch rules as the other tabs.
        threeMonthAgoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current = THREEMONTHAGO;
                if (threeMonthAgoList.getAdapter() != null && !threeMonthAgoFilterChanged) {
                    if (threeMonthAgoList.getVisibility() != View.VISIBLE && emptyThreeMonthAgo.getVisibility() != View.VISIBLE) {
                        resetListVisibility(THREEMONTHAGO);
                        if (threeMonthAgoAdapter.getCount() == 0) {
                            emptyThreeMonthAgo.setVisibility(View.VISIBLE);
                            ((TextView) emptyThreeMonthAgo.findViewById(R.id.transactioninfo_txt_empty_threemonthago)).setText(getString(R.string.str_bill_empty_record));
                            threeMonthAgoList.setVisibility(View.GONE);
                        } else {
                            threeMonthAgoList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        threeMonthAgoList.setVisibility(View.GONE);
                        emptyThreeMonthAgo.setVisibility(View.GONE);
                    }
                } else {
                    resetViewStatus(THREEMONTHAGO);
                    getPayList(THREEMONTHAGO);
                }

            }
        });

        // Load-more for THREEMONTHAGO, same steps as the other months.
        threeMonthAgoList.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                pageIndex = ++monthPageIndex[THREEMONTHAGO];
                currentItemsCount = threeMonthAgoAdapter.getCount();
                showProtectWindow();
                getPayListByIndex(THREEMONTHAGO);
            }
        });

        // Refresh for THREEMONTHAGO, same steps as the other months.
        threeMonthAgoList.setOnRefreshListener(new LoadMoreListView.RefreshListener() {

            @Override
            public void onRefresh() {
                showProtectWindow();
                resetViewStatus(THREEMONTHAGO);
                getPayListByIndex(THREEMONTHAGO);
            }
        });

        // Toggles the filter panel. Opening it shows the blank overlay, swaps the icon and
        // animates both views in. Closing it reverses each step. The title, the icon and the
        // overlay share this listener, so a tap outside the panel also closes it.
        View.OnClickListener selectBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectBox.getVisibility() == View.VISIBLE) {
                    blankLayout.setVisibility(View.GONE);
                    titleImage.setImageResource(R.drawable.bill_filter_up);
                    selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.downtoup_out));
                    titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.rotate_half_clockwise));
                    // Visibility is set right after the animation starts. The view is INVISIBLE
                    // when the animation ends, and a reopen checks for VISIBLE.
                    selectBox.setVisibility(View.INVISIBLE);
                } else {
                    blankLayout.setVisibility(View.VISIBLE);
                    titleImage.setImageResource(R.drawable.bill_filter);
                    selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.uptodown_in));
                    titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.rotate_half_counterclockwise));
                    selectBox.setVisibility(View.VISIBLE);
                }
            }
        };
        title.setOnClickListener(selectBoxClickListener);
        titleImage.setOnClickListener(selectBoxClickListener);
        blankLayout.setOnClickListener(selectBoxClickListener);

        // All filter. Every filter button runs these steps in this order: set the code, mark all
        // four months stale, clear every check mark, mark this button, close the panel, retitle,
        // then reload the current tab with the new code.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "00";
                // All four months are marked stale so that other tabs refetch with the new code on
                // their next click. The reload below clears the flag for the current tab only.
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                // Clearing comes before setSpanText, so that only the chosen button keeps the
                // check drawable.
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_all), R.drawable.bill_menu_selected, btnSelectAll);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_all));
                // The panel is already INVISIBLE here, so resetViewStatus only resets the counters
                // and visibility.
                resetViewStatus(current);
                getPayList(current);
            }
        });

        // Recharge filter, code "01". The other steps match the All filter.
        btnSelectRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "01";
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_recharge), R.drawable.bill_menu_selected, btnSelectRecharge);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_recharge));
                resetViewStatus(current);
                getPayList(current);
            }
        });

        // Transfer filter, code "04". The other steps match the All filter.
        btnSelectTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "04";
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_transfer), R.drawable.bill_menu_selected, btnSelectTransfer);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_transfer));
                resetViewStatus(current);
                getPayList(current);
            }
        });

        // Shopping filter, code "03". The other steps match the All filter.
        btnSelectShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "03";
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_shopping), R.drawable.bill_menu_selected, btnSelectShopping);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_shopping));
                resetViewStatus(current);
                getPayList(current);
            }
        });

        // Refund filter, code "20". The other steps match the All filter.
        btnSelectRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "20";
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_refund), R.drawable.bill_menu_selected, btnSelectRefund);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_refund));
                resetViewStatus(current);
                getPayList(current);
            }
        });

        // Withdraw filter, code "05". The other steps match the All filter.
        btnSelectWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tradeType = "05";
                currentMonthFilterChanged = true;
                oneMonthAgoFilterChanged = true;
                twoMonthAgoFilterChanged = true;
                threeMonthAgoFilterChanged = true;
                resetSelectBoxStatus();
                setSpanText(getString(R.string.str_bill_select_withdraw), R.drawable.bill_menu_selected, btnSelectWithdraw);
                blankLayout.setVisibility(View.GONE);
                titleImage.setImageResource(R.drawable.bill_filter_up);
                titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_half_clockwise));
                selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.downtoup_out));
                selectBox.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.str_bill_select_withdraw));
                resetViewStatus(current);
                getPayList(current);
            }
        });
    }

    /**
     * Prepares a month for a page-1 load. It closes the panel with animation if open, sets the
     * shared index and this month's counter to 1, zeroes the saved row count and shows only this
     * month's list. It must run before the request so the response takes the replace branch.
     */
    private void resetViewStatus(final int month) {
        if (selectBox.getVisibility() == View.VISIBLE) {
            blankLayout.setVisibility(View.GONE);
            titleImage.setImageResource(R.drawable.bill_filter_up);
            selectBox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.downtoup_out));
            titleImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.rotate_half_clockwise));
            selectBox.setVisibility(View.INVISIBLE);
        }
        pageIndex = 1;
        monthPageIndex[month] = 1;
        currentItemsCount = 0;
        resetListVisibility(month);
    }

    /**
     * Shows only the given month's list and hides the other three lists and all four empty views.
     * A value outside 0 to 3 changes nothing.
     */
    private void resetListVisibility(int month) {
        switch (month) {
            case CURRENTMONTH:
                threeMonthAgoList.setVisibility(View.GONE);
                twoMonthAgoList.setVisibility(View.GONE);
                oneMonthAgoList.setVisibility(View.GONE);
                emptyThreeMonthAgo.setVisibility(View.GONE);
                emptyTwoMonthAgo.setVisibility(View.GONE);
                emptyOneMonthAgo.setVisibility(View.GONE);
                emptyCurrentMonth.setVisibility(View.GONE);
                currentMonthList.setVisibility(View.VISIBLE);
                break;
            case ONEMONTHAGO:
                currentMonthList.setVisibility(View.GONE);
                twoMonthAgoList.setVisibility(View.GONE);
                threeMonthAgoList.setVisibility(View.GONE);
                emptyThreeMonthAgo.setVisibility(View.GONE);
                emptyTwoMonthAgo.setVisibility(View.GONE);
                emptyOneMonthAgo.setVisibility(View.GONE);
                emptyCurrentMonth.setVisibility(View.GONE);
                oneMonthAgoList.setVisibility(View.VISIBLE);
                break;
            case TWOMONTHAGO:
                currentMonthList.setVisibility(View.GONE);
                oneMonthAgoList.setVisibility(View.GONE);
                threeMonthAgoList.setVisibility(View.GONE);
                emptyThreeMonthAgo.setVisibility(View.GONE);
                emptyTwoMonthAgo.setVisibility(View.GONE);
                emptyOneMonthAgo.setVisibility(View.GONE);
                emptyCurrentMonth.setVisibility(View.GONE);
                twoMonthAgoList.setVisibility(View.VISIBLE);
                break;
            case THREEMONTHAGO:
                currentMonthList.setVisibility(View.GONE);
                oneMonthAgoList.setVisibility(View.GONE);
                twoMonthAgoList.setVisibility(View.GONE);
                emptyThreeMonthAgo.setVisibility(View.GONE);
                emptyTwoMonthAgo.setVisibility(View.GONE);
                emptyOneMonthAgo.setVisibility(View.GONE);
                emptyCurrentMonth.setVisibility(View.GONE);
                threeMonthAgoList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the check drawable and zeroes the padding on all six filter buttons. setSpanText
     * then marks one of them.
     */
    private void resetSelectBoxStatus() {
        btnSelectAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectAll.setPadding(0, 0, 0, 0);
        btnSelectTransfer.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectTransfer.setPadding(0, 0, 0, 0);
        btnSelectRecharge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectRecharge.setPadding(0, 0, 0, 0);
        btnSelectShopping.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectShopping.setPadding(0, 0, 0, 0);
        btnSelectRefund.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectRefund.setPadding(0, 0, 0, 0);
        btnSelectWithdraw.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        btnSelectWithdraw.setPadding(0, 0, 0, 0);
    }

    /**
     * Puts the drawable on the button's right and pads the button so the text and the icon sit
     * near the centre. Text width is estimated as text size times the character count of the
     * button's current text. Example: width 300, size 40, 2 chars, icon 30 gives txt_width 80 and
     * padding_w 150-40-20-30=60, so left padding 30, right padding 60 and drawable padding -60.
     */
    private void setSpanText(String text, int drawableId, Button button) {
        Drawable drawable = null;
        if (getActivity() != null) {
            drawable = getResources().getDrawable(drawableId);
        }
        // This is the measured width from the last layout pass. Before any layout it is 0, and
        // padding_w comes out negative.
        int width = button.getMeasuredWidth();
        int txt_width = (int) (button.getTextSize() * button.getText().length());
        int img_width = drawable.getIntrinsicWidth();
        int padding_txt2img = 20;

        int totalWidth = txt_width + img_width + padding_txt2img;
        int padding_w = width / 2 - txt_width / 2 - padding_txt2img - img_width;
        button.setCompoundDrawablesWithIntrinsicBounds(null, null,
                drawable, null);
        button.setPadding(img_width, 0, padding_w, 0);
        button.setCompoundDrawablePadding(-padding_w);
    }

    /**
     * Sends page 1 of a month's list with the dialog shown. Dates come from that month's summary
     * entry, tradeType is the code of the active filter, and the page size is 40. Without a
     * summary entry for the month, the dialog is shown but no request is sent.
     */
    private void getPayList(final int month) {
        showNoBackProgress();
        if (totalBillInfos != null && totalBillInfos.hasThreeOrMoreTrades() && totalBillInfos.getTrades().size() > month) {
            // current is set before sending so the shared callback routes the response to this
            // month.
            current = month;
            HashMap<String, String> requestMap = new HashMap<String, String>();
            String startDate = totalBillInfos.getTrades().get(month).getStartDate();
            String endDate = totalBillInfos.getTrades().get(month).getEndDate();
            requestMap.put("clientId",
                    AppUtils.getDeviceId(MyApp.getInstance()));
            requestMap.put("operationType",
                    "op_query_trade");
            requestMap.put("sessionId",
                    AppUtils.getDeviceId(MyApp.getInstance()));
            requestMap.put("tradeType", tradeType);
            requestMap.put("startDate", startDate);
            requestMap.put("endDate", endDate);
            // Always "1", whatever pageIndex holds. Callers reset pageIndex to 1 first, so the
            // callback's page-1 branch matches the request.
            requestMap.put("pageIndex", "1");
            requestMap.put("pageSize", "40");
            // targetStatus defaults to 0, and a zero or negative value leaves the key out of the
            // request.
            if (this.targetStatus > 0) {
                requestMap.put("targetStatus", Integer.toString(this.targetStatus));
            }
            // connId 108 ties the response to the list callback's only handled case.
            AppConfig.getInstance().sendRequest(getActivity(),
                    listener, 108, requestMap);
        }
    }

    /**
     * Same request as getPayList, but the page comes from pageIndex and no dialog is shown.
     * Load-more and refresh use it after showing the blocking popup.
     */
    private void getPayListByIndex(final int month) {
        if (totalBillInfos != null && totalBillInfos.hasThreeOrMoreTrades() && totalBillInfos.getTrades().size() > month) {
            current = month;
            HashMap<String, String> requestMap = new HashMap<String, String>();
            String startDate = totalBillInfos.getTrades().get(month).getStartDate();
            String endDate = totalBillInfos.getTrades().get(month).getEndDate();
            requestMap.put("clientId",
                    AppUtils.getDeviceId(MyApp.getInstance()));
            requestMap.put("operationType",
                    "op_query_trade");
            requestMap.put("sessionId",
                    AppUtils.getDeviceId(MyApp.getInstance()));
            requestMap.put("tradeType", tradeType);
            requestMap.put("startDate", startDate);
            requestMap.put("endDate", endDate);
            requestMap.put("pageIndex", String.valueOf(pageIndex));
            requestMap.put("pageSize", "40");
            if (this.targetStatus > 0) {
                requestMap.put("targetStatus", Integer.toString(targetStatus));
            }
            AppConfig.getInstance().sendRequest(getActivity(),
                    listener, 108, requestMap);
        }
    }

    /**
     * Binds the adapter of `current` to its list and sets what is shown. With zero rows it shows
     * the no-record view. Otherwise it refreshes the rows, sets hasMore from nextFlag and ends the
     * matching spinner. Page 1 scrolls to the top, and later pages to the last row that was there
     * before.
     */
    private void initPayList() {
        switch (current) {
            case CURRENTMONTH:
                if (currentMonthList != null) {
                    // The adapter is set again on every response, including appends where it is
                    // the same object.
                    currentMonthList.setAdapter(currentMonthAdapter);
                    if (currentMonthAdapter.getCount() < 1) {
                        emptyCurrentMonth.setVisibility(View.VISIBLE);
                        ((TextView) emptyCurrentMonth.findViewById(R.id.transactioninfo_txt_empty_current)).setText(getString(R.string.str_bill_empty_record));
                        currentMonthList.setVisibility(View.GONE);
                    } else {
                        currentMonthList.setVisibility(View.VISIBLE);
                        currentMonthAdapter.notifyDataSetChanged();
                        // Only nextFlag 1 keeps load-more enabled. Any other value stops further
                        // pages for this list.
                        currentMonthList.setHasMore(nextFlag == 1);
                        if (pageIndex == 1) {
                            currentMonthList.setSelection(0);
                            currentMonthList.finishRefresh();
                        } else {
                            // Example: 40 rows before a load-more selects position 39, the last
                            // row of the previous page.
                            currentMonthList.setSelection(currentItemsCount - 1);
                            currentMonthList.finishLoadMore();
                        }
                        // Saves the new total, so a later append scrolls from the correct
                        // position.
                        currentItemsCount = currentMonthAdapter.getCount();
                    }
                }
                break;
            // One month ago: same binding rules as the current month.
            case ONEMONTHAGO:
                if (oneMonthAgoList != null) {
                    oneMonthAgoList.setAdapter(oneMonthAgoAdapter);
                    if (oneMonthAgoAdapter.getCount() < 1) {
                        emptyOneMonthAgo.setVisibility(View.VISIBLE);
                        ((TextView) emptyOneMonthAgo.findViewById(R.id.transactioninfo_txt_empty_onemonthago)).setText(getString(R.string.str_bill_empty_record));
                        oneMonthAgoList.setVisibility(View.GONE);
                    } else {
                        oneMonthAgoList.setVisibility(View.VISIBLE);
                        oneMonthAgoAdapter.notifyDataSetChanged();
                        oneMonthAgoList.setHasMore(nextFlag == 1);
                        if (pageIndex == 1) {
                            oneMonthAgoList.setSelection(0);
                            oneMonthAgoList.finishRefresh();
                        } else {
                            oneMonthAgoList.setSelection(currentItemsCount - 1);
                            oneMonthAgoList.finishLoadMore();
                        }
                        currentItemsCount = oneMonthAgoAdapter.getCount();
                    }
                }
                break;
            // Two months ago: same binding rules as the current month.
            case TWOMONTHAGO:
                if (twoMonthAgoList != null) {
                    twoMonthAgoList.setAdapter(twoMonthAgoAdapter);
                    if (twoMonthAgoAdapter.getCount() < 1) {
                        emptyTwoMonthAgo.setVisibility(View.VISIBLE);
                        ((TextView) emptyTwoMonthAgo.findViewById(R.id.transactioninfo_txt_empty_twomonthago)).setText(getString(R.string.str_bill_empty_record));
                        twoMonthAgoList.setVisibility(View.GONE);
                    } else {
                        twoMonthAgoList.setVisibility(View.VISIBLE);
                        twoMonthAgoAdapter.notifyDataSetChanged();
                        twoMonthAgoList.setHasMore(nextFlag == 1);
                        if (pageIndex == 1) {
                            twoMonthAgoList.setSelection(0);
                            twoMonthAgoList.finishRefresh();
                        } else {
                            twoMonthAgoList.setSelection(currentItemsCount - 1);
                            twoMonthAgoList.finishLoadMore();
                        }
                        currentItemsCount = twoMonthAgoAdapter.getCount();
                    }
                }
                break;
            // Three months ago: same binding rules as the current month.
            case THREEMONTHAGO:
                if (threeMonthAgoList != null) {
                    threeMonthAgoList.setAdapter(threeMonthAgoAdapter);
                    if (threeMonthAgoAdapter.getCount() < 1) {
                        emptyThreeMonthAgo.setVisibility(View.VISIBLE);
                        ((TextView) emptyThreeMonthAgo.findViewById(R.id.transactioninfo_txt_empty_threemonthago)).setText(getString(R.string.str_bill_empty_record));
                        threeMonthAgoList.setVisibility(View.GONE);
                    } else {
                        threeMonthAgoList.setVisibility(View.VISIBLE);
                        threeMonthAgoAdapter.notifyDataSetChanged();
                        threeMonthAgoList.setHasMore(nextFlag == 1);
                        if (pageIndex == 1) {
                            threeMonthAgoList.setSelection(0);
                            threeMonthAgoList.finishRefresh();
                        } else {
                            threeMonthAgoList.setSelection(currentItemsCount - 1);
                            threeMonthAgoList.finishLoadMore();
                        }
                        currentItemsCount = threeMonthAgoAdapter.getCount();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks for the monthly totals as connId 135 with transType "00" and shows the dialog. The
     * dialog stays up until the summary fails or the first list response closes it.
     */
    private void getSummary() {
        showNoBackProgress();
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType",
                "op_query_total_bill_amount");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("transType", "00");
        AppConfig.getInstance().sendRequest(getActivity(),
                initSummaryListener, 135, requestMap);
    }

    /**
     * Cancels both request ids, whichever of them is in flight.
     */
    public void cancelTask() {
        NetworkManager.getInstance().cancelTask(135);
        NetworkManager.getInstance().cancelTask(108);
    }

    /**
     * Callable from any thread. The showing check runs on the caller's thread, and show is posted
     * to the UI thread. getActivity must not be null.
     */
    public void showNoBackProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Counterpart of showNoBackProgress: it checks on the caller's thread and posts dismiss to the
     * UI thread.
     */
    public void dismissNoBackProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * 显示顶窗口
     */
    private void showProtectWindow() {
        // Built once from a blank layout. Later calls only show the existing popup again.
        if (protectWindow == null) {
            View v = ((LayoutInflater) MyApp.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.popwindow_blank, null);
            // MATCH_PARENT on both sides, so this focusable blank popup covers the whole
            // window. It blocks touches while a load-more or refresh is running.
            protectWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The popup gets a background drawable and takes focus, so it holds input while it is
            // shown.
            protectWindow.setBackgroundDrawable(new BitmapDrawable());
            protectWindow.setFocusable(true);
            protectWindow.update();
        }
        // Centred on the root of the title's view tree. The success path, handlerError and
        // initView dismiss it.
        protectWindow.showAtLocation(titleLayout.getRootView(), Gravity.CENTER_VERTICAL, 0, 0);
    }

    /**
     * 销毁页面的PopupWindow
     */
    private void dismissProtectWindow() {
        // Does nothing when the popup was never created or is not showing, so every list outcome
        // can call it unconditionally.
        if (null != protectWindow && protectWindow.isShowing()) {
            protectWindow.dismiss();
        }
    }
}
