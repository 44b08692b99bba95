/*
 * Each time the fragment resumes, it asks AppConfig for connection 136 with Devicetype 1. The
 * callback parses the reply's "ads" array, keeps the ads whose time window holds the current
 * moment, sorts them and hands them to showBanners. showBanners rebuilds the ad rows from scratch,
 * so each response replaces the previous list. Icons load through ImageLoader with this fragment
 * as the listener. The four fixed entries share one onClick that switches on the view id.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BannerInfo;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.modules.mobilerecharge.MobileRechargeActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferWalletActivity;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.otherapps.OtherAppsActivity;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The home tab: the ads of wallet/ads/android_home.json (request 136) that are running now, in
 * index order, each opening AdsActivity with its link; below them the ways to the friends and
 * chat screens (YouQianActivity), to the app centre, to the transfer to a phone number and to the
 * mobile top-up.
 */
public class BubblePage extends Fragment implements View.OnClickListener, ImageLoadingListener {
	private LinearLayout adsLayout;
	/**
	 * Passed to ImageLoader with every icon request, alongside this fragment as the loading
	 * listener.
	 */
	private Handler handler = new Handler();

	private ResultCallback adsCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			// Replies for other connections are dropped. So are replies that arrive before
			// onCreateView has set adsLayout, or while the fragment has no activity, because
			// showBanners needs both.
			if (connId != 136 || result == null || adsLayout == null || getActivity() == null) {
				return;
			}
			ArrayList<BannerInfo> banners = new ArrayList<BannerInfo>();
			// Read once, so every ad in one reply is tested against the same instant.
			long now = System.currentTimeMillis();
			try {
				JSONArray ads = new JSONObject(result.toString()).optJSONArray("ads");
				for (int i = 0; ads != null && i < ads.length(); i++) {
					BannerInfo banner = new BannerInfo(ads.getJSONObject(i));
					// Both ends are inclusive. For an ad with start 1000 and end 2000, a now of
					// 2000 keeps it and a now of 2001 drops it.
					if (banner.getStartTime() <= now && now <= banner.getEndTime()) {
						banners.add(banner);
					}
				}
			} catch (Exception e) {
				// A malformed entry ends the loop. The ads accepted before it are still sorted and
				// shown.
				e.printStackTrace();
			}
			// The order comes from BannerInfo's own natural ordering.
			Collections.sort(banners);
			// Called even with an empty list, which clears rows left from an earlier reply.
			showBanners(banners);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_bubblepage, container, false);
		adsLayout = (LinearLayout) view.findViewById(R.id.bubble_ads_layout);
		view.findViewById(R.id.bubble_youqian).setOnClickListener(this);
		view.findViewById(R.id.bubble_otherapps).setOnClickListener(this);
		view.findViewById(R.id.bubble_transfer_wallet).setOnClickListener(this);
		view.findViewById(R.id.bubble_mobile_recharge).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		HashMap<String, Integer> params = new HashMap<String, Integer>();
		params.put("Devicetype", 1);
		// Sent on every resume, so the ad list is fetched again whenever the tab returns.
		AppConfig.getInstance().sendRequest(getActivity(), adsCallback, 136, params);
	}

	private void showBanners(ArrayList<BannerInfo> banners) {
		// Without this, each reply would append a second copy of the rows.
		adsLayout.removeAllViews();
		for (final BannerInfo banner : banners) {
			// The row is not attached here; it takes adsLayout's layout params and is added
			// explicitly once fully set up.
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.home_bubble_ad_item, adsLayout, false);
			((TextView) row.findViewById(R.id.bubble_ad_text)).setText(banner.getText());
			// The default icon shows until the download finishes; onLoadingComplete then sets the
			// loaded drawable on the same ImageView.
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.DOWNLOAD,
					AppConfig.getInstance().getWebBaseUrl() + banner.getIcon(),
					(ImageView) row.findViewById(R.id.bubble_ad_icon), R.drawable.other_app_item_default_icon,
					handler, this, null, true);
			// Each listener captures its own final banner, so a tap opens that row's link and
			// request type.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AdsActivity.class);
					intent.putExtra("link", banner.getLink());
					intent.putExtra("requesttype", banner.getRequestType());
					startActivity(intent);
				}
			});
			adsLayout.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bubble_youqian:
			startActivity(new Intent(getActivity(), YouQianActivity.class));
			break;
		case R.id.bubble_otherapps:
			startActivity(new Intent(getActivity(), OtherAppsActivity.class));
			break;
		case R.id.bubble_transfer_wallet:
			startActivity(new Intent(getActivity(), TransferWalletActivity.class));
			break;
		case R.id.bubble_mobile_recharge:
			startActivity(new Intent(getActivity(), MobileRechargeActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedDrawable) {
		// A missing view or drawable leaves the default icon in place.
		if (view != null && loadedDrawable != null) {
			view.setImageDrawable(loadedDrawable);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}
}
