/*
 * Lists credit monthly bills in six-month windows, grouped under year separator rows, and opens a
 * detail screen for a tapped bill. initData builds the views, the adapter and one network
 * callback, then posts MSG_LOAD_RECENT to loadHandler. Each load method records the requested
 * months, sets loading and calls CreditApi.retrieveMonthlyBills with that callback. The callback
 * parses the reply, merges it into or replaces the shared bills list, regroups it and hands it to
 * BillListAdapter. Tapping the footer posts MSG_LOAD_OLDER, and a successful return from the
 * detail screen reloads the whole loaded range.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.MonthlyBill;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyBillActivity extends GeneralStructuralActivity implements OnClickListener{
	private TextView titleView;
	private InterceptLinearLayout backLayout;
	private View emptyView;
	private ListView billListView;
	private View moreView;
	
	private BillListAdapter adapter;

	private DecimalFormat amountFormat;
	
	private CreditInfo creditInfo;
	
	/**
	 * Set by each load method and cleared by the callback for connection 141, so a second request
	 * is ignored while one is in flight.
	 */
	private boolean loading ;
	/**
	 * When true, the next successful reply clears the list before adding, which reloadBills uses
	 * to refresh rather than append.
	 */
	private boolean replaceOnLoad;
	/**
	 * endMonth is set only by loadRecentBills, while loadedStartMonth takes startMonth only after
	 * a successful reply; together they span every month loaded so far, which reloadBills
	 * requests.
	 */
	private String endMonth, startMonth, loadedStartMonth;
	
	private ArrayList<MonthlyBill> bills;
	
	/**
	 * MSG_EXTRA is not a handler message but the request code for the detail screen, matched in
	 * onActivityResult.
	 */
	private final int MSG_LOAD_RECENT = 0, MSG_LOAD_OLDER = 1, MSG_RELOAD = 2, MSG_EXTRA = 3;
	private Handler loadHandler;
	/**
	 * This decides whether the footer is shown after a reply; it stays MSG_LOAD_OLDER after the
	 * recent load and becomes MSG_RELOAD once the older load starts, so the footer is offered only
	 * once.
	 */
	private int loadMode = MSG_LOAD_OLDER;
	
	private ExtendedResultCallback callback;

	@Override
	public void initView() {
		creditInfo = CreditInfoHolder.getInstance().getCreditInfo();
	}

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_monthlybill);
		
		titleView = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleView.setText(R.string.paymentbycredit_nomonthlybill_title);
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		
		billListView = (ListView)findViewById(R.id.listview_monthlybill);
		View tailView = getLayoutInflater().inflate(R.layout.layout_monthlybill_tailview, null);
		moreView = tailView.findViewById(R.id.layout_monthlybill_more);
		moreView.setOnClickListener(this);
		billListView.addFooterView(tailView);
		emptyView = findViewById(R.id.v_monthlybill_none);
		
		// The handler is bound to the looper of the thread that runs initData, so each load starts
		// from that thread; returning false lets Handler's own no-op handleMessage run as well.
		loadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
					case MSG_LOAD_RECENT:
						loadMode = MSG_LOAD_OLDER;
						loadRecentBills();
						break;
					case MSG_LOAD_OLDER:
						loadMode = MSG_RELOAD;
						loadOlderBills();
						break;
					case MSG_RELOAD:
						reloadBills();
						break;
					default:
						break;
				}
				return false;
			}
		});
		
		adapter = new BillListAdapter();
		billListView.setAdapter(adapter);
		
		// One callback serves every request; only connection id 141 is handled, in both the result
		// and the message paths.
		callback = new ExtendedResultCallback(){
			@Override
			public <T> void onResult(int resultCode , T result,int connId) {
				switch (connId) {
				case 141:// 获取月账单
					loading = false;
					// Only code 1000 is parsed; any other code falls past the block to the error
					// dialog.
					if (resultCode == 1000) {// 成功
						setMoreVisible(false);
						loadedStartMonth = startMonth;
						try {
							JSONObject root = new JSONObject(result.toString());
							JSONArray billArray = root.optJSONArray("monthlyBills");
							// If the reply has no monthlyBills array, the list, the footer and the
							// empty view keep their state apart from the footer already hidden
							// above.
							if(billArray != null){
								ArrayList<MonthlyBill> data = new ArrayList<MonthlyBill>();
								MonthlyBill bill;
								int size = billArray.length();
								for(int i=0; i<size; i++){
									bill = MonthlyBill.fromJson(billArray.optJSONObject(i));
									if(bill != null)data.add(bill);
								}
								if(bills == null)bills = new ArrayList<MonthlyBill>();
								if(replaceOnLoad){
									replaceOnLoad = false;
									bills.clear();
								}
								bills.addAll(data);
								sortAndGroupBills();
								adapter.setBills(bills);
								adapter.notifyDataSetChanged();
								// The size includes separator rows, so for example five bills plus
								// one year separator also show the footer.
								if(loadMode == MSG_LOAD_OLDER && bills.size() >= 6)setMoreVisible(true);
								if(bills == null || bills.isEmpty()){
									emptyView.setVisibility(View.VISIBLE);
								}else{
									emptyView.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							// A parse failure is only logged; the break below still runs, so no
							// dialog is shown.
							e.printStackTrace();
						}
						
						break;
					}
					showMessageDialog(AppUtils.parseResultMsg(result.toString()));// 显示错误信息
					break;
					
				default:
					break;
				}
			}
			
			@Override
			public void onMessage(int resultCode,int connId,String msg) {
				switch(connId){
					case 141:// 获取月账单
						loading = false;
						MonthlyBillActivity.this.showMessageDialog(msg);// 显示错误信息
						if(bills == null || bills.isEmpty()){
							emptyView.setVisibility(View.VISIBLE);
						}else{
							emptyView.setVisibility(View.GONE);
						}
						break;
				}
			}
			
			@Override
			public void onComplete(){
			}
		};
		
		loadHandler.sendEmptyMessage(MSG_LOAD_RECENT);
	}
	
	/**
	 * Sorts by MonthlyBill's own ordering, then rebuilds the list, adding a separator before the
	 * first bill whose month starts with neither the current year nor the last header year. For
	 * example, with the current year Y, bills from Y get no header, and the first bill from Y-1
	 * gets a separator carrying its month, which getSeparatorView shows as Y-1. An existing
	 * separator entry sets headerYear, so the bills of that year that follow it get no new one.
	 */
	private void sortAndGroupBills(){
		Collections.sort(bills);
		ArrayList<MonthlyBill> result = new ArrayList<MonthlyBill>();
		String current = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String headerYear = current;
		int size = bills.size();
		MonthlyBill bill;
		for(int i=0; i<size; i++){
			bill = bills.get(i);
			String time = bill.getBillMonth();
			if(bill.isSeparator()){
				headerYear = getYear(time);
				result.add(bill);
			}else{
				if(!TextUtils.isEmpty(time) && !time.startsWith(current) && !time.startsWith(headerYear)){
					headerYear = getYear(time);
					MonthlyBill sep = new MonthlyBill();
					sep.setBillMonth(time);
					sep.setSeparator(true);
					result.add(sep);
				}
				result.add(bill);
			}
		}
		// The old list object is emptied before the field points at the new one, so the adapter
		// still holds the emptied list until setBills is called.
		bills.clear();
		bills = result;
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onMessage(int what) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen was started with request code MSG_EXTRA; on RESULT_OK the result is
		// passed on to this screen's caller.
		if(resultCode == RESULT_OK && requestCode == MSG_EXTRA){
			setResult(RESULT_OK);
			if(bills != null && !bills.isEmpty()){
				loadHandler.sendEmptyMessage(MSG_RELOAD);
			}else{
				// This is called directly rather than through the handler, so loadMode is left
				// unchanged.
				loadRecentBills();
			}
		}
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	/**
	 * The format is created on first use; "0.00" always gives two decimals, for example 12.5
	 * becomes "12.50", and DecimalFormat rounds half-even by default.
	 */
	private String formatAmount(double sum){
		String result;
		if (amountFormat == null) {
			amountFormat = new DecimalFormat("0.00");
		}
		try{
			result = amountFormat.format(sum);
		}catch(Exception e){
			e.printStackTrace();
			result = String.valueOf(sum);
		}
		return result;
	}
	
	
	/**
	 * 改变“加载更多”布局的显示状态
	 */
	private void setMoreVisible(boolean visible) {
		moreView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 帐单列表
	 */
	private class BillListAdapter extends BaseAdapter{
		/**
		 * getViewTypeCount returns 2 to match these two modes, so ListView only hands a recycled
		 * view to the same mode and the holder cast stays valid.
		 */
		private final int MODE_BILL = 0, MODE_SEPARATOR = 1;
		
		private ArrayList<MonthlyBill> bills;
		
		public void setBills(ArrayList<MonthlyBill>data){
			bills = data;
		}
		
		@Override
		public int getItemViewType(int position){
			MonthlyBill bill = (MonthlyBill)getItem(position);
			return (bill != null && bill.isSeparator()) ? MODE_SEPARATOR : MODE_BILL;
		}
		
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		
		@Override
		public int getCount() {
			return bills != null ? bills.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns the first entry instead of failing, and null is
			// returned only when no list has been set.
			return bills != null ? (position < bills.size() ? bills.get(position) : bills.get(0)) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return (getItemViewType(position) == MODE_SEPARATOR) ? 
					getSeparatorView(position, convertView, parent) : getBillView(position, convertView, parent); 
		}
		
		/**
		 * 每月账单
		 */
		private View getBillView(int position, View convertView, ViewGroup parent){
			BillViewHolder holder;
			if(convertView == null){
				holder = new BillViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.paymentbycredit_monthlybill_item, null);
				holder.monthText = (TextView)convertView.findViewById(R.id.paymentbycredit_monthlybill_item_month);
				holder.moneyText = (TextView)convertView.findViewById(R.id.paymentbycredit_monthlybill_item_money);
				holder.feeText = (TextView)convertView.findViewById(R.id.paymentbycredit_monthlybill_item_fee);
				holder.statusText = (TextView)convertView.findViewById(R.id.paymentbycredit_monthlybill_item_status);
				convertView.setTag(holder);
			}else{
				holder = (BillViewHolder)convertView.getTag();
			}
			final MonthlyBill bill = (MonthlyBill)getItem(position);
			holder.monthText.setText(formatMonth(bill.getBillMonth()));
			holder.moneyText.setText(formatAmount(bill.getDuePrincipalAmt()));
			holder.feeText.setText(formatAmount(bill.getDueTrxFee()));
			
			// A credit flag of 2 picks status text a in one color; every other value picks status
			// text b in another color.
			if(bill.getCreditFlag() == 2){
				holder.statusText.setText(R.string.paymentbycredit_nomonthlybill_status_a);
				holder.statusText.setTextColor(getResources().getColor(R.color.color_4e4e4e));
			}else{
				holder.statusText.setText(R.string.paymentbycredit_nomonthlybill_status_b);
				holder.statusText.setTextColor(getResources().getColor(R.color.color_ff7588));
			}
			
			// The listener is set again on each bind so that a recycled row opens the bill it now
			// shows, not the one it showed before.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent detail = new Intent(MonthlyBillActivity.this, MonthlyBillDetailActivity.class);
					detail.putExtra("d_m_bill", bill);
					startActivityForResult(detail, MSG_EXTRA);
				}
			});
			return convertView;
		}
		
		/**
		 * 月份的分隔标签（年份）
		 */
		private View getSeparatorView(int position, View convertView, ViewGroup parent){
			BillViewHolder holder;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.layout_monthlybill_seperator, null);	
				holder = new BillViewHolder();
				holder.separatorText = (TextView)convertView.findViewById(R.id.layout_monthlybill_seperator_tv);
				convertView.setTag(holder);
			}else{
				holder = (BillViewHolder)convertView.getTag();
			}
			final MonthlyBill bill = (MonthlyBill)getItem(position);
			holder.separatorText.setText(getYear(bill.getBillMonth()));
			return convertView;
		}
		
		/**
		 * Turns "yyyyMM" into the month number followed by 月, for example "…03" gives "3月"; on a
		 * parse failure the input is returned unchanged.
		 */
		private String formatMonth(String yyyydd){
			try{
				SimpleDateFormat oldDf = new SimpleDateFormat("yyyyMM");
				Date temp = oldDf.parse(yyyydd);
				SimpleDateFormat newDf = new SimpleDateFormat("M月");
				yyyydd = newDf.format(temp);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return yyyydd;
		}
	}
	
	/**
	 * Returns only the four-digit year of a "yyyyMM" string, or the input unchanged if it cannot
	 * be parsed.
	 */
	private String getYear(String yyyydd){
		try{
			SimpleDateFormat oldDf = new SimpleDateFormat("yyyyMM");
			Date temp = oldDf.parse(yyyydd);
			SimpleDateFormat newDf = new SimpleDateFormat("yyyy");
			yyyydd = newDf.format(temp);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return yyyydd;
	}
	
	
	/**
	 * 加载最近几个月的帐单
	 */
	private void loadRecentBills(){
		// Without this guard, two taps could send overlapping requests and append the same months
		// twice.
		if(loading)return;
		loading = true;
		replaceOnLoad = false;
		Calendar calendar = Calendar.getInstance();
		int month, interval = 0;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// If today is past the billing day, the window ends this month; otherwise it ends last
		// month. For example, on day 10 of March with billing day 15, month becomes February.
		if(day > getDueDay())interval = 0;
		else interval = 1;
		month = calendar.get(Calendar.MONTH) - interval;
		if(month < 0){
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
			month+=12;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		// Day 1 is set before the month so that a day such as 31 does not roll into the next month
		// when the target month is shorter.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month);
		String endYearMonth = df.format(calendar.getTime());
		// The start is five months before the end, giving six months inclusive; for February
		// (month 1) it becomes month 8, September of the previous year.
		if(month >= 5){
			calendar.set(Calendar.MONTH, month-5);
		}else{
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
			calendar.set(Calendar.MONTH, month+7);
		}
		String startYearMonth = df.format(calendar.getTime());
		
		endMonth = endYearMonth;
		startMonth = startYearMonth;
		CreditApi.retrieveMonthlyBills(this, startYearMonth, endYearMonth, callback,
				getString(R.string.dialog_loading));
	}
	
	/**
	 * Any failure to read the billing date as an integer, including null, falls back to 31, so no
	 * day exceeds it and the window always ends last month.
	 */
	private int getDueDay(){
		int result;
		try{
			result = Integer.valueOf(creditInfo.getBillingDate());
		}catch(Exception e){
			e.printStackTrace();
			result = 31;//如果出错，只能预定是上一个月1号-31号
		}
		return  result;
	}
	
	/**
	 * 加载更早之前的帐单
	 */
	private void loadOlderBills(){
		if(loading)return;
		loading = true;
		replaceOnLoad = false;
		Calendar calendar = Calendar.getInstance();
		int month, interval = 0;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if(day > getDueDay())interval = 0;
		else interval = 1;
		month = calendar.get(Calendar.MONTH) - interval;
		if(month < 0){
			month+=12;
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		if(month >= 5){
			calendar.set(Calendar.MONTH, month-5);
		}else{
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
			calendar.set(Calendar.MONTH, month+7);
		}
		// This repeats the recent window's start, then steps one month back for the new end and
		// five more for the new start. Continuing the example, a start of September gives August
		// to March of that year.
		month = calendar.get(Calendar.MONTH) - 1;
		if(month < 0){
			month+=12;
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
		}
		calendar.set(Calendar.MONTH, month);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		String endYearMonth = df.format(calendar.getTime());
		if(month >= 5){
			calendar.set(Calendar.MONTH, month-5);
		}else{
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
			calendar.set(Calendar.MONTH, month+7);
		}
		String startYearMonth = df.format(calendar.getTime());
		// Only startMonth changes here, so a later reload runs from this older start up to the
		// recent window's end.
		startMonth = startYearMonth;
		CreditApi.retrieveMonthlyBills(this, startYearMonth, endYearMonth, callback
				, getString(R.string.dialog_loading)
				);
	}
	
	/**
	 * 重新加载
	 */
	private void reloadBills(){
		if(loading)return;
		loading = true;
		// This requests the whole loaded range again and, through replaceOnLoad, replaces the list
		// instead of appending duplicates.
		replaceOnLoad = true;
		CreditApi.retrieveMonthlyBills(this, loadedStartMonth, endMonth, callback
				, getString(R.string.dialog_loading)
				);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.layout_monthlybill_more:
			loadHandler.sendEmptyMessage(MSG_LOAD_OLDER);
			break;
		}
	}
	/**
	 * One holder type serves both row layouts; bill rows fill the first four fields and separator
	 * rows only separatorText.
	 */
	private static  class BillViewHolder{
		TextView monthText, moneyText, feeText, statusText, separatorText;
	}
}
