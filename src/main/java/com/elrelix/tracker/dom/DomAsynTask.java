/*
 * Walks the activity's whole view tree into a JSON description, screenshots the root decor view,
 * and uploads both as one zip. Both files go into a folder named by the task's string argument
 * under the app's internal files directory. The folder is then zipped and deleted, and the zip is
 * uploaded. The background thread and the UI thread share mHashMap: getViewInfos posts a
 * BitmapCache to the UI thread and polls the map until that runnable has stored the root's drawing
 * cache under its xpath key.
 */
package com.elrelix.tracker.dom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elrelix.model.AutoTrackerAsynTask;
import com.elrelix.util.BitmapHelper;
import com.elrelix.util.HttpHelper;
import com.elrelix.util.TrackerHelper;
import com.elrelix.util.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
class DomAsynTask extends AutoTrackerAsynTask<String, Void, Void>{
	private Activity mActivity;
	/**
	 * Holds bitmaps keyed by view xpath, written on the UI thread and read on the background
	 * thread, so every access locks the map.
	 */
	private HashMap<String, Bitmap> mHashMap;

	public DomAsynTask(Activity activity) {
		this.mActivity = activity;
		mHashMap = new HashMap<String, Bitmap>();
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// The argument is both the folder name and the pageId passed down to savePicture, so
			// dom.txt and the screenshot end up in the same folder and in the same zip.
			String filePath = params[0];
			View rootView = mActivity.getWindow().getDecorView();
			JSONObject json = getViewInfos(rootView, filePath);
			TrackerHelper.saveFile(getDomFolderPath(), filePath, "dom.txt", json.toString());
			String domPath = getDomFolderPath();
			// Zipping must finish before the folder is deleted; if any step throws, deletion and
			// upload are both skipped.
			ZipUtil.zipFolder((domPath + "/" + filePath), (domPath + "/" + filePath + ".zip"));
			File file = new File((getDomFolderPath()+ "/" + filePath + ".zip"));
			File dirFile = new File((getDomFolderPath()+ "/" + filePath));
			if(dirFile.exists()){
				TrackerHelper.deleteFiles(dirFile);
			}
			HttpHelper.uploadDomZip(mActivity, file, HttpHelper.getUploadZipURL());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the path recursively from the root down, for example
	 * "DecorView/LinearLayout[0]/FrameLayout[1]", where each index is the child's position in its
	 * parent. A view whose parent is not a ViewGroup gets only its class name and no index.
	 */
	public String getPath(View v) {
		StringBuffer sb = new StringBuffer();
		sb.insert(0, v.getClass().getSimpleName());
		ViewParent p = v.getParent();
		if (p instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) p;
			int index = vg.indexOfChild(v);
			sb.append("[" + index + "]");
			sb.insert(0, getPath((View) p) + "/");
		}
		return sb.toString();
	}

	/**
	 * Recursive and pre-order; a child's JSON is built only after its parent's. The lock is per
	 * task instance and reentrant, so the recursive calls do not block each other. position holds
	 * left and top relative to the parent; alpha is derived from visibility, 1 only when VISIBLE,
	 * not from the view's real alpha.
	 */
	private synchronized JSONObject getViewInfos(View view, String pageId) throws JSONException {
		JSONObject json = new JSONObject();
		final String path = getPath(view);
		// Only the root, whose path is exactly "DecorView", gets screen size and the status bar
		// height, which is taken as the top of the visible display frame.
		if (path.equals("DecorView")) {
			json.put("screenSize", getScrrenSize());
			Rect outRect = new Rect();
			view.getWindowVisibleDisplayFrame(outRect);
			json.put("statusBarHeight", outRect.top);
		}
		JSONArray jsonTmp = new JSONArray();

		jsonTmp.put(view.getLeft());
		jsonTmp.put(view.getTop());
		json.put("position", jsonTmp);

		jsonTmp = new JSONArray();
		if (view.getClass().getSimpleName().equals("DecorView")) {
			jsonTmp = getScrrenSize();
		} else {
			jsonTmp.put(view.getWidth());
			jsonTmp.put(view.getHeight());
		}
		json.put("size", jsonTmp);
		int visible = view.getVisibility();
		json.put("isHidden", visible!=View.VISIBLE);
		json.put("alpha", visible == View.VISIBLE?1:0);
		json.put("type", view.getClass().getSimpleName());
		json.put("xpath", path);
		int resId = view.getId();
		String viewId = "";
		// Views without an id get an empty controlId.
		if(resId!=View.NO_ID) {
			try {
				viewId=mActivity.getResources().getResourceEntryName(resId);
			} catch (Resources.NotFoundException e) {
				viewId = "";
			}
		}
		json.put("controlId", viewId);
		boolean enable = false;
		// Below API 15 usable is always "false"; it is stored as a string, not a boolean.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
		 enable = view.hasOnClickListeners() ;
		}
		json.put("usable",String.valueOf(enable) );
		// 获取数据
		if (path.equals("DecorView")) {
			view.setDrawingCacheEnabled(true);
			BitmapCache cache = new BitmapCache(view, path);
			mActivity.runOnUiThread(cache);
			long starTime = System.currentTimeMillis();
			// 判断当前是否已经缓存完屏幕的bitmap
			while (!hasBitmap(path)) {
				// 超时跳出，防止程序卡死
				long elapsed = System.currentTimeMillis() - starTime;
				if (elapsed > 100000) {
					break;
				}
			}
			Bitmap b;
			synchronized (mHashMap) {
				b = mHashMap.get(path);
			}
			Bitmap bm = null;
			// A null cache still creates a map entry, so the wait ends, but no image is saved and
			// imgName is left out.
			if (null != b && !b.isRecycled()) {
				bm = Bitmap.createBitmap(b);
			}
			// 移除当前bitmap
			synchronized (mHashMap) {
				mHashMap.remove(path);
			}
			if (null != bm && !bm.isRecycled()) {
				String imageName = UUID.randomUUID().toString();
				if (path.equals("DecorView")) {
					imageName = "bigIMG";
				}
				// savePicture recycles bm after writing bigIMG.png into the pageId folder.
				BitmapHelper.savePicture(getDomFolderPath(), pageId, imageName, bm);
				json.put("imgName", imageName+".png");
			}
			view.setDrawingCacheEnabled(false);
		}
		boolean isgroup = false;
		if (view instanceof ViewGroup) {
			isgroup = true;
			jsonTmp = new JSONArray();
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				jsonTmp.put(getViewInfos(v, pageId));
			}
			// A ViewGroup with no children has no "children" key, but its "ViewGroup" flag is
			// still true.
			if (jsonTmp.length() > 0) {
				json.put("children", jsonTmp);
			}
		}
		json.put("ViewGroup", isgroup);
		return json;
	}

	private boolean hasBitmap(String path) {
		synchronized (mHashMap) {
			return mHashMap.containsKey(path);
		}
	}

	private String getDomFolderPath() {
		return mActivity.getFilesDir().getAbsolutePath();
	}

	/**
	 * Returns the display size in pixels as [width, height], e.g. [1080, 1920].
	 */
	private JSONArray getScrrenSize() {
		JSONArray jsonTmp = new JSONArray();
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		jsonTmp.put(metrics.widthPixels);
		jsonTmp.put(metrics.heightPixels);
		return jsonTmp;
	}

	/**
	 * Although it extends Thread, it is passed to runOnUiThread as a Runnable, so run executes on
	 * the UI thread; it stores the cache, which may be null, under the path key.
	 */
	class BitmapCache extends Thread {
		View view;
		String path;

		public BitmapCache(View aview, String apath) {
			view = aview;
			path = apath;
		}

		@Override
		public void run() {
			Bitmap b = view.getDrawingCache();
			synchronized (mHashMap) {
				mHashMap.put(path, b);
			}
		}
	}
}
