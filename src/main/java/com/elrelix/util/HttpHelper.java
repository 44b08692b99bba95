package com.elrelix.util;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.constant.Constants;
import com.elrelix.model.OnHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 与采集服务器的通讯。Requests run on the caller's thread (the SDK calls from its pool threads).
 */
public class HttpHelper {

	public static String getConfigURL() {
		return onServer(Constants.CONGFIG_URL);
	}

	public static String getUploadLogURL() {
		return onServer(Constants.UPLOAD_LOG_URL);
	}

	public static String getUploadZipURL() {
		return onServer(Constants.UPLOAD_ZIP_URL);
	}

	/**
	 * The app's config.properties "server", when set, takes the place of the collector host.
	 */
	private static String onServer(String url) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = HttpHelper.class.getClassLoader().getResourceAsStream("config.properties");
			props.load(in);
		} catch (Exception e) {
			// no setting: the collector host stays
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		String server = props.getProperty("server", "");
		return TextUtils.isEmpty(server) ? url : url.replaceFirst("^\\w+://[^/]+/", server);
	}

	/**
	 * GET url; a JSON answer goes to onHttpFinish, anything else to onHttpError.
	 */
	public static void requestServerByGetMethod(String url, OnHttpListener listener) {
		listener.onHttpStart();
		JSONObject result;
		try {
			result = new JSONObject(send(url, null));
		} catch (Exception e) {
			TrackerLog.e("HttpHelper", "GET failed: " + e);
			listener.onHttpError();
			return;
		}
		listener.onHttpFinish(result);
	}

	/**
	 * POSTs the zipped logs; onHttpFinish gets the answer text.
	 */
	public static void upload(Context context, File file, String url, OnHttpListener listener) {
		listener.onHttpStart();
		String result;
		try {
			result = send(url, file);
		} catch (IOException e) {
			TrackerLog.e("HttpHelper", "upload failed: " + e);
			listener.onHttpError();
			return;
		}
		listener.onHttpFinish(result);
	}

	/**
	 * POSTs the zipped DOM tree and screenshot; the answer is not used.
	 */
	public static void uploadDomZip(Context context, File file, String url) {
		try {
			send(url, file);
		} catch (IOException e) {
			TrackerLog.e("HttpHelper", "dom upload failed: " + e);
		}
	}

	/**
	 * GET when file is null, else POST of the file's bytes with its name as fileName. Returns the
	 * answer text of a 200 answer and throws on any other.
	 */
	private static String send(String url, File file) throws IOException {
		if (file != null) {
			url += (url.contains("?") ? "&" : "?") + Constants.FILE_NAME + "=" + URLEncoder.encode(file.getName(), "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (file != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/zip");
				conn.setFixedLengthStreamingMode(file.length());
				OutputStream out = conn.getOutputStream();
				copy(new FileInputStream(file), out);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(conn.getInputStream(), answer);
			return answer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
