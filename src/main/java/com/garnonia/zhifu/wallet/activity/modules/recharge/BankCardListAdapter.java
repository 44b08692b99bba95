/*
 * Lists the logged-in user's bank cards for picking one, with one extra row at the end for adding
 * a card. The constructor chooses which card list to show from the filter value, and getView
 * builds either a card row or the add row. Clicking a card row stores its position in AppState and
 * posts an empty message to the owner's handler so the owner can close. The stored position
 * indexes the list this adapter showed, so the reader must look it up in that same list.
 */
package com.garnonia.zhifu.wallet.activity.modules.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;

/**
 * BankCardListAdapter
 * <p>银行卡列表显示适配器 </p>
 * 
 * @file BankCardListAdapter.java
 */
public class BankCardListAdapter extends BaseAdapter {

	private ArrayList<BankCardInfo> cards;
	private LayoutInflater inflater;
	private Handler closeHandler;
	private Activity activity;

	private TextView cardTypeText;

	private ImageView bankLogoView;
	
	//按卡类型过滤
	private int filterType = 0;
	
	/**
	 * Card type codes are compared case-insensitively against each card's type; a card matching
	 * neither gets an empty type label.
	 */
	private final String debitCode = "d";
	private final String creditCode = "c";
	
	private String debitLabel = "";
	private String creditLabel = "";
	private String tailNumberLabel = "";

	public BankCardListAdapter(Activity act, Handler closeHandlerIn, int filterType4CardType) {
		inflater = LayoutInflater.from(act);
		closeHandler = closeHandlerIn;
		activity = act;
		filterType = filterType4CardType;

		debitLabel = activity.getResources().getString(R.string.bankcard_debit_card);
		creditLabel = activity.getResources().getString(R.string.bankcard_credit_card);
		tailNumberLabel = activity.getResources().getString(R.string.bankcard_tail_number);
		
		// Only filter values 0, 1 and 5 load a list. Any other value leaves cards null, so the
		// adapter shows just the add row. Value 5 also changes where the add row sends the user
		// next.
		switch(filterType){
		case 0:
			this.cards = AppState.getInstance().getLoggedInUser().getBankCardInfos();
			break;
		case 1:
			this.cards = AppState.getInstance().getLoggedInUser().getRechargeCardInfos();
			break;
		case 5:
			this.cards = AppState.getInstance().getLoggedInUser().getWithdrawCardInfos();
			break;
		}
	}

	@Override
	public int getCount() {
		// There is one row more than the card count, for the trailing add row; with no list, the
		// add row is the only row. Example: three cards give four rows, with positions 0 to 2 for
		// the cards and 3 for the add row.
		return cards != null ? cards.size() + 1 : 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class ItemClickListener implements View.OnClickListener {

		int position;

		ItemClickListener(int positionIn) {
			this.position = positionIn;
		}

		@Override
		public void onClick(View v) {
			// The position is the index into the list the filter chose, and the screen that opened
			// this list reads it back later. Posting the message then lets that screen's handler
			// close the picker.
			AppState.getInstance().setBankCardSelect(position);
			closeHandler.sendMessage(new Message());
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (cards == null || position >= cards.size()) {
			view = inflater.inflate(R.layout.activity_selectbank_additem, null);
			view.findViewById(R.id.bankcardinfo_addcard).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At eight or more cards, adding is refused with a toast instead of opening
					// the bind screen.
					if (cards != null && cards.size() >= 8) {
						AppState.getInstance().showToast(
								MyApp.getInstance().getString(R.string.str_bankcard_number_limit))
								.show();
					} else {
						/** 如果还没有银行卡操作，返回事件后，跳转到开通页面 */
						// Withdraw screens (filter 5) go on to withdraw to the new card.
						AppState.getInstance().setCardOverJumpTo(filterType == 5 ? 801 : 502);

						// 502 is the same value that RechargeActivity.onMessage turns into opening
						// the card picker.
						Intent intent = new Intent(MyApp.getInstance(),
								OpenPaymentActivity.class);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			view = inflater.inflate(R.layout.activity_selectbank_bankitem, null);

			TextView bankcardnumber = (TextView) view
					.findViewById(R.id.TextView_activity_selectbank_bankcardnumber);
			// cardTypeText and bankLogoView are fields, so after a layout pass they refer only to
			// the views of the most recently built row.
			cardTypeText = (TextView) view
					.findViewById(R.id.TextView_activity_seletbank_cardtype);

			BankCardInfo bCard = cards.get(position);

			bankLogoView = (ImageView) view
					.findViewById(R.id.ImageView_activity_selectbank_banklogo);
			bankLogoView.setImageResource(AppUtils.getBankLogoId(bCard.getBankMark()));

			String number = bCard.getBankCardNum();

			// Only the last four characters are shown after the tail label, so the stored number
			// needs at least four characters; for example, 6222001234567890 becomes the label
			// followed by 7890.
			String banknum = tailNumberLabel + number.substring(number.length() - 4);

			String cardtypestr = "";
			if (debitCode.equalsIgnoreCase(bCard.getBankCardType())) {
				cardtypestr = debitLabel;
			}
			if (creditCode.equalsIgnoreCase(bCard.getBankCardType())) {
				cardtypestr = creditLabel;
			}
			
			bankcardnumber.setText(banknum);
			cardTypeText.setText(cardtypestr);
			view.setOnClickListener(new ItemClickListener(position));
		}

		return view;
	}
}
