/*
 * Binds a list of TradeSummary entries to rows that show an avatar, a name and a paid mark. The
 * list is held by reference, so the caller's changes to it appear after notifyDataSetChanged. The
 * adapter is its own image-loading listener and sets each avatar when its bitmap arrives.
 */
package com.garnonia.zhifu.wallet.activity.modules.joinactivity;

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
import com.garnonia.zhifu.wallet.activity.bean.TradeSummary;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;

import java.util.ArrayList;
import java.util.HashMap;

public class JoinerListAdapter extends BaseAdapter implements
		ImageLoadingListener {
	private Context context;
	private ArrayList<TradeSummary> joiners;
	private int actType;
	/**
	 * This field and the three view fields below are overwritten by every getView call and
	 * describe only the last row built.
	 */
	private TradeSummary currentJoiner;

	private RecyclingImageView avatarView;
	private TextView nicknameView;
	private ImageView payStatusView;
	/**
	 * Keyed by phone number, but the constructor leaves it null, so names come from getRealName.
	 */
	private HashMap<String, String> nickNameMap;
	/**
	 * Created on the thread that builds the adapter and handed to the image loader with each
	 * request.
	 */
	private Handler handler = new Handler();

	private PortraitProcessor imageOptions;
	private int avatarSize;

	JoinerListAdapter(Context context, ArrayList<TradeSummary> members, int actType) {
		this.context = context;
		this.joiners = members;
		this.actType = actType;

		// With the map null, names come from getRealName.
		nickNameMap = null;

		// Reads the avatar dimension in pixels, truncated to int, to size the portrait processor.
		avatarSize = (int) context.getResources().getDimension(
				R.dimen.list_avatar_width_height);
		imageOptions = new PortraitProcessor(avatarSize);
	}

	@Override
	public int getCount() {
		return (joiners != null) ? joiners.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (joiners != null) ? joiners.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_joinactivity, null);

		avatarView = (RecyclingImageView) view
				.findViewById(R.id.img_joinactivity);
		nicknameView = (TextView) view.findViewById(R.id.txt_joinactivity);
		payStatusView = (ImageView) view.findViewById(R.id.img_payok);

		currentJoiner = joiners.get(position);
		// The paid icon is made visible only for status 1, and other rows keep the layout's own
		// visibility.
		if (currentJoiner.getTradeStatus() == 1) {
			payStatusView.setVisibility(View.VISIBLE);
		}

		String avatarUrl = currentJoiner.getUserInfo().getHeadImageUrl();
		// The head_member_small drawable is passed as the placeholder, and this adapter receives
		// the loading callbacks.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl,
				avatarView, R.drawable.head_member_small, handler, this,
				imageOptions, true);

		String nickName = "";
		if (nickNameMap != null) {
			nickName = nickNameMap.get(currentJoiner.getUserInfo().getPhoneNum());
		}
		// A missing or empty mapped name falls back to the real name.
		if (nickName == null || nickName.equals("")) {
			nickName = currentJoiner.getUserInfo().getRealName();
		}
		nicknameView.setText(nickName);
		return view;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view,
			BitmapDrawable drawable) {
		// Sets the loaded drawable on the view that the loader passes back, which is not the
		// avatarView field.
		view.setImageDrawable(drawable);
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}

}
