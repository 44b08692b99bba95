/*
 * Renders a list of trade records as rows showing a signed two-decimal amount, an income or
 * expense label, a status text and a reformatted creation time. One TradeInfoList2 holds the
 * records: setTradeInfos replaces it and appendTradeInfos extends it. Both getCount and getView
 * read it, so a list must be set before the adapter is attached to a view. Each row's text and
 * colour depend on the record's direction and status codes.
 */
package com.garnonia.zhifu.wallet.activity.modules.transactionInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList2;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *		TransactionInfoAdapter
 *		描述：	交易批次列表适配器
 */
public class TransactionInfoAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Shared source for getCount and getView; it stays null until setTradeInfos is called.
	 */
	TradeInfoList2 tradeInfos;

	public TransactionInfoAdapter(Context context) {
		this.context = context;

		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// Dereferences tradeInfos directly, so this throws if no list has been set yet.
		return tradeInfos.getTradeInfos().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflates a row only when no recycled view is passed in; the child views are still
			// looked up on every call.
			convertView = inflater.inflate(R.layout.activity_transactioninfo_listitem, null);
		}
		final TextView amount, date, tradeType, tradeStatus;
		amount = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_amount);
		date = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_date);
		tradeType = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_tradetype);
		tradeStatus = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_status);

		// An index past the list size has the size subtracted once: with 10 records, position 12
		// reads record 2, while position 10 is left unchanged.
		if (tradeInfos.getTradeInfos() != null && position > tradeInfos.getTradeInfos().size()) {
			position -= tradeInfos.getTradeInfos().size(); 
		}
		int direction = tradeInfos.getTradeInfos().get(position).getTradeDirection();
		//金额格式
		DecimalFormat df = new DecimalFormat("0.00");
		
		String tradeAmount = df.format(tradeInfos.getTradeInfos().get(position).getTradeAmount());
		// Direction 2 counts as income and gets a plus sign, green colour and the income label;
		// any other value gets a minus, the outgoing colour and the expense label. For an amount
		// of 5 with direction 2 the text is +5.00.
		amount.setText(direction == 2 ? "+" + tradeAmount : "-" + tradeAmount);
		amount.setTextColor(direction == 2 ? context.getResources().getColor(R.color.moneygreen) : 
											context.getResources().getColor(R.color.navmoneyouttext));
		tradeType.setText(direction == 2 ? "收入" : "支出");
		
		// Status codes 1 to 9 each map to a string resource, and code 2 picks between two texts by
		// direction; any other code shows the unknown-type text.
		switch (tradeInfos.getTradeInfos().get(position).getTradeStatus()) {
			case 1:
				tradeStatus.setText(context.getResources().getString(R.string.TextView_activity_traderecord_state_str));
				break;
			case 2:
			        if (direction == 2)
			            tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_waitforpay));
			        else
			            tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_needtopay));
				break;
			case 3:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_process));
				break;
			case 4:
				tradeStatus.setText(context.getResources().getString(
					R.string.TextView_activity_traderecord_withdrwwconfirm_str));
				break;
			case 5:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_closed));
				break;
			case 6:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_refund));
				break;
			case 7:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_refund_partial));
				break;
			case 8:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_wait_for_ship));
				break;
			case 9:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_wait_for_confirm));
				break;
			default:
				tradeStatus.setText(context.getResources().getString(R.string.str_traderecord_error_unknowtype));
				break;
		}
		
		//日期格式化
		Date time = null;
		SimpleDateFormat formatterIn = new SimpleDateFormat("yyyyMMdd HH:mm:ss"); 
		SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		try {
			// A creation time that does not match yyyyMMdd HH:mm:ss is swallowed here. That leaves
			// time null, so the row shows an empty date rather than stale text from a recycled
			// view.
			time = formatterIn.parse(tradeInfos.getTradeInfos().get(position).getTradeCreateDate());
		} catch (ParseException e) {
		}
		if (time != null) {
			date.setText(formatterOut.format(time));
		} else {
			date.setText("");
		}

		return convertView;
	}

	public void setTradeInfos(TradeInfoList2 tradeInfos) {
		this.tradeInfos = tradeInfos;
	}

	public void appendTradeInfos(TradeInfoList2 tradeInfos) {
		// Copies each new record, in order, onto the current list; when no list has been set the
		// call does nothing, so setTradeInfos must come first.
		if (this.tradeInfos != null) {
			for (int i = 0; i < tradeInfos.getTradeInfos().size(); i++) {
				this.tradeInfos.getTradeInfos().add(tradeInfos.getTradeInfos().get(i));
			}
		}
	}

}
