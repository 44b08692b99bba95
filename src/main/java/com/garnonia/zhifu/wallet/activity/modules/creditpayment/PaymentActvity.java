/*
 * Shows the user's credit account summary, read from the shared CreditInfoHolder singleton, and
 * routes taps to the bill and repayment screens. initData inflates the layout, binds the views and
 * listeners, then calls refreshData. refreshData runs again on each resume and after a child
 * screen returns RESULT_OK. The amount due comes from getToPayAmount and used credit from
 * getUsedAmount, and every amount is shown through formatMoney. Clicks become INNERVIEW_* codes
 * handed to onMessage, which checks the holder for credit info before starting another activity.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentActvity extends GeneralStructuralActivity implements View.OnClickListener, ResultCallback{
	private TextView timeText;
	private TextView limitText;
	private TextView availableLimitText;
	private TextView usedLimitText;
	private TextView billDateText;
	private TextView payValueText;
	private TextView payTimesText;
	private TextView dontPayText;
	private TextView payCardInfoText;
	private TextView lockedStatusText;
	private RelativeLayout monthBillsLayout;
	private RelativeLayout toPayLayout;
	private TextView titleText;
	private ImageView titleButton;
	private ImageView backImage;//返回
	private RelativeLayout creditCardsLayout;//信用卡管理
	//去还款的body内容
	private final static int INNERVIEW_MONTHBILL = 0;
	private final static int INNERVIEW_TOPAY = 1;
	private final static int INNERVIEW_HELPCENTER = 2;
	
	/**
	 * Created on first use by formatMoney and reused after that.
	 */
	private DecimalFormat decimalFormat =null;//格式化到小数点后两位
	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		// The layout must be set and the views bound before listeners are attached and refreshData
		// runs, because both use the view fields that setUpViews assigns.
		setContentView(R.layout.activity_creditpayment);
		setUpViews();
		backImage.setOnClickListener(this);
		monthBillsLayout.setOnClickListener(this);
		toPayLayout.setOnClickListener(this);
		titleButton.setOnClickListener(this);
		refreshData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the holder each time the screen comes back to the front, so values changed on
		// another screen appear here.
		refreshData();
	}
	
	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		
	}
	private void setUpViews() {
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		timeText = (TextView)findViewById(R.id.txt_time);
		limitText = (TextView)findViewById(R.id.txt_limit);
		availableLimitText = (TextView)findViewById(R.id.txt_availableLimit);
		usedLimitText = (TextView)findViewById(R.id.txt_usedLimit);
		billDateText = (TextView)findViewById(R.id.txt_billDate);
		payValueText = (TextView)findViewById(R.id.txt_payValue);
		payTimesText = (TextView)findViewById(R.id.txt_payTimes);
		dontPayText = (TextView)findViewById(R.id.txt_dontPay);
		payCardInfoText = (TextView)findViewById(R.id.txt_payCardInfo);
		lockedStatusText = (TextView)findViewById(R.id.txt_lockedStatus);
		backImage = (ImageView)findViewById(R.id.headtitleplus_backimage);
		monthBillsLayout = (RelativeLayout)findViewById(R.id.layout_monthBills);
		toPayLayout = (RelativeLayout)findViewById(R.id.layout_toPay);
		titleButton = (ImageView)findViewById(R.id.headtitleplus_title_btn);
		creditCardsLayout = (RelativeLayout)findViewById(R.id.layout_creditCards);
		
		titleText.setText(R.string.creditpayment_title);
	}
	/*
	 * 更新页面数据
	 */
	private void refreshData(){
		// When the holder has no credit info nothing is updated, and the views keep whatever they
		// already show.
		CreditInfo creditInfo = CreditInfoHolder.getInstance().getCreditInfo();
		if(creditInfo != null){
			// Today's date is formatted with a pattern taken from string resources and placed into
			// the time label.
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.creditpayment__dateFormat));
			String todayString = format.format(new Date());
			timeText.setText(getString(R.string.creditpayment_time, todayString));
			limitText.setText(getString(R.string.paymentfragment_cash, formatMoney(creditInfo.getCreditLine())));
			String availableStr = getString(R.string.paymentfragment_cash, formatMoney(creditInfo.getAvailableCreditAmount()));
			SpannableString availableSpan = new SpannableString(availableStr);
			// Colors the formatted amount string from its first character up to, but not
			// including, its last two characters.
			availableSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_FF7588)), 0, availableStr.length()-2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			availableLimitText.setText(availableSpan);
			usedLimitText.setText(getString(R.string.paymentfragment_cash, formatMoney(getUsedAmount(creditInfo))));
			billDateText.setText(getString(R.string.creditpayment_payDate, creditInfo.getBillingDate()));
			String payValueStr = getString(R.string.creditpayment__toPayCash, formatMoney(getToPayAmount()));
			SpannableString payValueSpan = new SpannableString(payValueStr);
			// The color span starts at index 3 and ends two characters before the end, so the
			// first three and last two characters keep the default color.
			payValueSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_FF7588)), 3, payValueStr.length()-2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			payValueText.setText(payValueSpan);
			payTimesText.setText(getString(R.string.creditpayment_payTimes, creditInfo.getBillHistoryPeriods()));
			// The no-payment label shows when the summed due amount is zero or negative, and hides
			// otherwise.
			if(getToPayAmount() <= 0){
				dontPayText.setVisibility(View.VISIBLE);
			}else{
				dontPayText.setVisibility(View.GONE);
			}
			int creditStatus = creditInfo.getCreditStatus();
			// Status value 2 shows the locked label; any other value hides it.
			if(creditStatus == 2){
				lockedStatusText.setVisibility(View.VISIBLE);
			}else{
				lockedStatusText.setVisibility(View.GONE);
			}
			payCardInfoText.setText("");//TODO 没有还款银行卡信息	
		}
	}
	
	/*
	 * 应还总金额
	 */
	private double getToPayAmount(){
		// Sums the five due components of the holder's credit info. For example, principal 100
		// plus interest 5 plus fee 1, with the rest 0, gives 106. It reads the holder without a
		// null check, so callers check for credit info first, as refreshData and the TOPAY branch
		// do.
		CreditInfo creditInfo = CreditInfoHolder.getInstance().getCreditInfo();
		double result = 0;
		result = result + creditInfo.getDueBofAmt()
				+ creditInfo.getDueInterestAmount()
				+ creditInfo.getDueOverInterest()
				+ creditInfo.getDuePrincipalAmount()
				+ creditInfo.getDueTrxFee();
		return result;
	}
	
	/*
	 * 已用额度
	 */
	private double getUsedAmount(CreditInfo creditInfo){
		// Used credit is the credit line minus what is still available, e.g. 5000 - 3200 = 1800.
		return creditInfo.getCreditLine() - creditInfo.getAvailableCreditAmount();
	}
	
	@Override
	public void onClick(View v) {
		// The back image goes through onKeyboardHidden, which finishes the activity.
		switch (v.getId()) {
			case R.id.layout_toPay:
				onMessage(INNERVIEW_TOPAY);
				break;
			case R.id.layout_monthBills:
				onMessage(INNERVIEW_MONTHBILL);
				break;
			case R.id.headtitleplus_backimage:
				onKeyboardHidden();
				break;
				
		}
	}

	@Override
	public void onMessage(int to) {
		Intent intent = null;
		switch (to) {
		//查看月账单
		case INNERVIEW_MONTHBILL:
			// With no credit info loaded, the tap does nothing.
			if(CreditInfoHolder.getInstance().getCreditInfo() == null){
				break;
			}
			int historyRecord = CreditInfoHolder.getInstance().getCreditInfo().getBillHistoryPeriods();
			// Zero or fewer bill periods opens the empty-bill screen without waiting for a result.
			// Otherwise the bill list opens with request code 2, so a RESULT_OK return refreshes
			// this screen.
			if(historyRecord <= 0){
				intent = new Intent(this ,NoMonthlyBillActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(this, MonthlyBillActivity.class);
				startActivityForResult(intent, 2);
			}
			break;
		//应还款
		case INNERVIEW_TOPAY:
			if(CreditInfoHolder.getInstance().getCreditInfo() == null){
				break;
			}
			// When nothing is due, a message is shown instead of the repayment screen, and the
			// return skips the rest of the switch.
			if(getToPayAmount() <= 0){
				showMessageDialog(getString(R.string.creditpayment__youDontNeedPay));
				return;
			}
			// Request code 1 links the repayment screen's RESULT_OK back to refreshData in
			// onActivityResult.
			intent = new Intent(this, RepaymentInfoActivity.class);
			startActivityForResult(intent, 1);
			break;
		case INNERVIEW_HELPCENTER:
			intent = new Intent(this, MonthlyBillActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public <T> void onResult(int status, T list, int conId) {
		
		
	}
	
	/*
	 * 格式化金额到小数点后两位数字
	 */
	private String formatMoney(double data){
		// The pattern 0.00 keeps two decimals and at least one integer digit, e.g. 1234.5 becomes
		// 1234.50 and 0 becomes 0.00.
		if(decimalFormat == null){
			decimalFormat  = new DecimalFormat("0.00");
		}
		String newAmount = null;
		try {
			newAmount = decimalFormat.format(data);
		} catch (Exception e) {
			e.printStackTrace();
			// If formatting throws, the plain Double text is used instead, e.g. 1234.5 rather than
			// 1234.50.
			newAmount = String.valueOf(data);
		}
		
		return newAmount;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a RESULT_OK return from the repayment (1) or monthly bill (2) screen reloads the
		// summary. Every call still reaches the superclass.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			//刷新数据
			case 2:
			case 1:
				refreshData();
				break;
	
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
