/*
 * Builds click listeners that open ImageActivity from the application context, which is why each
 * adds FLAG_ACTIVITY_NEW_TASK. Each picks a launch type: 3 for an avatar URL, 1 for a network URL
 * with the clicked view's current drawable left in AppState as the placeholder, and 4 for a local
 * path derived from the given one.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * 功能：点击图片会加载大图的操作监听器<br>
 */
public class ImageClickListeners {
	// 点击头像显示大图
	public static class FullFigureClickListener implements View.OnClickListener {
		String url = null;

		public FullFigureClickListener(String url) {
			WalletLogger.logDebug("create a LoadingFullFigure");
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// Null, empty, or the literal text "null" mean there is no avatar, so the click is
			// ignored.
			if (url == null || "".equals(url) || "null".equals(url)) {
				return;
			}

			Intent mIntent = new Intent(MyApp.getInstance(),
					ImageActivity.class);
			mIntent.putExtra("type", 3);
			mIntent.putExtra("url", url);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApp.getInstance().startActivity(mIntent);
		}
	}
	
	// 点击网络图片显示大图，当前图片先作为占位图
		public static class ViewImageClickListener implements View.OnClickListener {
			String url = null;
			ImageView imageView = null;

			public ViewImageClickListener(String url, ImageView imageView) {
				WalletLogger.logDebug("create a LoadingFullFigure");
				this.url = url;
				this.imageView = imageView;
			}

			@Override
			public void onClick(View v) {
				// ImageActivity shows this drawable while the full image loads and clears it on
				// success or in onDestroy.
				AppState.getInstance().setAppBackground(imageView.getDrawable());
				
				Intent mIntent = new Intent(MyApp.getInstance(),
						ImageActivity.class);
				mIntent.putExtra("type", 1);
				mIntent.putExtra("url", url);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApp.getInstance().startActivity(mIntent);
			}
		}
	
	// 点击本地图片显示对应的全尺寸图片
	public static class NativeFullImageClickListener implements View.OnClickListener {
		String fullImageUrl = "";

		public NativeFullImageClickListener(String url) {
			WalletLogger.logDebug("create a LoadingFullFigure");
			if (url != null && !"".equals(url)) {
				// Drops the file name's extension (its last dot onward). Example: "/a/pic.png" becomes
				// "/a/picFULL.jpg". A null or empty url leaves fullImageUrl empty, and a click
				// still opens type 4.
				int dot = url.lastIndexOf('.');
				// A dot counts only after the last slash, so "/a.b/pic" keeps its whole name and
				// becomes "/a.b/picFULL.jpg".
				String base = dot > url.lastIndexOf('/') ? url.substring(0, dot) : url;
				fullImageUrl = base + "FULL" + ".jpg";
			}
		}

		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(MyApp.getInstance(),
					ImageActivity.class);
			mIntent.putExtra("type", 4);
			mIntent.putExtra("url", fullImageUrl);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApp.getInstance().startActivity(mIntent);
		}
	}
}
