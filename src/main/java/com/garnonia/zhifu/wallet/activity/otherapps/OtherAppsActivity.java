/*
 * Shows a list of other apps described by a JSON config file kept in the download directory. On
 * startup, an empty cached file is replaced by the bundled asset copy. The server version is
 * checked when six hours have passed since the last check, or right after that copy was installed.
 * If the remote version differs, the full config is fetched and written over the file. Each
 * response, each error and each onStart with no check pending calls loadAppList. That method
 * parses the file on a worker thread and hands the result to a handler that refills appItems and
 * the adapter.
 */
package com.garnonia.zhifu.wallet.activity.otherapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.OtherAppInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.FileUtils;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherAppsActivity extends GeneralStructuralActivity implements View.OnClickListener{

	private InterceptLinearLayout backLayout;
	private TextView titleText;
	private ListView itemsList;
	private OtherAppsAdapter adapter;
	private Handler mainHandler;
	private PackageManager packageManager;
	private ProgressDialog progressDialog;
	/**
	 * This same list instance is handed to the adapter, so the handler clears and refills it in
	 * place rather than replacing it.
	 */
	private ArrayList<OtherAppInfo> appItems = new ArrayList<OtherAppInfo>();
	private List<ApplicationInfo> installedApps;
	private String title;
	private SharedPreferences prefs;
	/**
	 * Set only when the version request is sent and cleared by each response or error, so onStart
	 * does not start a second load while the check is pending.
	 */
	private boolean loading = false;
	/**
	 * Sent with both requests; the single entry is added in initData before the first request.
	 */
	private HashMap<String, Integer> requestParams = new HashMap<String, Integer>();

	/**
	 * Shared by both requests, which are told apart by conn: 133 returns the server's version, and
	 * 134 returns the full config text.
	 */
	private ExtendedResultCallback responseListener = new ExtendedResultCallback() {

		@Override
		public final <T> void onResult(final int code, final T result,
				final int conn) {

			switch (conn) {
			case 133:
				String newConfigVersion = null;
				if (result != null) {
					try {
						// The remote "version" is compared with the cached file's. For example,
						// "3" against "3" loads the file as it is, while "4" against "3" fetches
						// the full config first and loads after it is saved.
						newConfigVersion = new JSONObject(result
								.toString()).getString("version");
						String localConfigText = readConfigText();
						JSONObject localConfigJson = new JSONObject(localConfigText);
						String localVersion = localConfigJson.getString("version");
						if (localVersion.equals(newConfigVersion)) {
							loadAppList();
						} else {
							AppConfig.getInstance().sendRequest(
									OtherAppsActivity.this,
									responseListener,
									134,
									requestParams);
						}
						// Sits inside the try, so a parse failure leaves the old timestamp and the
						// next open checks the server again.
						prefs.edit()
								.putLong("apps_update_time",
										System.currentTimeMillis()).commit();
					} catch (JSONException e) {
						e.printStackTrace();
						loadAppList();
					}
				} else {
					loadAppList();
				}
				loading = false;
				break;
			case 134:
				// An empty or null body leaves the existing file untouched; the list is loaded
				// from it.
				if(result!=null&&result.toString().length() != 0){
					saveConfigText(result.toString());
				}
				loadAppList();
				loading = false;
				break;
			}

		}

		@Override
		public void onComplete() {
		}

		@Override
		public void onMessage(final int flag, final int conn, String errorMsg) {
			// On any request error the list falls back to whatever the cached file holds.
			loading = false;
			loadAppList();
		}
	};
	
	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_otherapps);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		itemsList = (ListView) findViewById(R.id.listview_otherapps_items);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(null);
		progressDialog.setMessage("请稍后...");
		requestParams.put("Devicetype", 1);
		checkConfigUpdate();

	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {

	}

	@Override
	public void onMessage(int resourceId) {

	}

	@Override
	public void onKeyboardHidden() {
		this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While a version check is pending its response will load the list, so onStart skips
		// loading here.
		if (!loading) {
			loadAppList();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.headtitleplus_backParentLayout:
			this.finish();
			break;
		}

	}
	
	private void showProgress()
	{
		// Any exception from showing or dismissing the dialog is swallowed, so the list update
		// still proceeds.
		try
		{
			if(!progressDialog.isShowing())
			{
				progressDialog.show();
			}
		}
		catch(Exception e)
		{
		}
	}

	private void hideProgress()
	{
		try
		{
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	
	private void loadAppList()
	{
		showProgress();
		// Created without a looper argument, so it binds to the looper of the thread that calls
		// loadAppList, and the list update runs there rather than on the worker thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				appItems.clear();
				// A null obj means parseAppList failed; the list is then left empty.
				if (msg.obj != null) {
					appItems.addAll((ArrayList<OtherAppInfo>) msg.obj);
				}
				// The adapter is created only on the first non-empty result; later results reuse
				// it.
				if (adapter == null) {
					if (appItems.size() != 0) {
						mainHandler = new Handler(getMainLooper());
						adapter = new OtherAppsAdapter(OtherAppsActivity.this,
								appItems, mainHandler);
						itemsList.setAdapter(adapter);
					}
				} else {
					if (appItems.size() != 0) {
						adapter.notifyDataSetChanged();
					}
				}
				// The title comes from the config's "title" field, and a blank value falls back to
				// the built-in string.
				if (title == null || title.length() == 0) {
					titleText.setText(R.string.otherapps_titlebar_name);
				} else {
					titleText.setText(title);
				}
				hideProgress();
			}

		};

		new Thread() {
			@Override
			public void run() {
				super.run();
				// The file read, the JSON parse and the package scan for every item all run off
				// the calling thread. parseAppList also sets the title field before the message is
				// sent.
				handler.obtainMessage(0, parseAppList(readConfigText())).sendToTarget();
			}
		}.start();

	}

	/**
	 * Reloads the full installed-package list on every call, so a config with ten items scans the
	 * package list ten times.
	 */
	private boolean isAppInstalled(String packageName) {

		if (packageName != null && !packageName.equals("")) {
			boolean exsit = false;
			loadInstalledApps();
			Iterator<ApplicationInfo> iterator = installedApps.iterator();
			ApplicationInfo info;
			while (iterator.hasNext()) {
				info = iterator.next();
				if (info.packageName.equals(packageName)) {
					exsit = true;
					break;
				}
			}
			return exsit;
		} else {
			return false;
		}
	}

	private void loadInstalledApps() {
		packageManager = this.getPackageManager();
		installedApps = packageManager.getInstalledApplications(0);
	}

	/**
	 * Reads other_apps.txt, under its safe file name, from the download directory, which is the
	 * same file that checkConfigUpdate seeds and saveConfigText writes.
	 */
	private String readConfigText() {
		String configFilName = FileNames.toSafeFileName("other_apps.txt");
		String filePath = ImageCategory
				.getDirectory(ImageCategory.ImageKind.DOWNLOAD)
				+ File.separator + configFilName;
		return FileUtils.readFileToString2(filePath);

	}

	/**
	 * Returns null if the top-level object, its "appconfiglist" array or any single item fails to
	 * parse, so one bad entry drops the whole list. Items whose urlType is above 5 are skipped;
	 * for example, types 1, 5 and 6 keep only the first two.
	 */
	private ArrayList<OtherAppInfo> parseAppList(String json) {
		ArrayList<OtherAppInfo> configs = new ArrayList<OtherAppInfo>();
		JSONArray itemsArray = null;
		try {
			JSONObject allObject = new JSONObject(json);
			itemsArray = allObject.getJSONArray("appconfiglist");
			title = allObject.isNull("title") ? "" : allObject.optString("title");
		} catch (JSONException e) {
			configs = null;
			e.printStackTrace();
			return configs;
		}
		int count = itemsArray.length();
		OtherAppInfo info = null;
		for (int i = 0; i < count; i++) {
			try {
				info = new OtherAppInfo(itemsArray.getJSONObject(i));
				// The schema field is used as the package name for the installed check.
				info.setInstalled(isAppInstalled(info.getSchema()));
			} catch (JSONException e) {
				configs = null;
				e.printStackTrace();
				return configs;
			}
            if(info.getUrlType()<=5)
            {
            	configs.add(info);
            }
			
		}
		return configs;
	}

	private void checkConfigUpdate() {
		boolean firstUpdate = false;
		String configFileName = FileNames.toSafeFileName("other_apps.txt");
		File file = new File(
				ImageCategory
						.getDirectory(ImageCategory.ImageKind.DOWNLOAD),
				configFileName);
		// File.length() is 0 both for an empty file and for one that does not exist, so either
		// case installs the bundled asset copy.
		if (file.length() == 0) {
			firstUpdate = true;
			InputStream localConfigStream = null;
			try {
				localConfigStream = getResources().getAssets().open(
						"other_apps.txt");
				FileUtils.saveStreamToFile(localConfigStream,
						ImageCategory.ImageKind.DOWNLOAD,
						"other_apps.txt");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Must be set before the request is sent, because the 133 response writes the update time
		// through it.
		prefs = MyApp.getInstance().getSharedPreferences("bubble_page_ad",
				Context.MODE_PRIVATE);
		// A default of 0 makes the span exceed six hours on the very first run.
		long lastUpdateTime = prefs.getLong("apps_update_time", 0);
		long nowTime = System.currentTimeMillis();
		long timeSpan = nowTime - lastUpdateTime;
		// check the server version at most every six hours, or right after the bundled copy was installed
		if (timeSpan > (6 * 60 * 60 * 1000) || firstUpdate) {
			loading = true;
			showProgress();
			AppConfig.getInstance().sendRequest(this, responseListener,
					133, requestParams);
		}
	}

	/**
	 * Encodes the text with the platform default charset and returns false on IOException; the
	 * caller ignores the result.
	 */
	private boolean saveConfigText(String content) {
		InputStream contentInputStream = null;
		contentInputStream = new ByteArrayInputStream(content.getBytes());
		boolean result = false;
		try {
			result = FileUtils.saveStreamToFile(contentInputStream,
					ImageCategory.ImageKind.DOWNLOAD,
					"other_apps.txt");
		} catch (IOException e) {
			result = false;
		}
		return result;

	}
}
