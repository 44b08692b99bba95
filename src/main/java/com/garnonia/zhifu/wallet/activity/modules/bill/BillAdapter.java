/*
 * Adapts a TradeInfoList into bill rows for an Android list: each row shows a signed amount, a
 * date, and a description, icon and target chosen by trade type, plus status text chosen by status
 * code. getView binds each row through a recycled ViewHolder and stores the row index as a tag on
 * the clickable views. Three click listeners read that tag back to find the trade in the same
 * shared list and then open a detail screen, a point-to-point history screen or a red bag
 * animation. setTradeInfos must be called before the list first asks for its count, and
 * appendTradeInfos grows that same list in place.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo.TradeType;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.RedPacketsActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BillAdapter extends BaseAdapter {

	Context context;
	TradeInfoList tradeInfos;
	Handler mainHandler;
	LayoutInflater inflater;
	/**
	 * Uptime in milliseconds of the last accepted red bag click; one value shared by all rows, so
	 * an accepted click on any row blocks clicks on every row for the throttle window.
	 */
	private long lastRedBagClickTime = 0;

	/**
	 * Only a completed load with both a target view and a bitmap changes the row; start, failure
	 * and cancel do nothing, so the image passed as the default stays in place.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, ImageView image) {
		}

		@Override
		public void onLoadingFailed(String imageUri, ImageView image) {

		}

		@Override
		public void onLoadingComplete(String imageUri, ImageView image, BitmapDrawable bitmap) {
			if (image != null) {
				if (bitmap != null) {
					image.setImageDrawable(bitmap);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView image) {

		}

	};
	/**
	 * One processor instance, shared by every displayImage call in getView.
	 */
	PortraitProcessor avatarDisplayOptions = new PortraitProcessor(70);

	/**
	 * The context is used to start activities and is cast to Activity for red bag animations, so
	 * holiday rows need an Activity here. The main-looper handler is passed to every image load.
	 */
	public BillAdapter(Context context) {
		this.context = context;
		mainHandler = new Handler(context.getMainLooper());
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Reads the list directly, so setTradeInfos must have supplied a list before the list view
	 * asks for the count.
	 */
	public int getCount() {
		return tradeInfos.getTradeInfos().size();
	}

	/**
	 * Rows are identified by the index tags set in getView, not by this method, which returns null
	 * for every position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		int pos = 0;
		// Positions past the list size are shifted back by the size: with 10 trades, position 12
		// maps to index 2. A position equal to the size is not shifted.
		if (tradeInfos != null && position > tradeInfos.getTradeInfos().size()) {
			pos = position - tradeInfos.getTradeInfos().size();
		} else {
			pos = position;
		}
		ViewHolder vh;
		if (convertView == null) {
			// A fresh row is inflated without a parent, and its child views are looked up once and
			// kept in the holder that is stored as the row's tag.
			convertView = this.inflater.inflate(R.layout.bill_listitem, null);
			vh = new ViewHolder();
			vh.position = pos;
			vh.amountView = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_amount);
			vh.dateView = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_date);
			vh.tradeDescView = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_tradedesc);
			vh.statusView = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_status);
			vh.infoLayout = (LinearLayout) convertView.findViewById(R.id.transactioninfo_listitem_linearlayout_info);
			vh.headLayout = (LinearLayout) convertView.findViewById(R.id.transactioninfo_listitem_linearlayout_head);
			vh.rightLayout = (LinearLayout) convertView.findViewById(R.id.transactioninfo_listitem_linearlayout_right);
			vh.targetView = (TextView) convertView.findViewById(R.id.transactioninfo_listitem_textview_traget);
			vh.targetImage = (ImageView) convertView.findViewById(R.id.transactioninfo_listitem_imageview_traget);
			vh.redBagButton = (Button) convertView.findViewById(R.id.bill_button_redbag);
			// These tags hold the row index that detailClickListener and point2PointClickListener
			// parse back with Integer.valueOf.
			vh.headLayout.setTag(pos);
			vh.infoLayout.setTag(pos);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
			vh.position = pos;
			vh.headLayout.setTag(pos);
			vh.infoLayout.setTag(pos);
			// A recycled row may come from a holiday row, which hides the status, or from a red
			// packet row, which shows the button, so visibility is reset before rebinding.
			vh.rightLayout.setVisibility(View.VISIBLE);
			vh.redBagButton.setVisibility(View.GONE);
			vh.targetView.setVisibility(View.VISIBLE);
			vh.statusView.setVisibility(View.VISIBLE);
		}
		// A direction of 2 shows the amount with a plus sign; every other value shows a minus
		// sign.
		int direction = tradeInfos.getTradeInfos().get(pos).getTradeDirection();
		// The "0.00" pattern has no grouping: 1234.5 gives "1234.50" (7 characters, size 19), and
		// 12345.5 gives "12345.50" (8 characters, size 16).
		DecimalFormat df = new DecimalFormat("0.00");
		String tradeAmount = df.format(tradeInfos.getTradeInfos().get(pos).getTradeAmount());
		UserInfo custInfo = tradeInfos.getTradeInfos().get(pos).getTarget();
		// The target's real name is the default label. Recharge and withdraw rows overwrite it
		// with a bank name, and holiday rows overwrite it with a fixed string.
		vh.targetView.setText(custInfo.getRealName());
		vh.amountView.setText(direction == 2 ? "+" + tradeAmount : "-" + tradeAmount);
		if (tradeAmount.length() > 7) {
			vh.amountView.setTextSize(16);
		} else {
			vh.amountView.setTextSize(19);
		}
		// The colour is reset on every bind because holiday rows set a different colour on this
		// view.
		vh.tradeDescView.setTextColor(this.context.getResources().getColor(R.color.color_898989));
		// Each case below sets the description and starts an avatar load from the target's head
		// image URL. Only the drawable id passed with the URL changes between cases.
		TradeType tradeTypeEnum = TradeType.fromCode(tradeInfos.getTradeInfos().get(pos).getTradeType());
		switch (tradeTypeEnum) {
		case TRADETYPE_RECHARGE_FUNDACCOUNT:
		case TRADETYPE_RECHARGE_MERCHANT_PAYFORANOTHER:
		case TRADETYPE_RECHARGE_MERCHANT_COLLECTINGFORANOTHER:
		case TRADETYPE_RECHARGE_ELECTRONICACCOUNT:
			vh.tradeDescView.setText(this.context.getResources().getString(R.string.str_trade_recharge));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					AppUtils.getBillLogoId(custInfo.getRealName()), mainHandler, imageLoadListener,
					avatarDisplayOptions, true);
			// This name is looked up from the real name already shown, so it replaces it.
			vh.targetView.setText(AppUtils.getBankName(custInfo.getRealName()));
			break;
		case TRADETYPE_TRANSFER:
		case TRADETYPE_TRANSFER_SETTLEACCOUNTS:
		case TRADETYPE_TRANSFER_UNFREEZE:
			// A payment scene above 99 marks a red packet transfer: 100 gets the red packet text
			// and button, and 99 gets plain transfer text.
			if (tradeInfos.getTradeInfos().get(pos).getPaymentScenes() > 99) {
				vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_transfer_redpacket));
				vh.redBagButton.setVisibility(View.VISIBLE);
				// The button opens the received red packets (in place of any redBagClickListener
				// left on a recycled button by a holiday row).
				vh.redBagButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context, RedPacketsActivity.class));
					}
				});
			} else {
				// On a recycled row the button stays hidden from the reset above.
				vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_transfer));
			}
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.head_member_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		case TRADETYPE_WITHDRAW_TOTHEBANK:
		case TRADETYPE_WITHDRAW_FUNDACCOUNT:
		case TRADETYPE_WITHDRAW_SETTLEACCOUNTS:
		case TRADETYPE_WITHDRAW_SETTLEACCOUNTS_OUTWARDPAYMENT:
		case TRADETYPE_WITHDRAW_ELECTRONICACCOUNT:
		case TRADETYPE_WITHDRAW_CONFIRM:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_withdraw));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					AppUtils.getBillLogoId(custInfo.getRealName()), mainHandler, imageLoadListener,
					avatarDisplayOptions, true);
			vh.targetView.setText(AppUtils.getBankName(custInfo.getRealName()));
			break;
		case TRADETYPE_CONSUMPTION_MOBILE_PREPAID:
			vh.tradeDescView.setText(context.getResources()
					.getString(R.string.str_trade_consumption_mobile_prepaid));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					AppUtils.getBillTypeIcon(custInfo.getRealName()), mainHandler, imageLoadListener,
					avatarDisplayOptions, true);
			break;
		case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_SCRATCH:
		case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_DIRECT:
			vh.tradeDescView.setText(context.getResources().getString(
					R.string.str_trade_consumption_mobile_withdraw));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.bill_type_withdraw_mobile, mainHandler, imageLoadListener, avatarDisplayOptions,
					true);
			break;
		case TRADETYPE_REIMBURSE_MERCHANT:
		case TRADETYPE_REIMBURSE_MEMBER:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_reimburse));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.head_member_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		case TRADETYPE_CONSUMPTION_GUARANTEE:
		case TRADETYPE_CONSUMPTION_IMMEDIATE_NORMAL:
		case TRADETYPE_CONSUMPTION_FUND_SUBSCRIPTION:
		case TRADETYPE_CONSUMPTION_IMMEDIATE:
		case TRADETYPE_CONSUMPTION_FUND_BUY:
		case TRADETYPE_CONSUMPTION_OFFLINE:
		case TRADETYPE_CONSUMPTION_PREAUTHORIZATION_OFFLINE:
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_pay));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.head_member_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		case TRADETYPE_PAYFORANOTHER_LOTTERY:
			if (!TextUtils.isEmpty(tradeInfos.getTradeInfos().get(pos).getExtraMsg())) {
				vh.tradeDescView.setText(tradeInfos.getTradeInfos().get(pos).getExtraMsg());
			} else {
				vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_payforanother_lottery));
			}
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.logo_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		case TRADETYPE_CREDIT_REFUND_BATCH:
		case TRADETYPE_CREDIT_REFUND_INITIATIVE:
			vh.tradeDescView.setText(this.context.getResources().getString(R.string.str_trade_credit_refund));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.head_member_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		// INVISIBLE keeps the status slot's space while the red bag button is shown in its place.
		case TRADETYPE_PAYFORANOTHER_HOLIDAY:
			vh.statusView.setVisibility(View.INVISIBLE);
			vh.redBagButton.setVisibility(View.VISIBLE);
			vh.redBagButton.setOnClickListener(redBagClickListener);
			// redBagClickListener reads this tag to find the trade whose amount it shows.
			vh.redBagButton.setTag(pos);
			vh.tradeDescView.setText(context.getResources().getString(R.string.str_trade_payforanother_holiday));
			vh.tradeDescView.setTextColor(context.getResources().getColor(R.color.color_ff7588));
			vh.targetView.setText(context.getResources().getString(R.string.txt_pingan));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.pingan_logo, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			// The flag is written before the animation starts, so only the first holiday row ever
			// bound, across runs, plays it automatically. The amount is cast to int, so 88.9 shows
			// as 88.
			if (!PreferenceUtils.getBoolean("isRedBagAnimationPlayed", false)) {
				PreferenceUtils.putBoolean("isRedBagAnimationPlayed", true);
				AnimationLauncher.getInstance().startRedBagMa((Activity) this.context, true,MessageFormat.format(context.getResources().getString(R.string.str_bill_redbag),(int) tradeInfos.getTradeInfos().get(pos).getTradeAmount()));
			}
			break;
		default:
			vh.tradeDescView.setText(this.context.getResources().getString(R.string.str_trade_unknow));
			ImageLoader.getInstance().displayImage(ImageKind.AVATAR, custInfo.getHeadImageUrl(), vh.targetImage,
					R.drawable.head_member_small, mainHandler, imageLoadListener, avatarDisplayOptions, true);
			break;
		}
		// The status text comes from a numeric status code. Only code 2 also depends on direction,
		// showing "wait for pay" for incoming trades and "need to pay" otherwise. Codes not listed
		// get the unknown-type text.
		switch (tradeInfos.getTradeInfos().get(pos).getTradeStatus()) {
		case 2:
			if (direction == 2) {
				vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_waitforpay));
			} else {
				vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_needtopay));
			}
			break;
		case 4:
			vh.statusView.setText(context.getResources().getString(
					R.string.TextView_activity_traderecord_withdrwwconfirm_str));
			break;
		case 1:
			vh.statusView
					.setText(context.getResources().getString(R.string.TextView_activity_traderecord_state_str));
			break;
		case 10:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_failed));
			break;
		case 3:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_process));
			break;
		case 8:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_wait_for_ship));
			break;
		case 9:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_wait_for_confirm));
			break;
		case 6:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_refund));
			break;
		case 7:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_refund_partial));
			break;
		case 5:
			vh.statusView.setText(context.getResources().getString(R.string.str_traderecord_closed));
			break;
		default:
			vh.statusView.setText(context.getResources()
					.getString(R.string.str_traderecord_error_unknowtype));
			break;
		}
		Date date = null;
		// Dates arrive as a compact day string, a space and a time, and are shown with dashes
		// between year, month and day. New formatters are made per bind.
		SimpleDateFormat formatterIn = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// The update date is preferred, and the creation date is used only when the update
			// date is null or empty.
			if (!TextUtils.isEmpty(tradeInfos.getTradeInfos().get(pos).getUpdateDate())) {
				date = formatterIn.parse(tradeInfos.getTradeInfos().get(pos).getUpdateDate());
			} else {
				date = formatterIn.parse(tradeInfos.getTradeInfos().get(pos).getTradeCreateDate());
			}

		} catch (ParseException e1) {
		}

		// On a parse failure the date is null and dateView is cleared.
		if (date != null) {
			vh.dateView.setText(formatterOut.format(date));
		} else {
			vh.dateView.setText("");
		}
		// Listeners are reassigned on every bind so a recycled row never keeps a previous row's
		// handler. Holiday rows send both areas to the red bag animation.
		if(tradeTypeEnum!=TradeType.TRADETYPE_PAYFORANOTHER_HOLIDAY){
			vh.headLayout.setOnClickListener(point2PointClickListener);
			vh.infoLayout.setOnClickListener(detailClickListener);
		}else{
			vh.headLayout.setOnClickListener(redBagClickListener);
			vh.infoLayout.setOnClickListener(redBagClickListener);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView amountView;
		public TextView dateView;
		public TextView tradeDescView;
		public TextView statusView;
		public LinearLayout infoLayout;
		public LinearLayout headLayout;
		public LinearLayout rightLayout;
		public TextView targetView;
		public ImageView targetImage;
		public Button redBagButton;
		int position;
	}

	/**
	 * Opens the bill detail screen for the tagged row's trade id. A target phone number is added
	 * only when the target exists and its phone is non-empty.
	 */
	private View.OnClickListener detailClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int position = Integer.valueOf(String.valueOf(v.getTag()));
			TradeInfo tradeDetail = tradeInfos.getTradeInfos().get(position);
			Intent intent = new Intent(MyApp.getInstance(), BillDetailActivity.class);
			intent.putExtra("tradeId", tradeDetail.getTradeId());
			if (tradeDetail.getTarget() != null && !TextUtils.isEmpty(tradeDetail.getTarget().getPhoneNum())) {
				intent.putExtra("targetPhoneNumber", tradeDetail.getTarget().getPhoneNum());
			}
			context.startActivity(intent);
		}
	};
	/**
	 * Opens the point-to-point bill screen with the target and the creation date. It does nothing
	 * when the target has an empty user id, or when the account type is 1 with account status 5.
	 */
	private View.OnClickListener point2PointClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int position = Integer.valueOf(String.valueOf(v.getTag()));
			TradeInfo tradeDetail = tradeInfos.getTradeInfos().get(position);
			UserInfo target = tradeDetail.getTarget();
			if (!TextUtils.isEmpty(target.getUserId())){
				if(target.getAccountType()==1&&target.getAccountStatus()==5){
					return;
				}
				Intent intent = new Intent(MyApp.getInstance(), Point2PointBillActivity.class);
				intent.putExtra("target", tradeDetail.getTarget());
				intent.putExtra("date", tradeDetail.getTradeCreateDate());
				context.startActivity(intent);
			}
		}
	};
	/**
	 * Throttles with a 3000 ms window: clicks at 10000, 12000 and 13000 ms of uptime are accepted,
	 * ignored (2000 ms gap) and accepted. Because the field starts at 0, the first click passes
	 * once uptime reaches 3000 ms.
	 */
	private View.OnClickListener redBagClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// 防止3秒内重复点击
			long clickTime = SystemClock.uptimeMillis();
			if (clickTime - lastRedBagClickTime >= 3000) {
				lastRedBagClickTime = clickTime;
				// Holiday rows tag the button, head and info views with the row index, so any of
				// them can be clicked.
				int tag = Integer.valueOf(String.valueOf(v.getTag()));
				TradeInfo tradeInfo = tradeInfos.getTradeInfos().get(tag);
				AnimationLauncher.getInstance().startRedBagMa((Activity) context, true,
						MessageFormat.format(context.getResources().getString(R.string.str_bill_redbag),
								(int) tradeInfo.getTradeAmount()));
			}
		}
	};

	/**
	 * Stores the given list reference and does not refresh the list view itself.
	 */
	public void setTradeInfos(TradeInfoList tradeInfos) {
		this.tradeInfos = tradeInfos;
	}

	/**
	 * Appends each incoming trade in order to the list already held, which is the caller's list
	 * from setTradeInfos. If no list has been set yet, the incoming trades are dropped.
	 */
	public void appendTradeInfos(TradeInfoList tradeInfos) {
		if (this.tradeInfos != null) {
			for (int i = 0; i < tradeInfos.getTradeInfos().size(); i++) {
				this.tradeInfos.getTradeInfos().add(tradeInfos.getTradeInfos().get(i));
			}
		}
	}

}
