package com.garnonia.zhifu.wallet.activity.net;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * The one HttpClient that the app's HTTP tasks share: Android's own Apache client, as
 * UpdateHttpHelper uses it.
 */
public class HttpClientHolder {
	private static HttpClient httpClient;

	/**
	 * Several loads run at once against one host, so the pool allows 20 connections per host.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			DefaultHttpClient plain = new DefaultHttpClient();
			HttpParams params = plain.getParams();
			ConnManagerParams.setMaxTotalConnections(params, 40);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
					plain.getConnectionManager().getSchemeRegistry()), params);
		}
		return httpClient;
	}
}
