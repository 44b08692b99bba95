/*
 * Adapts a list of bank cards for an Android list view, one row per card showing only its full
 * display name. The constructor copies the caller's cards into its own list. getView inflates a
 * row layout or reuses a recycled one through the holder kept in the view's tag.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.BankCard;

import java.util.ArrayList;

public class CardListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty and is filled only in the constructor, so a null argument gives an adapter with
	 * zero rows.
	 */
	private ArrayList<BankCard> cards = new ArrayList<BankCard>();
	
	public CardListAdapter(Context context, ArrayList<BankCard> cards){
		inflater = LayoutInflater.from(context);
		
		if(null != cards){
			// Copies the card references into this adapter's own list, so later adds or removes on
			// the caller's list do not change the rows shown.
			this.cards.addAll(cards);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.paymentbycredit_bankcard_selection_item, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.textview_paymentbycredit_bankcards_item);
			convertView.setTag(holder);
		}else{
			// A recycled row already carries its holder from the branch above, so the lookup by id
			// is skipped for reused views.
			holder = (ViewHolder)convertView.getTag();
		}
		holder.nameView.setText(cards.get(position).getBankCardFullName());
		return convertView;
	}
	
	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no own ids, so the position is used as the id.
		return position;
	}

	private class ViewHolder
	{
		private TextView nameView;
	}
}
