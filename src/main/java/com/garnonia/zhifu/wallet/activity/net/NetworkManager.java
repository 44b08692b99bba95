/*
 * Keeps a singleton that starts request tasks on a fixed thread pool, tracks at most one pending
 * task per connId and holds the current session cookie. postRequest and sendRequest both cancel
 * any older task with the same connId, register the new one, start it and schedule a TimeoutTask
 * 45 seconds later on the context's main looper. A task removes itself through removeTask when it
 * delivers a result that was not cancelled. cancelTask, cancelAll and cancelAllExcept interrupt
 * tasks from outside. saveCookie and clearCookies lock on the cookie set, and BasePostHttpTask
 * reads getCookie for each request.
 */
package com.garnonia.zhifu.wallet.activity.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络操作<br>
 * 
 */
@SuppressLint({ "UseSparseArrays", "UseSparseArrays" })
public class NetworkManager {

	// volatile lets the double-checked locking in getInstance publish a fully built instance.
	private volatile static NetworkManager instance;

	private Executor executor;

	/**
	 * 请求任务队列 key⇒connId value⇒AsyncTask
	 */
	private Map<Integer, BasePostHttpTask> pendingTasks = Collections
			.synchronizedMap(new HashMap<Integer, BasePostHttpTask>());

	/** 请求任务队列 */
	private BlockingQueue<Runnable> workQueue;

	private NetworkManager() {
		int corePoolSize = 20;
		long keepAliveTime = 0l;
		// Twenty core threads, equal to the maximum, plus a queue bounded at twenty allow 40 tasks
		// running or waiting. The next submission throws RejectedExecutionException. A
		// keepAliveTime of 0 has no effect because the pool never grows past its core size.
		workQueue = new LinkedBlockingQueue<Runnable>(corePoolSize);
		executor = new ThreadPoolExecutor(corePoolSize, corePoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		cookies=new HashSet<String>();
	}

	/** 单例模式 */
	public static NetworkManager getInstance() {
		if (instance == null) {
			synchronized (NetworkManager.class) {
				if (instance == null) {
					instance = new NetworkManager();
				}
			}
		}
		return instance;
	}

	/** cookie签名记录 */
	private Set<String> cookies;

	/** 当前cookie */
	private String cookie;

	// Read without locking by request threads. It is null before any cookie is saved and after
	// clearCookies.
	public String getCookie() {
		return cookie;
	}

	// Acts only the first time a value is seen: it becomes the current cookie and, when toDb is
	// true, is stored for the logged-in user or else the current user. A value already in the set
	// is ignored, so switching back to an older cookie has no effect until clearCookies.
	public void saveCookie(String cookie,boolean toDb) {
		synchronized (cookies) {
			if(cookies.add(cookie)){
				this.cookie = cookie;
				WalletLogger.logDebug("NEW SESSIONID=====");
				if(toDb&&SecureDbHelper.getInstance()!=null){//写入持久层
					User currentUser=AppState.getInstance().getLoggedInUser();
					if(currentUser==null){
						currentUser=AppState.getInstance().getCurrentUser();
					}
					if(currentUser!=null){
						SecureDbHelper.getInstance().updateSessionId(currentUser.getUserId(),cookie);
					}
				}
			}
		}
	}

	// Also empties the seen-set, so a cookie seen before can become current again.
	public void clearCookies() {
		synchronized (cookies) {
			cookies.clear();
			this.cookie=null;
		}
	}

	/** 定义请求发送方法 */
	public void postRequest(final Context context, final int connId, final String url, final Object params,
			final ResultCallback listener, final String msg) {
		// 取消同一connId的旧任务
		cancelTask(connId);
		// This subclass turns on the progress dialog; a null msg shows an empty message.
		BasePostHttpTask mTask = new BasePostHttpTask(context, connId, url) {
			@Override
			protected boolean shouldShowProgress() {
				return true;
			}

			@Override
			protected String getProgressMessage() {
				return msg == null ? "" : msg;
			}
		};
		mTask.setListener(listener);
		// Registered before starting so the task can remove itself and cancelTask can reach it. On
		// rejection the entry is dropped again and the exception goes to the caller.
		pendingTasks.put(connId, mTask);
		// On API 11 and later the task runs on this class's pool; older versions use plain
		// execute.
		if (AppUtils.isSdkAtLeast11()) {
			try {
				mTask.executeOnExecutor(executor, new Map[] { (HashMap<String, Object>) params });
			} catch (RejectedExecutionException e) {
				pendingTasks.remove(connId);
				throw e;
			}
		} else {
			mTask.execute(new Map[] { (HashMap<String, Object>) params });
		}
		// 中断超时的请求
		Handler handler = new Handler(context.getMainLooper());
		// 45 * 1000 = 45000 ms. The handler is bound to the context's main looper, so TimeoutTask
		// runs on that thread.
		handler.postDelayed(new TimeoutTask(mTask,connId,url,listener), 45 * 1000);
	}

	/** 在主线程发送不带进度框的请求 */
	public void sendRequest(final Context context, final int connId, final String url, final Object params,
			final ResultCallback listener){

		if(context==null){
			throw new InvalidParameterException("Context can't be null");
		}
		Handler handler = new Handler(context.getMainLooper());
		// Cancelling the old task and starting the new one are both posted to the main thread, so
		// this call returns before the task is registered. No dialog appears because the empty
		// subclass keeps shouldShowProgress false.
		handler.post(new Runnable() {
				@Override
				public void run() {
					cancelTask(connId);
					BasePostHttpTask mTask = new BasePostHttpTask(context, connId, url) {
					};
					mTask.setListener(listener);
					pendingTasks.put(connId, mTask);
					if (AppUtils.isSdkAtLeast11()) {
						try {
							mTask.executeOnExecutor(executor, new Map[] { (HashMap<String, Object>) params });
						} catch (RejectedExecutionException e) {
							pendingTasks.remove(connId);
							throw e;
						}
					} else {
						mTask.execute(new Map[] { (HashMap<String, Object>) params });
					}
					// 中断超时的请求
					handler.postDelayed(new TimeoutTask(mTask,connId,url,listener), 45 * 1000);
				}
			});
		
	}
	
	/** 移除指定的任务 */
	public void removeTask(int connId) {
		pendingTasks.remove(connId);
	}

	/** 中断指定Id的task */
	public void cancelTask(int connId) {
		// cancelRequest(false) notifies the old task's listener at once through notifyCancelled,
		// and its onPostExecute is skipped.
		if (pendingTasks.containsKey(connId)) {
			// 中断
			pendingTasks.get(connId).cancelRequest(false);
			// 移除
			pendingTasks.remove(connId);
		}
	}

	/** 中断所有task */
	public void cancelAll() {
		// cancelRequest does not touch the map, so the loop leaves the entries it walks unchanged;
		// the map is emptied afterwards, and the session cookie is dropped as well.
		if (pendingTasks != null) {
			Set<Map.Entry<Integer, BasePostHttpTask>> entries = pendingTasks.entrySet();
			for (Map.Entry<Integer, BasePostHttpTask> entry : entries) {
				entry.getValue().cancelRequest(false);
			}
			// 移除
			pendingTasks.clear();
		}
		this.clearCookies();
	}

	/** 除指定外中断所有task */
	public void cancelAllExcept(int id) {
		if (pendingTasks != null) {
			// Fetched before the map is cleared; if nothing is registered under id, the map simply
			// ends up empty.
			BasePostHttpTask kept = pendingTasks.get(id);
			Set<Map.Entry<Integer, BasePostHttpTask>> entries = pendingTasks.entrySet();
			for (Map.Entry<Integer, BasePostHttpTask> entry : entries) {
				// The task left running is registered again after clear below, so cancelTask can
				// still reach it.
				if (entry.getKey()!=id) {
					entry.getValue().cancelRequest(false);
				}
			}
			// 移除
			pendingTasks.clear();
			if (kept != null) {
				pendingTasks.put(id, kept);
			}
		}
	}

	/** 超时中断请求 */
	class TimeoutTask implements Runnable {
		/**
		 * Refers to the exact task that was started, so the checks below read that task's own
		 * flags and queue.
		 */
		private BasePostHttpTask task;
		private int connId;
		private String url;
		private ResultCallback listener;

		public TimeoutTask(BasePostHttpTask task, int connId, String url,ResultCallback listener) {
			this.task=task;
			this.connId = connId;
			this.url = url;
			this.listener=listener;
		}

		@Override
		public void run() {
			// Fires only when the task is still running after 45 s with no body received. A body
			// that is queued but still being parsed, or a task already marked finished, skips the
			// interruption.
			if (task!=null&&!task.cancelled && !task.finished&&task.pollResult()==null) {
				cancelTask(connId);
				WalletLogger.logDebug("the request task is interrupted:" + url);
				// The listener gets result code 0 with the text for 10003, or a toast is shown
				// when it is not an ExtendedResultCallback.
				if(listener!=null&&listener instanceof ExtendedResultCallback){
					((ExtendedResultCallback) listener).onMessage(0, connId,
							AppConfig.getErrorMessage(10003));
				}else{
					Toast.makeText(MyApp.getInstance(), AppConfig.getErrorMessage(10003), Toast.LENGTH_LONG).show();
				}
				// Clearing the reference makes any repeated run do nothing and releases the task.
				task=null;
			}
		}

	}
}
