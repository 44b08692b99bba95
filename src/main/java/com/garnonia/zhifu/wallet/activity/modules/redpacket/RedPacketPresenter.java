/*
 * Shows one red packet in a RedPacketView, either for a stored TradeInfo or, when there is none,
 * for an amount taken from an AmountProvider. The constructor registers the presenter as the
 * view's image click listener. It also pushes the trade's read state, the target's real name and
 * any positive amount into the view. A click on a selected view runs confirmSend, which marks the
 * trade read, saves it and then calls sendChatMessage. That method either launches a formatted
 * animation for the holiday pay-for-another type or stores a chat record in AppState and starts
 * the personal red-bag animation.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.MessageFormat;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedPacketPresenter implements View.OnClickListener {

	private final RedPacketView view;
	/**
	 * When true, confirmSend leaves the view's open state and amount visibility as they were.
	 */
	private final boolean previewMode;

	private TradeInfo tradeInfo;

	private Activity mContext;

	private String sender = "";
	private String money = "";

	/**
	 * Read only when tradeInfo is null, to fill transAmount in the chat record's JSON payload.
	 */
	private AmountProvider amountProvider;

	public RedPacketPresenter(TradeInfo tradeInfo, RedPacketView view, Activity context, boolean preview,
			AmountProvider amountProvider) {
		this.tradeInfo = tradeInfo;
		this.view = view;
		this.mContext = context;
		this.previewMode = preview;
		this.amountProvider = amountProvider;
		if (this.view != null) {
			this.view.setImageViewClickListener(this);

			if (this.tradeInfo != null) {
				this.view.setOpenState(tradeInfo.isReaded());
			}
		}

		if (this.tradeInfo != null) {
			if (this.tradeInfo.getTarget() != null) {
				setSenderName(this.tradeInfo.getTarget().getRealName());
			}
			// Amounts of zero or less are not sent to the view.
			if (this.tradeInfo.getTradeAmount() > 0) {
				setMoneyAmount(this.tradeInfo.getTradeAmount());
			}
		}
	}

	/**
	 * Stores the name in sender and forwards it to the view.
	 */
	public void setSenderName(String name) {
		this.sender = name;
		view.setSenderName(name);
	}

	private void setMoneyAmount(double amounts) {
		view.setMoneyAmount(amounts);
	}

	public RedPacketView getView() {
		return view;
	}

	/**
	 * Does nothing without a view. The trade is marked read and saved before the chat message goes
	 * out, so the view update below reads the new state.
	 */
	public void confirmSend() {
		if (view != null) {
			if (tradeInfo != null) {
				tradeInfo.setReaded(true);
				SecureDbHelper.getInstance().saveTrade(tradeInfo);
			}

			sendChatMessage();

			if (!previewMode) {
				view.setOpenState(tradeInfo.isReaded());
				view.setAmountVisible(tradeInfo.isReaded());
			}
		}
	}

	private void sendChatMessage() {

		if (tradeInfo != null) {

			// The trade's type code is mapped to the enum. The holiday pay-for-another type shows
			// an animation with the amount truncated to an int (88.9 formats as 88), and returns
			// before any chat record or the personal animation.
			TradeInfo.TradeType type = TradeInfo.TradeType.fromCode(tradeInfo.getTradeType());
			if (type == TradeInfo.TradeType.TRADETYPE_PAYFORANOTHER_HOLIDAY) {
				AnimationLauncher.getInstance().startRedBagMa(mContext, false, MessageFormat.format(MyApp.getInstance().getResources().getString(R.string.str_bill_redbag), Integer.valueOf((int) tradeInfo.getTradeAmount())));
				return;
			}
			// Other trades become an MTP chat record built from the trade itself, with content
			// type 8 and needsRefresh set, named after the target's real name plus a fixed suffix.
			ChatRecord record = new ChatRecord();
			record.setMtpFlag(true);
			ChatRecord.MtpStructure structure = new ChatRecord.MtpStructure(tradeInfo);
			record.setMtpStructure(structure);
			record.setNickname(tradeInfo.getTarget().getRealName() + "送你");
			record.setContentType(8);
			record.needsRefresh = true;
			AppState.getInstance().setGifAndAudioCR(record);
		} else {
			ChatRecord record = new ChatRecord();
			record.setMtpFlag(true);
			// Without a trade, the payload is JSON built by concatenation, so an amount of 5.0
			// gives {"transAmount":5.0,"msgType":1}.
			ChatRecord.MtpStructure structure = new ChatRecord.MtpStructure("{\"transAmount\":" + amountProvider.getAmount() + ",\"msgType\":1}");
			record.setMtpFlag(true);
			record.setMtpStructure(structure);
			// The logged-in user's nickname is used when it is non-null and non-empty; otherwise
			// the real name is used.
			if (AppState.getInstance().getLoggedInUser().getNickname() != null
					&& !"".equals(AppState.getInstance().getLoggedInUser().getNickname())) {
				record.setNickname(AppState.getInstance().getLoggedInUser().getNickname() + "送你");
			} else {
				record.setNickname(AppState.getInstance().getLoggedInUser().getRealName() + "送你");
			}
			AppState.getInstance().setGifAndAudioCR(record);
		}
		
		
		// Reached by both non-holiday branches, after the record is handed to AppState.
		AnimationLauncher.getInstance().startRedBagPersonal(mContext, true, "喜大普奔抢红包咯！");
	}

	@Override
	public void onClick(View v) {
		// Only a selected view triggers confirmSend; clicks on an unselected view are ignored.
		if (v.isSelected()) {
			confirmSend();
		}
	}

	/**
	 * Supplies the amount for the chat payload when the presenter has no trade.
	 */
	static interface AmountProvider {
		double getAmount();
	}
}
