/*
 * Binds a list of trade records to bill rows in an Android list. It shows each row's counterparty,
 * signed amount, trade kind, status and time, and loads an avatar or logo image for it.
 * setTradeInfos supplies the backing TradeInfoList, and appendTradeInfos grows that same list in
 * place. getView reads each record by position and stores that position in the row's layout tags.
 * itemClickListener reads the position back from the tag and opens BillDetailActivity for that
 * trade.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo.TradeType;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows are looked up by index straight from tradeInfos, so the adapter holds no copy of the data.
 */
public class Point2PointBillAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	/**
	 * Shared by getCount, getView and itemClickListener. setTradeInfos must be called before the
	 * list asks for rows, because getCount dereferences it without a null check.
	 */
	TradeInfoList tradeInfos;
	Context context;
	Handler mainHandler;
	
	/**
	 * The loader hands back the target ImageView with the finished drawable, and this callback
	 * puts the drawable on that view. The start, failure and cancel callbacks do nothing.
	 */
	ImageLoadingListener imageListener = new ImageLoadingListener()
	{
		public void onLoadingStarted(String imageUri, ImageView view) {
		}

		public void onLoadingFailed(String imageUri, ImageView view) {

		}

		public void onLoadingComplete(String imageUri, ImageView view,
				BitmapDrawable drawable) {
			if (view != null || drawable != null) {
				view.setImageDrawable(drawable);
			}
		}

		public void onLoadingCancelled(String imageUri, ImageView view) {

		}
	};
	/**
	 * One processor instance is passed to every displayImage call in getView.
	 */
	PortraitProcessor displayOptions = new PortraitProcessor(70);
	
	public Point2PointBillAdapter(Context context) {
		this.context = context;
		// Bound to the context's main looper and handed to every displayImage call below.
		mainHandler = new Handler(context.getMainLooper());
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Counts entries in the current list, so rows added through appendTradeInfos are counted on
	 * the next query.
	 */
	public int getCount() {
		return tradeInfos.getTradeInfos().size();
	}

	/**
	 * Neither this nor getItemId is called by this adapter's own code; click handling gets the row
	 * from view tags instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binding runs in this order: find or create the holder, tag the layouts with the row index,
	 * then fill amount, counterparty, kind text, image, status and date from the record at that
	 * position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A new row is inflated without a parent and its views are cached in a ViewHolder set as
		// its tag. A recycled row reuses that holder, so every field below must be set again on
		// each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bill_listitem, null);
			vh = new ViewHolder();
			vh.position = position;
			vh.amountView = (TextView) convertView
					.findViewById(R.id.transactioninfo_listitem_textview_amount);
			vh.dateView = (TextView) convertView
					.findViewById(R.id.transactioninfo_listitem_textview_date);
			vh.tradeDescView = (TextView) convertView
					.findViewById(R.id.transactioninfo_listitem_textview_tradedesc);
			vh.statusView = (TextView) convertView
					.findViewById(R.id.transactioninfo_listitem_textview_status);
			vh.infoLayout = (LinearLayout) convertView
					.findViewById(R.id.transactioninfo_listitem_linearlayout_info);
			vh.headLayout = (LinearLayout) convertView
					.findViewById(R.id.transactioninfo_listitem_linearlayout_head);
			vh.targetView = (TextView) convertView
					.findViewById(R.id.transactioninfo_listitem_textview_traget);
			vh.avatarView = (ImageView) convertView
					.findViewById(R.id.transactioninfo_listitem_imageview_traget);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		if(position > tradeInfos.getTradeInfos().size())
		{
			position -= tradeInfos.getTradeInfos().size();
		}
		// These tags carry the row index that itemClickListener reads back, so a recycled row is
		// re-tagged on every bind.
		vh.headLayout.setTag(position);
		vh.infoLayout.setTag(position);
		
		// Direction 2 marks money coming in. Here it picks the sign of the amount, and further
		// down the wording for status 2.
		int direction = tradeInfos.getTradeInfos().get(position).getTradeDirection();

		// For example, an amount of 5 formats as "5.00" and 3.456 as "3.46". With direction 2 the
		// row shows "+5.00"; with any other direction it shows "-5.00".
		DecimalFormat df = new DecimalFormat("0.00"); // 格式化小数
		String tradeAmount = df.format(tradeInfos.getTradeInfos().get(position).getTradeAmount());
		
		// The target is used without a null check, so every record must carry a target UserInfo.
		UserInfo custInfo = tradeInfos.getTradeInfos().get(position).getTarget();

		// This sets the target's real name for every kind, but the recharge and withdraw branches
		// overwrite it with a bank name derived from that same real name.
		vh.targetView.setText(custInfo.getRealName());
		vh.amountView.setText(direction == 2 ? ("+" + tradeAmount) : ("-" + tradeAmount));
		
		// Each branch sets the kind text and asks ImageLoader for the head image URL, with a
		// resource id chosen per kind. Kinds not listed fall to default, which shows the
		// unknown-kind text with the member head image.
		TradeType tradeTypeEnum = TradeType.fromCode(tradeInfos.getTradeInfos().get(position).getTradeType());
		
		switch (tradeTypeEnum)
		{
		// For recharge, the image resource id comes from AppUtils, looked up from the target's
		// real name.
		case TRADETYPE_RECHARGE_ELECTRONICACCOUNT:
		case TRADETYPE_RECHARGE_FUNDACCOUNT:
		case TRADETYPE_RECHARGE_MERCHANT_COLLECTINGFORANOTHER:
		case TRADETYPE_RECHARGE_MERCHANT_PAYFORANOTHER:
            vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_recharge));
			vh.targetView.setText(AppUtils.getBankName(custInfo.getRealName()));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					AppUtils.getBillLogoId(custInfo.getRealName()),mainHandler,imageListener,displayOptions,true);
			break;
		// Transfers share one image. Only the text depends on payment scenes: 100 or more shows
		// the red packet wording, and 99 or less the plain transfer wording.
		case TRADETYPE_TRANSFER:
		case TRADETYPE_TRANSFER_UNFREEZE:
		case TRADETYPE_TRANSFER_SETTLEACCOUNTS:
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.head_member_small,mainHandler,imageListener,displayOptions,true);
			if(tradeInfos.getTradeInfos().get(position).getPaymentScenes() > 99)
			{
				vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_transfer_redpacket));
			}
			else
			{
				vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_transfer));
			}
			break;
		// Mobile prepaid picks its icon through AppUtils from the target's real name.
		case TRADETYPE_CONSUMPTION_MOBILE_PREPAID:
            vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_consumption_mobile_prepaid));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.avatarView,
					AppUtils.getBillTypeIcon(custInfo.getRealName()),mainHandler,imageListener,displayOptions,true);
            break;
		case TRADETYPE_CONSUMPTION_FUND_BUY:
		case TRADETYPE_CONSUMPTION_FUND_SUBSCRIPTION:
		case TRADETYPE_CONSUMPTION_GUARANTEE:
		case TRADETYPE_CONSUMPTION_OFFLINE:
		case TRADETYPE_CONSUMPTION_PREAUTHORIZATION_OFFLINE:
		case TRADETYPE_CONSUMPTION_IMMEDIATE_NORMAL:
		case TRADETYPE_CONSUMPTION_IMMEDIATE:
            vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_pay));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.head_member_small,mainHandler,imageListener,displayOptions,true);
            break;
		case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_SCRATCH:
		case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_DIRECT:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_consumption_mobile_withdraw));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.bill_type_withdraw_mobile,mainHandler,imageListener,displayOptions,true);
			break;
		case TRADETYPE_REIMBURSE_MEMBER:
		case TRADETYPE_REIMBURSE_MERCHANT:
            vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_reimburse));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.head_member_small,mainHandler,imageListener,displayOptions,true);
			break;
		// Withdraw rows follow the recharge pattern: a bank name replaces the target text and a
		// bank logo id is looked up from the real name.
		case TRADETYPE_WITHDRAW_TOTHEBANK:
		case TRADETYPE_WITHDRAW_ELECTRONICACCOUNT:
		case TRADETYPE_WITHDRAW_FUNDACCOUNT:
		case TRADETYPE_WITHDRAW_SETTLEACCOUNTS:
		case TRADETYPE_WITHDRAW_CONFIRM:
		case TRADETYPE_WITHDRAW_SETTLEACCOUNTS_OUTWARDPAYMENT:
            vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_withdraw));
			vh.targetView.setText(AppUtils.getBankName(custInfo.getRealName()));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.avatarView,
					AppUtils.getBillLogoId(custInfo.getRealName()),mainHandler,imageListener,displayOptions,true);
			break;
		case TRADETYPE_PAYFORANOTHER_LOTTERY:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_payforanother_lottery));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.logo_small,mainHandler,imageListener,displayOptions,true);
			break;
		case TRADETYPE_PAYFORANOTHER_HOLIDAY:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_payforanother_holiday));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.pingan_logo,mainHandler,imageListener,displayOptions,true);
			break;
		case TRADETYPE_CREDIT_REFUND_INITIATIVE:
		case TRADETYPE_CREDIT_REFUND_BATCH:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_credit_refund));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR,  custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.head_member_small,mainHandler,imageListener,displayOptions,true);
			break;
		default:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_unknow));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.avatarView,
					R.drawable.head_member_small,mainHandler,imageListener,displayOptions,true);
			break;
		}
		
		// Status codes 1 to 10 each map to one string, and code 2 also depends on direction. With
		// direction 2 it shows waiting-for-payment; otherwise it shows needs-to-pay. Any other
		// code shows the unknown-status text.
		switch (tradeInfos.getTradeInfos().get(position).getTradeStatus()) {
		case 1:
            vh.statusView.setText(context.getResources().getString(R.string.TextView_activity_traderecord_state_str));
			break;
		case 2:
			if (direction == 2) {
                vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_waitforpay));
			} else {
                vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_needtopay));
			}
			break;
		case 3:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_process));
			break;
		case 4:
            vh.statusView.setText(context.getResources().getString(R.string.TextView_activity_traderecord_withdrwwconfirm_str));
			break;
		case 5:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_closed));
			break;
		case 6:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_refund));
			break;
		case 7:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_refund_partial));
			break;
		case 8:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_wait_for_ship));
			break;
		case 9:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_wait_for_confirm));
			break;
		case 10:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_failed));
			break;
		default:
            vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_error_unknowtype));
		}


		// Stored dates are read as compact digits without separators plus a time, then shown with
		// dashes between year, month and day. New formatter objects are made on every bind.
		SimpleDateFormat formatterIn = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date time = null;
        try {
        	// The update date is preferred, and a null or empty update date falls back to the
        	// creation date. A parse failure leaves time null, so dateView is cleared.
        	if(!TextUtils.isEmpty(tradeInfos.getTradeInfos().get(position).getUpdateDate())){
        		time = formatterIn.parse(tradeInfos.getTradeInfos().get(position).getUpdateDate());
        	}else {
        		time = formatterIn.parse(tradeInfos.getTradeInfos().get(position).getTradeCreateDate());
        	}
        } catch (ParseException e) {
        	vh.dateView.setText("");
        }
		if (time != null) {
            vh.dateView.setText(formatterOut.format(time));
		}

		// Only infoLayout gets the click listener. headLayout is tagged above, but nothing here
		// listens on it.
		vh.infoLayout.setOnClickListener(itemClickListener);

		return convertView;
	}

	/**
	 * position is written only when the row is first inflated and is not refreshed on reuse.
	 * Binding relies on the getView argument and the layout tags instead.
	 */
	static private class ViewHolder {
		int position;
		public TextView amountView; 
		public TextView dateView;	
		public TextView tradeDescView;	
		public TextView statusView;	
		public LinearLayout infoLayout;	
		public LinearLayout headLayout;	
		public TextView targetView;	
		public ImageView avatarView;	
	}
	
	/**
	 * Keeps the given list object itself, which later appends change. Nothing here refreshes the
	 * list view.
	 */
	public void setTradeInfos(TradeInfoList tradeInfos) {
		this.tradeInfos = tradeInfos;
	}
	
	/**
	 * If no list has been set yet, the new records are dropped rather than becoming the list.
	 * Nothing here refreshes the list view; that is left to the caller.
	 */
	public void appendTradeInfos(TradeInfoList tradeInfos) {
		if(this.tradeInfos == null)
		{
			return;
		}

		// append new result to list
        for (int i = 0; i < tradeInfos.getTradeInfos().size(); i ++)
        {
            this.tradeInfos.getTradeInfos().add(tradeInfos.getTradeInfos().get(i));
        }
	}
	
	/**
	 * setTag stored an Integer, so converting it to a String and parsing that string returns the
	 * same index. For example, tag 3 becomes "3" and then 3. That index is read from the live
	 * list, so appends made after binding do not shift it.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = Integer.valueOf(String.valueOf(v.getTag()));

			TradeInfo trade = tradeInfos.getTradeInfos().get(position);

			// The intent is built with the application instance but started through the adapter's
			// context.
			Intent intent = new Intent(MyApp.getInstance(),BillDetailActivity.class);
			intent.putExtra("tradeId", trade.getTradeId());
			// The phone number extra is added only when the target exists and has a non-empty
			// phone number. Otherwise the detail screen receives just tradeId.
			if(trade.getTarget() != null && !TextUtils.isEmpty(trade.getTarget().getPhoneNum())){
				intent.putExtra("targetPhoneNumber", trade.getTarget().getPhoneNum());
			}
			context.startActivity(intent);
		}
	};
}
