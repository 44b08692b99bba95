/*
 * Turns a list of trade records into list rows drawn as chat bubbles: incoming trades (direction
 * 2) show the other user's avatar, a plus sign and a green amount, while all others show an arrow
 * and a minus sign. The activity hands in the first page with setTradeInfos and later pages with
 * appendTradeInfos. getCount and getView both read that same list, so data must be set before the
 * list asks for rows. Each row also maps the numeric trade status to a text resource and reformats
 * the stored timestamp. Row views are reused through a ViewHolder kept in the view's tag.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalBillAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	Handler handler;
	TradeInfoList tradeInfos;

	public PersonalBillAdapter(Context context) {
		this.context = context;
		// The handler is bound to the main looper of the given context and passed to every avatar
		// load.
		this.handler = new Handler(context.getMainLooper());
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Throws if no list was set yet; the activities call setTradeInfos before attaching the
		// adapter.
		return tradeInfos.getTradeInfos().size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed; rows are read straight from tradeInfos by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	ImageLoadingListener loadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String path, ImageView imageView) {

		}

		@Override
		public void onLoadingFailed(String path, ImageView imageView) {

		}

		@Override
		public void onLoadingComplete(String path, ImageView imageView, BitmapDrawable bitmapDrawable) {
			// Only a finished load with both a view and a drawable changes the image; start,
			// failure and cancel leave the view as it is.
			if (imageView != null && bitmapDrawable != null)
				imageView.setImageDrawable(bitmapDrawable);
		}

		@Override
		public void onLoadingCancelled(String path, ImageView imageView) {

		}
	};

	/**
	 * One processor instance is shared by all avatar loads of this adapter.
	 */
	PortraitProcessor displayOptions = new PortraitProcessor(70);

	private static class ViewHolder {
		/**
		 * Set only when the holder is created, so after reuse it holds the position the view was
		 * first built for, not the current one.
		 */
		int position;
		public RelativeLayout billView;

		public TextView amountView;

		public TextView timeView;
		public TextView titleView;
		public TextView statusView;

		public ImageView avatarView;
		public ImageView arrowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given; otherwise the holder from its
		// tag skips the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bill_listitem_personal, null);
			holder = new ViewHolder();
			holder.position = position;

			holder.billView = (RelativeLayout) convertView.findViewById(R.id.bill_view);
			holder.amountView = (TextView) convertView.findViewById(R.id.bill_amount);
			holder.timeView = (TextView) convertView.findViewById(R.id.bill_time);
			holder.titleView = (TextView) convertView.findViewById(R.id.bill_title);
			holder.statusView = (TextView) convertView.findViewById(R.id.bill_status);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.transactioninfo_listitem_imageview_traget);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.bill_arrow);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the list size is moved back by one list length before any row is read.
		if (position > tradeInfos.getTradeInfos().size())
			position -= tradeInfos.getTradeInfos().size();
		int direction = tradeInfos.getTradeInfos().get(position).getTradeDirection();
		// The "0.00" pattern always gives two decimals, e.g. 12.5 becomes "12.50", shown as
		// "+12.50" for incoming rows and "-12.50" otherwise.
		DecimalFormat df = new DecimalFormat("0.00");
		String amount = df.format(tradeInfos.getTradeInfos().get(position).getTradeAmount());
		UserInfo target = tradeInfos.getTradeInfos().get(position).getTarget();
		// Recycled views keep their last state, so both branches set the background and both icon
		// visibilities explicitly.
		if (direction == 2) {
			holder.billView.setBackgroundResource(R.drawable.p2p_chat_in);
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.arrowView.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, target.getHeadImageUrl(), holder.avatarView, R.drawable.head_member_small, handler,
					loadingListener, displayOptions, true);
		} else {
			holder.billView.setBackgroundResource(R.drawable.p2p_chat_out);
			holder.avatarView.setVisibility(View.INVISIBLE);
			holder.arrowView.setVisibility(View.VISIBLE);
		}

		holder.amountView.setText(direction == 2 ? "+" + amount : "-" + amount);
		holder.amountView.setTextColor(direction == 2 ? context.getResources().getColor(R.color.moneygreen) : context.getResources().getColor(
				R.color.navmoneyouttext));

		holder.titleView.setText(tradeInfos.getTradeInfos().get(position).getTransactionDescription());
		// Any status code other than 1 to 4 falls to the unknown-type text.
		switch (tradeInfos.getTradeInfos().get(position).getTradeStatus()) {
		case 1:
			holder.statusView.setText(context.getResources().getString(R.string.TextView_activity_traderecord_state_str));
			break;

		case 2:
			// Status 2 depends on direction: incoming rows get the wait-for-pay text, others the
			// need-to-pay text.
			if (direction == 2) {//收款
				holder.statusView.setText(context.getResources().getString(R.string.str_traderecord_waitforpay));
			} else {//转账
				holder.statusView.setText(context.getResources().getString(R.string.str_traderecord_needtopay));
			}
			break;
		case 3:
			holder.statusView.setText(context.getResources().getString(R.string.str_traderecord_process));
			break;
		case 4:
			holder.statusView.setText(context.getResources().getString(R.string.TextView_activity_traderecord_withdrwwconfirm_str));
			break;
		default:
			holder.statusView.setText(context.getResources().getString(R.string.str_traderecord_error_unknowtype));
		}

		Date time = null;
		// Stored stamps are parsed as yyyyMMdd HH:mm:ss and shown with dashes between date parts;
		// a non-empty update date wins over the creation date.
		SimpleDateFormat formatterIn = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			if (!TextUtils.isEmpty(tradeInfos.getTradeInfos().get(position).getUpdateDate())) {
				time = formatterIn.parse(tradeInfos.getTradeInfos().get(position).getUpdateDate());
			} else {
				time = formatterIn.parse(tradeInfos.getTradeInfos().get(position).getTradeCreateDate());
			}
		} catch (ParseException e) {
		}
		// If parsing fails, the time text is cleared for this row.
		if (time != null) {
			holder.timeView.setText(formatterOut.format(time));
		} else {
			holder.timeView.setText("");
		}

		return convertView;
	}

	/**
	 * 加载第一页时填充
	 * 
	 * @param tradeInfos
	 */
	public void setTradeInfos(TradeInfoList tradeInfos) {
		// Stores the given list as is; every row is read from it directly.
		this.tradeInfos = tradeInfos;
	}

	/**
	 * 分页时追加
	 * 
	 * @param nextPageList
	 */
	public void appendTradeInfos(TradeInfoList nextPageList) {
		// Appends in place to the first page's list; with no first page set, the new page is
		// dropped.
		if (this.tradeInfos != null) {
			for (int i = 0; i < nextPageList.getTradeInfos().size(); i++) {
				this.tradeInfos.getTradeInfos().add(nextPageList.getTradeInfos().get(i));
			}
		}
	}

}
