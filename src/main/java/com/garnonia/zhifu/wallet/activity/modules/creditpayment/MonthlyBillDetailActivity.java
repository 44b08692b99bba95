/*
 * Shows one monthly credit bill: the bill passed in the launching Intent under "d_m_bill" fills a
 * list header, and its transaction records are fetched and listed below it. Work goes through
 * billHandler messages: MSG_LOAD fetches the records, MSG_PAY checks what is due before opening
 * the repayment screen, and MSG_REFRESH fetches the bill again after a successful repayment. Both
 * network replies arrive in netCallback, which replaces monthlyBill or refills the shared bills
 * list and redraws. The loadingBills and loadingMonthlyBill flags keep a second request of the
 * same kind from starting while one is open.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.MonthlyBill;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.TransactionRecord;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyBillDetailActivity extends GeneralStructuralActivity implements View.OnClickListener {
    /**
     * Message codes for billHandler. REQUEST_PAY is the request code of the repayment screen.
     */
    private final int MSG_LOAD = 0;
    private final int MSG_PAY = 1;
    private final int MSG_REFRESH = 2;
    /**
     * onActivityResult matches on this code, and only a RESULT_OK reply under it triggers the
     * refresh.
     */
    private final int REQUEST_PAY = 3;

    private InterceptLinearLayout backLayout;
    private View rightLayout;
    private TextView rightText;
    private TextView titleText;
    private ListView listView;

    /**
     * Sorted transaction records; this same list instance is handed to the adapter, so clearing
     * and refilling it changes what the adapter shows even before notifyDataSetChanged is called.
     */
    private ArrayList<TransactionRecord> bills;
    private BillAdapter2 adapter;//列表数据适配器
    private Handler billHandler;
    private MonthlyBill monthlyBill;
    private ExtendedResultCallback netCallback;
    private DecimalFormat amountFormat;
    private TextView alreadyPaidText;
    private TextView payStatusText;
    private TextView principalText, interestText, serviceChargeText, overdueInterestText, penaltyText, noneTransText;
    /**
     * Each flag is set while a request of that kind is open and cleared by onResult or onMessage
     * for the matching connection id, so repeated MSG_LOAD or MSG_REFRESH messages don't start
     * duplicate requests.
     */
    private boolean loadingMonthlyBill, loadingBills;
    /**
     * Holds the header's right-hand text view until setRepayButton first needs it.
     */
    private ViewStub rightStub;

    @Override
    public void initView() {
        // If the extra is missing, monthlyBill stays null and initListeners closes the screen.
        monthlyBill = (MonthlyBill) getIntent().getSerializableExtra("d_m_bill");
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_monthlybilldetail);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(R.string.creditpayment_monthlybill_detail_title_default);
        rightLayout = findViewById(R.id.headtitleplus_nextParentLayout);
        rightStub = (ViewStub) findViewById(R.id.headtitleplus_right_textview_viewstub);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        backLayout.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview_monthlybilldetail);

        // Header row with the bill totals, added as a list header so it scrolls together with the
        // records.
        View headView = getLayoutInflater().inflate(R.layout.layout_monthlybilldetail_headview, null);
        alreadyPaidText = (TextView) headView.findViewById(R.id.monthlybilldetail_alreadpaynum);
        payStatusText = (TextView) headView.findViewById(R.id.monthlybilldetail_paystatus);
        principalText = (TextView) headView.findViewById(R.id.monthlybilldetail_principal2pay);
        interestText = (TextView) headView.findViewById(R.id.monthlybilldetail_interest2pay);
        serviceChargeText = (TextView) headView.findViewById(R.id.monthlybilldetail_servicecharge);
        overdueInterestText = (TextView) headView.findViewById(R.id.monthlybilldetail_overdueinterest);
        penaltyText = (TextView) headView.findViewById(R.id.monthlybilldetail_penalty);
        noneTransText = (TextView) headView.findViewById(R.id.monthlybilldetail_none_trans);

        listView.addHeaderView(headView);

        //初始化Handler
        billHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD:
                        requestBillDetails();
                        break;
                    case MSG_PAY:
                        checkPayment();
                        break;
                    case MSG_REFRESH:
                        requestMonthlyBill();
                        break;
                }
                return false;
            }
        });

        // Both network replies arrive here and are told apart by connId: the reply under 141
        // carries a monthlyBills array and the one under 142 a billDetails array. Only resultCode
        // 1000 is parsed; any other code shows the message parsed from the result in a dialog.
        netCallback = new ExtendedResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    case 141:
                        loadingMonthlyBill = false;
                        if (resultCode == 1000) {
                            try {
                                JSONObject root = new JSONObject(result.toString());
                                JSONArray monthlyBills = root.optJSONArray("monthlyBills");
                                if (monthlyBills != null) {
                                    MonthlyBill fetchedBill;
                                    for (int i = 0, count = monthlyBills.length(); i < count; i++) {
                                        fetchedBill = MonthlyBill.fromJson(monthlyBills.optJSONObject(i));
                                        // Only the entry equal to the shown bill replaces it; if
                                        // none matches, the old bill and the screen stay as they
                                        // are.
                                        if (fetchedBill != null && fetchedBill.equals(monthlyBill)) {
                                            monthlyBill = fetchedBill;
                                            showBill();
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showMessageDialog(AppUtils.parseResultMsg(result.toString()));
                        }
                        break;
                    case 142:
                        loadingBills = false;
                        if (resultCode == 1000) {
                            try {
                                JSONObject root = new JSONObject(result.toString());
                                JSONArray billDetails = root.optJSONArray("billDetails");
                                if (billDetails != null) {
                                    // Records go into a new list first, skipping entries for which
                                    // fromJson returns null, so an exception partway through
                                    // leaves the shown list unchanged.
                                    ArrayList<TransactionRecord> data = new ArrayList<TransactionRecord>();
                                    TransactionRecord record;
                                    for (int i = 0, count = billDetails.length(); i < count; i++) {
                                        record = TransactionRecord.fromJson(billDetails.optJSONObject(i));
                                        if (record != null) {
                                            data.add(record);
                                        }
                                    }
                                    if (bills == null) {
                                        bills = new ArrayList<TransactionRecord>();
                                    }
                                    bills.clear();
                                    bills.addAll(data);
                                    // Order comes from TransactionRecord's natural ordering, not
                                    // from the order of the reply.
                                    Collections.sort(bills);
                                    adapter.setData(bills);
                                    adapter.notifyDataSetChanged();
                                    // An empty reply array shows the no-transactions text; a
                                    // missing array leaves both the list and this text untouched.
                                    noneTransText.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showMessageDialog(AppUtils.parseResultMsg(result.toString()));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                switch (conId) {
                    case 141:
                        loadingMonthlyBill = false;
                        break;
                    case 142:
                        loadingBills = false;
                        break;
                }
            }

            @Override
            public void onComplete() {
            }
        };
        //更新页面显示
        adapter = new BillAdapter2();
        listView.setAdapter(adapter);
        // The repay action stays disabled until showBill uses the bill's credit flag to decide
        // whether to offer it.
        rightLayout.setEnabled(false);
    }

    /**
     * Fills the title and header from monthlyBill; it runs once at start and again each time a
     * matching bill arrives in a reply.
     */
    private void showBill() {
        try {
            // The bill month is read as yyyyMM and shown as the month number followed by 月, so a
            // month part of 03 gives 3月; a value that fails to parse keeps the default title.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            Date date = null;
            date = sdf.parse(monthlyBill.getBillMonth());
            sdf = new SimpleDateFormat("M月");
            String monthStr = sdf.format(date);
            titleText.setText(getString(R.string.creditpayment_monthlybill_detail_title, monthStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置字体：有红色
        String format = getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getTotalRpyAmt()));
        SpannableString sp = new SpannableString(format);
        // Colors every character except the last: for a 7-character string, indices 0 to 5 get the
        // color and index 6 keeps the default.
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_ff7588)), 0, format.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        alreadyPaidText.setText(sp);
        payStatusText.setText(monthlyBill.getStatusText());
        // The repay button is shown for every credit flag except 2.
        setRepayButton(monthlyBill.getCreditFlag() != 2, getString(R.string.paymentbycredit_nomonthlybill_repay_title));
        principalText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getDuePrincipalAmt())));
        interestText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getDueInterestAmt())));
        serviceChargeText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getDueTrxFee())));
        overdueInterestText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getDueOverInt())));
        penaltyText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum, formatAmount(monthlyBill.getDueBofAmt())));
    }

    /**
     * Formats to two decimals, so 3.456 gives 3.46 and 0 gives 0.00; the formatter is created on
     * first use and reused after that.
     */
    private String formatAmount(double sum) {
        if (amountFormat == null) {
            amountFormat = new DecimalFormat("0.00");
        }
        String amount;
        try {
            amount = amountFormat.format(sum);
        } catch (Exception e) {
            //格式化异常，则显示原来的数字串
            e.printStackTrace();
            amount = String.valueOf(sum);
        }
        return amount;
    }

    private void requestBillDetails() {
        // Skipped while an earlier record request is still open; this request shows a loading
        // dialog.
        if (!loadingBills) {
            loadingBills = true;
            CreditApi.retrieveMonthlyBillDetail(this, monthlyBill.getBillMonth(), netCallback,
                    getString(R.string.dialog_loading));
        }
    }

    /**
     * Fetches the records again without a loading dialog, plus the bill list limited to this one
     * month, since start and end are the same month; only loadingMonthlyBill guards this pair.
     */
    private void requestMonthlyBill() {
        if (!loadingMonthlyBill) {
            loadingMonthlyBill = true;
            CreditApi.retrieveMonthlyBillDetail(this, monthlyBill.getBillMonth(), netCallback, null);
            CreditApi.retrieveMonthlyBills(this, monthlyBill.getBillMonth(), monthlyBill.getBillMonth(), netCallback,
                    getString(R.string.dialog_loading));
        }
    }

    @Override
    public void initListeners() {
        // Needs monthlyBill from initView and billHandler from initData. With no bill there is
        // nothing to show, so the screen closes.
        if (monthlyBill != null) {
            showBill();
            billHandler.sendEmptyMessage(MSG_LOAD);
        } else {
            finish();
        }
    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    public void onMessage(int to) {

    }

    /**
     * 列表数据适配器
     */
    private class BillAdapter2 extends BaseAdapter {
        /**
         * After setData this is the activity's own bills list, not a copy.
         */
        private ArrayList<TransactionRecord> bills;

        public void setData(ArrayList<TransactionRecord> data) {
            bills = data;
        }

        @Override
        public int getCount() {
            return bills != null ? bills.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns the first record; with no list set, it returns null.
            return bills != null ? (position < bills.size() ? bills.get(position) : bills.get(0)) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BillViewHolder holder;
            if (convertView == null) {
                holder = new BillViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.monthlybilldetail_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_monthlybilldetail_item_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_monthlybilldetail_item_time);
                holder.amountView = (TextView) convertView.findViewById(R.id.tv_monthlybilldetail_item_money);
                convertView.setTag(holder);
            } else {
                holder = (BillViewHolder) convertView.getTag();
            }
            TransactionRecord bill = (TransactionRecord) getItem(position);
            holder.titleView.setText(bill.getDescription());
            holder.amountView.setText(formatAmount(bill.getAmount()));
            holder.timeView.setText(formatTime(bill.getDateTime()));
            return convertView;
        }

        /**
         * Rewrites a yyyyMMdd HHmmss string as yyyy.MM.dd HH:mm, dropping the seconds; input that
         * does not parse is returned unchanged.
         */
        private String formatTime(String time) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss");
                Date date = format.parse(time);
                format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                time = format.format(date);
            } catch (Exception e) {
                //格式化异常
                e.printStackTrace();
            }
            return time;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are acted on; a cancelled repayment leaves the bill as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PAY://还款成功后，刷新数据
                    billHandler.sendEmptyMessage(MSG_REFRESH);
                    // Reports RESULT_OK to the screen that started this one.
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the cached formatter; formatAmount would create a new one if it were called again.
        if (amountFormat != null) {
            amountFormat = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            // Only reachable after setRepayButton has registered this listener on the right
            // layout.
            case R.id.headtitleplus_nextParentLayout:
                billHandler.sendEmptyMessage(MSG_PAY);
                break;
        }
    }

    /**
     * Caches a row's three text views in the row's tag.
     */
    private static class BillViewHolder {
        TextView titleView;
        TextView timeView;
        TextView amountView;
    }

    /**
     * A ViewStub can be inflated only once, so the inflated text view is kept in rightText and
     * reused. Hiding only hides the text and disables the layout; the click listener stays set.
     */
    private void setRepayButton(boolean isShow, String text) {
        if (isShow) {
            if (rightText == null) {
                rightText = (TextView) rightStub.inflate().findViewById(R.id.layout_headtitle_plus_textview);
            }
            rightText.setVisibility(View.VISIBLE);
            rightLayout.setEnabled(true);
            rightLayout.setOnClickListener(this);
            rightText.setText(text);
        } else {
            if (rightText != null) {
                rightText.setVisibility(View.GONE);
            }
            rightLayout.setEnabled(false);
        }
    }

    /**
     * Decides whether anything is due from the shared CreditInfo, not from the shown bill. A total
     * of zero or less shows a notice; otherwise the repayment screen opens for a result under
     * REQUEST_PAY. Any exception is logged and nothing opens.
     */
    private void checkPayment() {
        try {
            CreditInfoHolder creditInfoHolder = CreditInfoHolder.getInstance();
            CreditInfo paymentByCreditInfo = creditInfoHolder.getCreditInfo();
            if (sumDueAmount(paymentByCreditInfo) <= 0) {
                showMessageDialog(getString(R.string.creditpayment__youDontNeedPay));
            } else {
                Intent toPay = new Intent(this, RepaymentInfoActivity.class);
                startActivityForResult(toPay, REQUEST_PAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应还款数
     */
    private double sumDueAmount(CreditInfo paymentByCreditInfo) {
        // Adds the five due parts: 100 principal, 5 interest and 0 for the rest give 105.
        double sum = 0;
        sum = sum + paymentByCreditInfo.getDueBofAmt()
                + paymentByCreditInfo.getDueInterestAmount()
                + paymentByCreditInfo.getDueOverInterest()
                + paymentByCreditInfo.getDuePrincipalAmount()
                + paymentByCreditInfo.getDueTrxFee();
        return sum;
    }
}
