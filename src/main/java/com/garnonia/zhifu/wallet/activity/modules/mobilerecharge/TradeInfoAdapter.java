/*
 * Fills list rows with the target person of each TradeInfo: real name, phone number and avatar.
 * getView inflates a row and caches its views in a ViewHolder on the row's tag, then asks the
 * shared ImageLoader to fetch the avatar URL. The adapter is also the loader's listener. A
 * successful load puts the drawable into the image view; the other callbacks do nothing. The
 * Handler and PortraitProcessor are built once and reused for every row.
 */
package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.List;

public class TradeInfoAdapter extends BaseAdapter implements ImageLoadingListener {

	private Context context;
	/**
	 * May be null; getCount then reports zero rows and getItem returns null.
	 */
	private List<TradeInfo> tradeInfos;

	/**
	 * Bound to the context's main looper and handed to every displayImage call.
	 */
	private Handler handler;

	/**
	 * Built with the avatar dimension in pixels; the float is cut to int, so 48.7 becomes 48.
	 */
	private PortraitProcessor avatarProcessor;

	private LayoutInflater inflater;

	public TradeInfoAdapter(Context context, List<TradeInfo> tradeInfos) {
		this.context = context;
		this.tradeInfos = tradeInfos;
		this.handler = new Handler(context.getMainLooper());
		this.inflater = LayoutInflater.from(context);
		this.avatarProcessor = new PortraitProcessor((int) MyApp.getInstance()
				.getResources().getDimension(R.dimen.list_avatar_width_height));
	}

	@Override
	public int getCount() {
		return tradeInfos == null ? 0 : tradeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return tradeInfos == null ? null : tradeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// Only a freshly inflated row builds its holder; a recycled row reads the one stored in
		// its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_item, null);
			holder.avatarView = (RecyclingImageView) convertView
					.findViewById(R.id.imageview_contacts_contact_list_avatar);
			holder.realNameView = (TextView) convertView
					.findViewById(R.id.textview_contacts_contact_list_realname);
			holder.phoneNumView = (TextView) convertView
					.findViewById(R.id.textview_contacts_contact_list_phonenum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads the list directly, so this needs a non-null list and a non-null target.
		TradeInfo tradeInfo = tradeInfos.get(postion);
		WalletLogger.logDebug(""+tradeInfo.getTarget().getRealName());
		WalletLogger.logDebug(""+tradeInfo.getTarget().getPhoneNum());
		holder.realNameView.setText(tradeInfo.getTarget().getRealName());
		holder.phoneNumView.setText(tradeInfo.getTarget().getPhoneNum());
		String avatarUrl = tradeInfo.getTarget().getHeadImageUrl();
		// The head_member_small drawable is the placeholder, and this adapter is the listener for
		// the result.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl,
				holder.avatarView, R.drawable.head_member_small, handler, this,
				avatarProcessor, true);
		return convertView;
	}

	private class ViewHolder {
		private RecyclingImageView avatarView;
		private TextView realNameView;
		private TextView phoneNumView;
	}

	/**
	 * Start, failure and cancel are ignored, so a failed load leaves whatever image the view
	 * already shows.
	 */
	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view,
			BitmapDrawable drawable) {
		// A null drawable also leaves the view unchanged.
		if (view == null) {
			return;
		}
		if (drawable != null) {
			view.setImageDrawable(drawable);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {

	}

}
