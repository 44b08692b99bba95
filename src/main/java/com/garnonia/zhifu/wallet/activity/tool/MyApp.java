/*
 * Application subclass that exposes itself as a static singleton and sets up app-wide services
 * when the process starts. onCreate stores the instance, starts logging and creates the packet
 * router. It also registers a receiver that reinitializes the data store when external media goes
 * away, and registers analytics. getInstance returns null until onCreate runs. The class also
 * holds the kicked-out and app-running flags and decodes raw images in a memory-saving format.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.DataStore;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.elrelix.common.AutoTrackUtil;
import com.elrelix.tracker.TrackerMsgReceiver;

import java.io.IOException;
import java.io.InputStream;

public class MyApp extends Application {

	private static MyApp instance;
	public static Handler handler = new Handler();

	private DataStore cacheManager;
	private boolean appRunning = false;
	private boolean kickedOut = false;

	public boolean isKickedOut() {
		return kickedOut;
	}

	public void setKickedOut(boolean isKickedOut) {
		this.kickedOut = isKickedOut;
	}

	public static MyApp getInstance() {
		return instance;
	}

	/** 监听miniSD卡 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				cacheManager.initRepository();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so anything later in this method that calls MyApp.getInstance() gets this
		// object rather than null.
		instance = this;

		cacheManager = DataStore.getInstance();

		WalletLogger.init(instance);

		WalletLogger.logDebug("MyApp onCreate...");

		// 提前创建消息分发单例
		PacketRouter.getInstance();

		// 增加sd卡广播事件
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of them.
		iFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, iFilter);
		// 分析信息初始化
		WalletLogger.logDebug("My App to init TrackerMsgReceiver with channelId "+AppConfig.getInstance().getChannelId());
		TrackerMsgReceiver trackerMsgReceiver = new TrackerMsgReceiver("UBA_APP_ID_PLACEHOLDER", AppConfig.getInstance().getChannelId(), "");
		AutoTrackUtil.getInstance().register(this, trackerMsgReceiver);
		
		ResourceLoader.registerCallbacks();
	}

	public boolean isAppRunning() {
		return appRunning;
	}

	public void setAppRunning(boolean isAppRunning) {
		this.appRunning = isAppRunning;
	}

	// 优化当前图片的显示效果
	public Bitmap decodeRawBitmap(int resId) {
		// 默认图片使用优化策略
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha; purgeable and shareable
		// input let older Android reclaim the pixel memory. decodeStream returns null if the data
		// cannot be decoded.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 打开原始资源流
		InputStream is = getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// Close failures are ignored so they cannot replace the decoded result or an
				// exception from decoding.
				is.close();
			} catch (IOException e) {
				// 关闭失败时忽略
			}
		}
	}
}
