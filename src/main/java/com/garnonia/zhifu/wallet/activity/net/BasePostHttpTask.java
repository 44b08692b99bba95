/*
 * Runs one JSON POST request on a background thread and hands the outcome back on the UI thread.
 * onPreExecute may show a progress dialog. executeRequest then serializes the first parameter,
 * attaches the session cookie and an optional device header, reads the body (gzipped or not) and
 * passes it to TaskResultHandler. deliverResult finally sends the parsed code to relogin, to the
 * listener or to an error message. The cancelled and finished flags, the errorCode chosen on
 * failure and a one-slot result queue are shared with NetworkManager's timeout check. Subclasses
 * override shouldShowProgress, getProgressMessage and shouldCancelOnBack to change the dialog
 * behaviour.
 */
package com.garnonia.zhifu.wallet.activity.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.ReloginHelper;
import com.garnonia.zhifu.wallet.activity.request.TaskResultHandler;
import com.garnonia.zhifu.wallet.activity.tool.DeviceInfoCollector;
import com.garnonia.zhifu.wallet.activity.tool.JsonMapper;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;

/**
 * 网络访问操作,基类
 * 
 */
public abstract class BasePostHttpTask extends AsyncTask {

	/**
	 * May be null: a successful result is then not passed on by deliverResult, and an error falls
	 * back to a toast.
	 */
	private ResultCallback listener;

	/** 请求取消标记 */
	protected boolean cancelled = false;

	/** 请求结束标记（当前的请求是否已经从服务器返回并且执行完成） */
	protected boolean finished = false;

	/** 进度条 */
	private ProgressDialog progressDialog;
	/** 上下文 */
	private Context context;
	/** 连接任务名称 */
	protected int connId;
	/** url */
	protected String url;
	/** 结果状态码 */
	private int resultCode;
	/** 错误码 */
	private int errorCode = 10001;

	/** 缓存服务器返回的结果 */
	private LinkedBlockingQueue<String> resultQueue = new LinkedBlockingQueue<String>(1);

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param connId
	 *            连接任务名称
	 * @param url
	 *            URL
	 */
	public BasePostHttpTask(Context context, int connId, String url) {
		this.context = context;
		this.connId = connId;
		this.url = url;
	}

	/** 设置回调监听 */
	public void setListener(ResultCallback taskCompleteListener) {
		this.listener = taskCompleteListener;
	}

	/** 网络是否可用 */
	protected boolean isNetworkAvailable() {
		// Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager or
		// network list counts as offline, which makes executeRequest skip the request with
		// errorCode 10002.
		ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** 否显示进度对话框（默认不显示） */
	protected boolean shouldShowProgress() {
		// The default keeps the dialog hidden; NetworkManager.postRequest overrides this to true,
		// and deliverResult checks it again before dismissing.
		return false;
	}

	/** 获取等待message */
	protected String getProgressMessage() {
		return null;
	}

	/** 根据返回键判断是否取消请求，默认为选中 */
	protected boolean shouldCancelOnBack() {
		// Read only by the progress dialog's back-key handler, so it matters only when
		// shouldShowProgress is true.
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (shouldShowProgress() && context != null) {
			// The dialog is not cancelable, so Back is handled here. cancel() is the dialog's own
			// cancel, and cancelRequest(true) only flags the task, so the read loop stops and
			// deliverResult later reports the cancellation through notifyCancelled.
			progressDialog = new ProgressDialog(context) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && BasePostHttpTask.this.shouldCancelOnBack()) {
						cancel();
						BasePostHttpTask.this.cancelRequest(true);
					}
					return super.onKeyDown(keyCode, event);
				}
			};
			progressDialog.setMessage(getProgressMessage());
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// AsyncTask hands over an Object array, which is cast to a Map array, so callers must
		// execute with Map arguments as NetworkManager does.
		return executeRequest((Map[]) params);
	}

	/** 执行的请求 */
	protected String executeRequest(Map<String, Object>... params) {
		// Returns the body after handleResult, or null when offline, on failure, on a non-200
		// status or when cancelled mid-read. errorCode keeps its initial 10001 unless a failure
		// branch below overwrites it.
		String result = null;
		if (!isNetworkAvailable()) {
			errorCode = 10002;
		} else {
			// 验证URL
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("IllegalArgumentException: request url is empty");
			}
			String paramsStr = null;
			// A HashMap body gets appId put into the caller's own map before serialization; any
			// other object is serialized as it is, without appId.
			if (params[0] instanceof HashMap) {// Map<String, Object>类型请求参数
				HashMap<String, Object> requestBody = (HashMap<String, Object>) params[0];
				requestBody.put("appId", AppConfig.appId);
				paramsStr = new JsonMapper().toJson(requestBody);
			} else {// JavaBean类型请求参数
				paramsStr = new JsonMapper().toJson(params[0]);
			}
			WalletLogger.logDebug("requesturl: " + url);
			WalletLogger.logDebug("params: " + paramsStr);
			HttpClient httpClient = HttpClientHolder.getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept", "text/xml,text/javascript,text/html,application/json");
			// application/json就是json编码，UTF-8编码
			httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			// 携带当前Cookie
			if (NetworkManager.getInstance().getCookie() != null) {
				httpPost.setHeader("Cookie", NetworkManager.getInstance().getCookie());
			}
			// For connId 109 the cookie is cleared after it was already copied into this request's
			// header. This request still carries it, while later ones go out without a cookie
			// until a new set-cookie arrives.
			if (connId == 109) {
				NetworkManager.getInstance().clearCookies();
			}
			// Only the connIds listed here get a devInfo header, URL-encoded as UTF-8. If encoding
			// fails, the failure is logged and the header is left out.
			switch (connId) {
			case 105:
			case 106:
			case 112:
			case 113:
			case 114:
			case 116:
			case 117:
			case 124:
			case 131:
				try {
					httpPost.setHeader("devInfo",
							URLEncoder.encode(DeviceInfoCollector.getInstance().buildDeviceInfo(connId), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					WalletLogger.logDebugWithThrowable("set header", e1);
				}
				break;
			default:
				break;
			}
			// If the entity cannot be built, the error is logged and the POST is still sent.
			try {
				httpPost.setEntity(new StringEntity(paramsStr, "UTF-8"));
			} catch (Exception e) {
				WalletLogger
						.logError(
								"An error occurred when call the method {BasePostHttpTask->doInBackground()}",
								e);
			}
			// Paired with the Content-Encoding check below, which wraps the stream in
			// GZIPInputStream only when the server actually compressed the response.
			httpPost.setHeader("Accept-Encoding", "gzip");
			BufferedReader bufferedReader = null;
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				int status = httpResponse.getStatusLine().getStatusCode(); // 取得返回的状态码
				WalletLogger.logDebug("request_status: " + status);
				if (status == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					// Only the first set-cookie header is read, and only its part before the first
					// semicolon is kept, e.g. "JSESSIONID=abc; Path=/" is saved as
					// "JSESSIONID=abc".
					Header header = httpResponse.getFirstHeader("set-cookie");
					// 获取JSESSIONID
					if (header != null) {
						String cookieString = header.getValue();
						if (!TextUtils.isEmpty(cookieString)) {
							int end = cookieString.indexOf(";");
							String sessionIdWithKey = end >= 0 ? cookieString.substring(0, end) : cookieString;
							NetworkManager.getInstance().saveCookie(sessionIdWithKey, true);
						}
					}
					Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(httpEntity
								.getContent())));
					} else {
						bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
					}
					StringBuffer strBuffer = new StringBuffer();
					String line = null;
					// Lines are joined without separators because readLine strips line breaks.
					// cancelled is checked once per line, so a back-press stops a long read and
					// returns null, while the finally block still closes the reader.
					while ((line = bufferedReader.readLine()) != null) {
						if (cancelled) {
							// 外部取消操作
							return null;
						}
						strBuffer.append(line);
					}
					result = strBuffer.toString();
					// 结果放入队列，超时检查据此判断请求已返回
					resultQueue.offer(result);
					// The raw body is queued before handleResult so that the timeout check counts
					// the request as answered while parsing runs. The queue holds one item, and
					// offer does not block.
					result = handleResult(result);
				} else {
					// A non-200 status aborts the connection without reading any body.
					httpPost.abort();
					errorCode = 10004;
					WalletLogger.logWarning("request failed:responde code is " + status + " & request url is " + url);
				}
			} catch (ConnectTimeoutException e) {
				// These catches must come before the IOException catch because each is an
				// IOException subclass. Both timeout kinds map to 10003, an unknown host and
				// non-I/O exceptions to 10004, and other I/O errors to 10005.
				httpPost.abort();
				WalletLogger.logException("ConnectTimeoutException by request:" + url, e);
				errorCode = 10003;
			} catch (SocketTimeoutException e) {
				httpPost.abort();
				WalletLogger.logException("SocketTimeoutException by request:" + url, e);
				errorCode = 10003;
			} catch (UnknownHostException e) {
				httpPost.abort();
				WalletLogger.logException("UnknownHostException by request:" + url, e);
				errorCode = 10004;
			} catch (IOException e) {
				httpPost.abort();
				WalletLogger.logException("IOException by request: " + url, e);
				errorCode = 10005;
			} catch (Exception e) {
				httpPost.abort();
				WalletLogger.logException("Exception by request:" + url, e);
				errorCode = 10004;
			} finally {
				// Also runs on the early return for cancellation, so an opened reader is closed on
				// that path too.
				httpPost.removeHeaders("Cookie");
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					WalletLogger.logException("Exception while close the reader:" + url, e);
				}
			}
		}
		return result;
	}

	/** 处理服务器返回的结果 */
	protected String handleResult(String result) {
		WalletLogger.logDebug("result: " + result);
		// TaskResultHandler's return value becomes resultCode, which deliverResult uses for the
		// relogin check and passes to the listener.
		resultCode = TaskResultHandler.handleResult(context == null ? null : context, connId, result, listener);
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		// AsyncTask calls this only when it was not cancelled with cancel(true); in that case
		// cancelRequest(false) notifies the listener itself.
		deliverResult((String) result);
	}

	/** 分发返回的结果 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);
		// A task flagged by cancelRequest(true) arrives here with cancelled set and a null result,
		// and only notifyCancelled runs.
		if (!cancelled) {
			if (shouldShowProgress()) {
				// cancel the dialog
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.cancel();
						progressDialog = null;
					} catch (Exception e) {
						WalletLogger.logWarning(WalletLogger.getStackTraceString(e));
					}
				}
			}
			// 释放引用对象
			NetworkManager.getInstance().removeTask(connId);
			// Result code 1024 triggers relogin instead of any callback, except for connId 126,
			// whose result is delivered normally. finished is set before returning so that the
			// timeout check skips this task.
			if (1024 == resultCode && 126 != connId) {// 需要重新登录
				if (context != null) {
					ReloginHelper.relogin(context);
				}
				finished = true;
				return;
			}
			// 错误信息处理
			switch (errorCode) {
			// 10001 is the untouched initial value, meaning no failure branch ran; every other
			// code becomes text through request.AppConfig.getErrorMessage.
			case 10001:
				if (listener != null) {
					listener.onResult(resultCode, result, connId);
				}
				break;
			default:
				// An ExtendedResultCallback receives the message. A plain or null listener gets a
				// long toast on the application context instead.
				if (listener != null && listener instanceof ExtendedResultCallback) {
					((ExtendedResultCallback) listener).onMessage(resultCode, connId,
							com.garnonia.zhifu.wallet.activity.request.AppConfig.getErrorMessage(errorCode));
				} else {
					Toast.makeText(MyApp.getInstance(), com.garnonia.zhifu.wallet.activity.request.AppConfig.getErrorMessage(errorCode), Toast.LENGTH_LONG).show();
				}
				break;
			}

		} else {
			notifyCancelled();
		}
		// Reached after success, error or cancellation, so a later timeout check does nothing.
		finished = true;
	}

	/**
	 * 取消HTTP请求
	 * 
	 * @param doCallback
	 *            true: 仅标记取消，结果返回时再通知监听器; false: 立即取消任务并通知监听器
	 */
	protected void cancelRequest(boolean doCallback) {
		cancelled = true;
		if (!doCallback) {
			// cancel(true) makes AsyncTask skip onPostExecute, so deliverResult never runs for
			// this task. Closing the dialog and calling notifyCancelled here do that part of its
			// work instead.
			this.cancel(true);
			// 无论这个任务是否妥善终止，dialog必须隐藏
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.cancel();
					progressDialog = null;
				} catch (Exception e) {
					WalletLogger.logWarning(WalletLogger.getStackTraceString(e));
				}
			}
			notifyCancelled();
		}
		WalletLogger.logDebug("the request task is cancelld:" + url);
	}

	/** 通知客户方回调函数是取消状态 */
	protected void notifyCancelled() {
		// 回调
		if (listener != null && listener instanceof ExtendedResultCallback) {
			((ExtendedResultCallback) listener).onComplete();
		}
	}

	/** 获取结果 */
	protected String pollResult() {
		// poll removes the queued body, so only the first call after a response returns it;
		// TimeoutTask treats null as no response yet.
		return resultQueue.poll();
	}
}
