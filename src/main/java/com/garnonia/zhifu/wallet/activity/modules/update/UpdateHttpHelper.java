/*
 * Sends one HTTP request for the update module and returns the response body only on a 200 status.
 * execute builds a GET with a URL-encoded query string for method type 1, or a POST with a UTF-8
 * form body for type 2. Relative paths are resolved against the web base URL from AppConfig. On a
 * transport error it broadcasts update info and returns null; executeChecked passes straight
 * through to execute.
 */
package com.garnonia.zhifu.wallet.activity.modules.update;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateHttpHelper {

	/**
	 * Shared base URL, overwritten from AppConfig at the start of every execute call, so the value
	 * here is replaced before use.
	 */
	public static String serverUrl = "http://203.0.113.118:8081/";
	public static HttpEntity execute(String url, ArrayList<BasicNameValuePair> paramList, int methodType) {
		// 建立Client
		HttpClient httpClient = new DefaultHttpClient();

		// 建立Client Method
		HttpUriRequest httpUriRequest = null;
		HttpResponse hRsp = null;
		HttpEntity responseEntity = null;

		// 根据Url调用服务器上相应的页面(URI-Resource Identifier)
		serverUrl = AppConfig.getInstance().getWebBaseUrl();
		
		WalletLogger.logDebug("update URL = " + serverUrl);
		switch (methodType) {
		case 1:
			// 创建httpUriRequest对象并指定请求方式
			StringBuffer buf;
			// A URL beginning with http is used as given; any other value is appended to the base
			// URL.
			if (url.indexOf("http") == 0) {
			    buf = new StringBuffer(url);
			} else {
			    buf = new StringBuffer(serverUrl + url);
			}

			if (paramList != null && !paramList.isEmpty()) {
				buf.append("?");
				try {
					// Each pair becomes name=value& with both parts UTF-8 encoded and a null value
					// written as empty; for a=1 and b=null the query becomes ?a=1&b= once the
					// trailing ampersand is removed.
					for (BasicNameValuePair param : paramList) {
						buf.append(URLEncoder.encode(param.getName(), "UTF-8")).append("=")
								.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8")).append("&");
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// 删除最后一个&
				buf.deleteCharAt(buf.length() - 1);
			}
			httpUriRequest = new HttpGet(buf.toString());
			break;
		case 2:
			// 创建httpUriRequest对象并指定请求方式
			if (url.indexOf("http") == 0) {
			    httpUriRequest = new HttpPost(url);
			} else {
			    httpUriRequest = new HttpPost(serverUrl + url);
			}
			if (paramList != null && !paramList.isEmpty()) {
				// 设置请求参数
				UrlEncodedFormEntity reqEntity = null;
				try {
					reqEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				((HttpPost) httpUriRequest).setEntity(reqEntity);
				
			}
			break;
		default:
			break;
		}

		try {

			hRsp = httpClient.execute(httpUriRequest);
		} catch (ClientProtocolException e) {
			// Either transport failure notifies listeners through the update broadcast before
			// returning null.
			AppUpdater.sendUpdateInfoBroadcast();
			WalletLogger.logDebug("++++++ ClientProtocolException");
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			return null;
		} catch (IOException e) {
			AppUpdater.sendUpdateInfoBroadcast();
			WalletLogger.logDebug("++++++ IOException");
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		// 从响应对象中获取返回实体
		if (hRsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			responseEntity = hRsp.getEntity();
		} else {
			httpClient.getConnectionManager().shutdown();
		}
		return responseEntity;
	}

	public static HttpEntity executeChecked(String url, ArrayList<BasicNameValuePair> paramList, int methodType)
			throws IOException {
		return execute(url, paramList, methodType);
	}
}
