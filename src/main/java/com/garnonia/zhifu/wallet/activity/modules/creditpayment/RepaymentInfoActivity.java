/*
 * Shows a repayment breakdown for the credit account and sends the amount the user types to the
 * cashier screen. The bill comes from the CreditInfoHolder singleton. refreshState writes the five
 * due amounts and their sum into views that initData creates, so it can only work after initData
 * has run. Paying starts CashierActivity with request code 9710. A successful return marks this
 * screen's own result OK and queries the user's credit data again, and the shared callback stores
 * the fresh CreditInfo in the holder and redraws the figures. The progress dialog is shown before
 * that query and dismissed by the callback.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.SerializableBean;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RepaymentInfoActivity extends GeneralStructuralActivity implements View.OnClickListener {

    private TextView titleText;
    private TextView timeText;
    private TextView capitalText;
    private TextView accrualText;
    private TextView serviceChargeText;
    private TextView overdueAccrualText;
    private EditText payAmountEdit;
    private TextView penaltyText;
    private TextView totalPayText;
    private ImageView backImage;
    private Button payButton;
    /**
     * The bill being shown; when it is null, refreshState closes the screen. Each successful query
     * result replaces it.
     */
    private CreditInfo repaymentInfo;
    private DecimalFormat amountFormat;
    /**
     * Handles server replies for this screen. onResult acts only on connection id 138 and ignores
     * all others, while onComplete and onMessage just close the progress dialog if it is showing.
     */
    private ExtendedResultCallback callback = new ExtendedResultCallback() {

        @Override
        public <T> void onResult(int resultCode, T result, int connId) {
            switch (connId) {
            case 138:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Result code 1000 takes the success path and parses the body into a CreditInfo.
                // Only a non-null parse updates the shared holder, the field and the views, so a
                // body that does not parse leaves the old figures on screen.
                if (resultCode == 1000) {
                    CreditInfo pcInfo = CreditInfo.fromJson(result.toString());
                    CreditInfoHolder pcMgn = CreditInfoHolder.getInstance();
                    if (pcInfo != null) {
                        pcMgn.setCreditInfo(pcInfo);
                        repaymentInfo = pcInfo;
                        refreshState();
                    }
                } else {
                    // Any other code shows the server's message as a short toast, posted to the UI
                    // thread; a null or empty message shows nothing.
                    final String errorMsg = CreditInfo.parseResultMsg(result.toString());
                    if (errorMsg != null && !errorMsg.equals("")) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(RepaymentInfoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onComplete() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        public void onMessage(int code, int connectionID, String errorMessage) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    };

    private void setUpViews() {
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        timeText = (TextView) findViewById(R.id.txt_time);
        capitalText = (TextView) findViewById(R.id.txt_capital);
        accrualText = (TextView) findViewById(R.id.txt_accrual);
        serviceChargeText = (TextView) findViewById(R.id.txt_serviceCharge);
        overdueAccrualText = (TextView) findViewById(R.id.txt_overdueAccrual);
        payAmountEdit = (EditText) findViewById(R.id.edittext_topay);
        penaltyText = (TextView) findViewById(R.id.txt_penalty);
        totalPayText = (TextView) findViewById(R.id.txt_totalPay);
        backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
        payButton = (Button) findViewById(R.id.btn_pay);

        titleText.setText(R.string.repaymentinfo_title);
        // The time label shows the moment the layout was built, in year.month.day hour:minute
        // form, and is not updated later.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        String time = format.format(new Date());
        timeText.setText(getString(R.string.repaymentinfo_time, time));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.headtitleplus_backimage:
            finish();
            break;
        case R.id.btn_pay:
            SerializableBean paymentOrder = new SerializableBean();
            try {
                // Text such as "." or "1,5" makes Double.valueOf throw, and the break then ends
                // the click without opening the cashier.
                paymentOrder.setPayAmount(Double.valueOf(payAmountEdit.getText().toString()));
            } catch (NumberFormatException e) {
                break;
            }
            // A fresh nonce is made on every tap, so each launch of the cashier carries its own
            // client payment id.
            paymentOrder.setClientPaymentId(AppUtils.generateNonce());
            paymentOrder.setOrderTitle(getString(R.string.repaymentinfo_cashierpage_title));

            Intent intent = new Intent(this, CashierActivity.class);
            intent.putExtra("payOrder", paymentOrder);
            startActivityForResult(intent, 9710);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the cashier started with 9710 counts; any other return
        // leaves the screen and its result as they were.
        if (requestCode == 9710) {
            if (resultCode == RESULT_OK) {
                // Passes the success on to whichever screen opened this one.
                setResult(RESULT_OK);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                // Reloads the credit data so the due amounts reflect the payment; the reply
                // arrives in callback.
                CreditApi.queryUserInfo(this, callback);

                showMessageDialog(getString(R.string.activity_join_success));
            }
        }
    }

    @Override
    public void initView() {
        // Takes the bill cached in the holder. It may be null, and refreshState then finishes the
        // screen.
        repaymentInfo = CreditInfoHolder.getInstance().getCreditInfo();
    }

    @Override
    public void initData() {
        // The layout must be set before setUpViews looks up its views.
        setContentView(R.layout.repaymentinfo);
        setUpViews();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.paymentbycredit_on_loading));
        backImage.setOnClickListener(this);
        payButton.setOnClickListener(this);
        // The button starts disabled and grey because the amount field starts empty; the watcher
        // below keeps its state in step with the text.
        payButton.setEnabled(false);
        payButton.setBackgroundResource(R.drawable.graybtn);
        payButton.setTextColor(getResources().getColor(R.color.textgray));
        payAmountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, even text that will not parse as a
                // number.
                if (TextUtils.isEmpty(payAmountEdit.getText())) {
                    payButton.setEnabled(false);
                    payButton.setBackgroundResource(R.drawable.graybtn);
                    payButton.setTextColor(getResources().getColor(R.color.textgray));
                } else {
                    payButton.setEnabled(true);
                    payButton.setBackgroundResource(R.drawable.normal_btn);
                    payButton.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });

    }

    @Override
    public void refreshState() {
        if (repaymentInfo == null) {
            finish();
        } else {

            capitalText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2,
                    formatAmount(repaymentInfo.getDuePrincipalAmount())));
            accrualText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2,
                    formatAmount(repaymentInfo.getDueInterestAmount())));
            serviceChargeText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2,
                    formatAmount(repaymentInfo.getDueTrxFee())));
            overdueAccrualText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2,
                    formatAmount(repaymentInfo.getDueOverInterest())));
            penaltyText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2,
                    formatAmount(repaymentInfo.getDueBofAmt())));
            // The total is the plain sum of the five parts; for example, 1000 + 50 + 5 + 0 + 0
            // gives 1055, shown as 1055.00.
            double total = repaymentInfo.getDuePrincipalAmount() + repaymentInfo.getDueInterestAmount()
                    + repaymentInfo.getDueTrxFee() + repaymentInfo.getDueOverInterest() + repaymentInfo.getDueBofAmt();
            totalPayText.setText(getString(R.string.paymentbycredit_monthlybilldetail_paynum2, formatAmount(total)));
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onMessage(int msgid) {

    }

    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes this screen.
        finish();
    }

    /**
     * Renders an amount with exactly two decimals, e.g. 12.5 as 12.50 and 3.456 as 3.46. The
     * format object is made on first use and reused after that.
     */
    private String formatAmount(double sum) {
        if (amountFormat == null) {
            amountFormat = new DecimalFormat("0.00");
        }
        String s;
        try {
            s = amountFormat.format(sum);
        } catch (Exception e) {
            e.printStackTrace();
            // If formatting throws, the raw double text is used instead, e.g. 12.5 rather than
            // 12.50.
            s = String.valueOf(sum);
        }
        return s;
    }

}
