/*
 * Feeds a ListView with one row per bank card of the logged-in user, taken from AppState, plus one
 * trailing row for adding a card. Taps start no screens here. A card tap stores its position with
 * setBankCardSelect and sends 1002. An add tap stores jump target 1001 and sends 201. Both go
 * through the Handler given to the constructor, so the hosting screen decides what opens. Card
 * rows show the bank logo, a card-type label, and the tail-number text followed by the last four
 * digits.
 */
package com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.ArrayList;

public class BankCardAdapter extends BaseAdapter {
	/**
	 * getBankCardType is compared to these codes ignoring case; a type matching neither leaves the
	 * label empty.
	 */
	private final String debitTypeCode = "d";//区分借贷用
	private final String creditTypeCode = "c";

	/**
	 * Overwritten on every getView call, so this field and cardTypeView only ever point at the
	 * most recently built card row.
	 */
	private ImageView logoView;
	private TextView cardTypeView;
	private String debitCardText = "";
	private String creditCardText = "";
	private String tailNumberText = "";

	private LayoutInflater inflater;
	private ArrayList<BankCardInfo> cards;
	private Handler jumpHandler;
	
	public BankCardAdapter(Context context, Handler jumpHandler) {
		this.inflater = LayoutInflater.from(context);
		// The list reference is taken once; BankCardsInfo builds a new adapter on each
		// refreshState, which fetches it again.
		this.cards = AppState.getInstance().getLoggedInUser().getBankCardInfos();

		this.jumpHandler = jumpHandler;
		debitCardText = context.getResources().getString(R.string.bankcard_debit_card);
		creditCardText = context.getResources().getString(R.string.bankcard_credit_card);
		tailNumberText = context.getResources().getString(R.string.bankcard_tail_number);
	}

	/**
	 * With 2 cards this returns 3: positions 0 and 1 are cards and position 2 is the add row; a
	 * null list gives just the add row.
	 */
	@Override
	public int getCount() {
		// 银行卡数目，另加一项用于添加银行卡
		return cards != null ? cards.size()+1:1;
	}

	@Override
	public Object getItem(int arg0) {
		// Rows are addressed only by position, so getItem and getItemId carry no data.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Any position at or past the card count is the add row, which covers the null-list case
		// where position 0 is the only row.
		if (cards == null || position>=cards.size()) {
			// convertView is ignored, so every call inflates a fresh row.
			view = inflater.inflate(R.layout.activity_selectbank_additem, null);
			view.findViewById(R.id.bankcardinfo_addcard).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Eight cards is the cap: at eight or more, a toast is shown and no message is
					// sent.
					if(cards != null && (cards.size()) >= 8){
						AppState.getInstance().showToast(MyApp.getInstance().getString(R.string.str_bankcard_number_limit)).show();
						return;
					}
					// The jump target is stored before the message, so the receiver of 201 finds
					// it already set.
					AppState.getInstance().setCardOverJumpTo(1001);
					jumpHandler.sendEmptyMessage(201);
				}
			});
		} else {
			view = inflater.inflate(R.layout.activity_selectbank_bankitem, null);
			TextView bankcardnumber = (TextView) view.findViewById(R.id.TextView_activity_selectbank_bankcardnumber);
			cardTypeView = (TextView) view.findViewById(R.id.TextView_activity_seletbank_cardtype);
			BankCardInfo bCard = cards.get(position);
			logoView = (ImageView) view.findViewById(R.id.ImageView_activity_selectbank_banklogo);
			logoView.setImageResource(AppUtils.getBankLogoId(bCard.getBankMark()));
			String number = bCard.getBankCardNum();
			// Requires getBankCardNum to return at least four characters; for a number ending in
			// 1234 this gives the tail-number text followed by 1234.
			String banknum = tailNumberText+number.substring(number.length() - 4);
			String cardtypestr = "";
			if (debitTypeCode.equalsIgnoreCase(bCard.getBankCardType()))//借记卡
				cardtypestr = debitCardText;
			if (creditTypeCode.equalsIgnoreCase(bCard.getBankCardType()))//贷记卡
				cardtypestr = creditCardText;
			bankcardnumber.setText(banknum);
			cardTypeView.setText(cardtypestr);
			// Tapping a card opens its functions (BankCardsInfo 1002), which read the index.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.getInstance().setBankCardSelect(position);
					jumpHandler.sendEmptyMessage(1002);
				}
			});
		}
		return view;
	}
}
