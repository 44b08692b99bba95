/*
 * Binds each OtherAppInfo into a row with its name, description, icon, an alternating background
 * and one action button. The button's label and action depend on the installed flag and urlType.
 * An installed app is launched by package name, and otherwise urlType up to 4 opens the URL with
 * ACTION_VIEW while 5 opens it in OtherAppsWebAvtivity. Icons load through ImageLoader from the
 * web base URL plus each item's icon path, and this adapter, as the listener, sets the drawable
 * once loading completes.
 */
package com.garnonia.zhifu.wallet.activity.otherapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.OtherAppInfo;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

import java.util.ArrayList;

public class OtherAppsAdapter extends BaseAdapter implements
		ImageLoadingListener {
	private ArrayList<OtherAppInfo> items;
	private OtherAppsActivity activity;
	private PackageManager packageManager;
	private LayoutInflater inflater;
	private Handler handler;

	public OtherAppsAdapter(OtherAppsActivity appsActivity,
			ArrayList<OtherAppInfo> appItems, Handler otherAppHandler) {
		// Keeps the activity's list by reference, so its contents change whenever the activity
		// refills it.
		this.items = appItems;
		this.activity = appsActivity;
		this.handler = otherAppHandler;
		this.inflater = LayoutInflater.from(appsActivity);
		initPackageManager();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows themselves cannot be clicked; only the action button reacts.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_otherapps_listitem, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.textview_otherapps_name);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.imageview_otherapps_icon);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.textview_otherapps_description);
			holder.actionButton = (Button) convertView
					.findViewById(R.id.button_otherapps_but);
			holder.layoutView = convertView.findViewById(R.id.layout_other_app);
		} else {
			// The holder is attached as the tag at the end of every getView, so a recycled view
			// always carries one.
			holder = (ViewHolder) convertView.getTag();
		}
		final OtherAppInfo item = items.get(position);
		holder.nameView.setText(item.getName());
		holder.descriptionView.setText(item.getDescription());
		// Even positions (0, 2, 4…) get the background color and odd ones get white.
		if (position % 2 == 0) {
			holder.layoutView.setBackgroundResource(R.color.background);
		} else {
			holder.layoutView.setBackgroundResource(R.color.white);
		}
		if (item.isInstalled()) {
			holder.actionButton.setText(activity.getString(R.string.other_app_open));
		} else {
			holder.actionButton.setText(activity.getString(R.string.other_app_download));
		}
		// urlType 5 always shows the open label, installed or not, because it opens a page inside
		// the app.
		if (item.getUrlType() == 5) {
			holder.actionButton.setText(activity.getString(R.string.other_app_open));
		}

		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (item.isInstalled()) {
					launchApp(item.getSchema());
				} else {

					// Types above 5 never reach here, since parseAppList drops them.
					if (item.getUrlType() <= 4) {
						openUrl(item.getUrl());
					} else if (item.getUrlType() == 5) {
						Intent intent = new Intent(activity,
								OtherAppsWebAvtivity.class);
						intent.putExtra("url", item.getUrl());
						activity.startActivity(intent);
					}

				}
			}
		});
		
		// The handler is the main-looper handler the activity supplied, and the default icon shows
		// until the load finishes.
		ImageLoader.getInstance().displayImage(
				ImageCategory.ImageKind.DOWNLOAD,
				AppConfig.getInstance().getWebBaseUrl()
						+ items.get(position).getIcon(), holder.iconView,
				R.drawable.other_app_item_default_icon, handler, this, null,
				true);

		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		public TextView nameView;
		public ImageView iconView;
		public TextView descriptionView;
		public Button actionButton;
		public View layoutView;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view,
			BitmapDrawable loadedDrawable) {

		if (view != null && loadedDrawable != null) {
			view.setImageDrawable(loadedDrawable);
		}

	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {

	}

	private void initPackageManager() {
		packageManager = this.activity.getPackageManager();
	}

	/**
	 * A null or empty URL does nothing.
	 */
	private void openUrl(String url) {
		if (url != null && !url.equals("")) {
			Intent webIntent = new Intent();
			webIntent.setAction(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(url));
			activity.startActivity(webIntent);
		}
	}

	private void launchApp(String packageName) {
		activity.startActivity(packageManager.getLaunchIntentForPackage(packageName));
	}
}
