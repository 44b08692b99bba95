package com.garnonia.zhifu.wallet.activity.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The one HttpClient that the app's HTTP tasks share.
 */
public class HttpClientHolder {
	private static HttpClient httpClient;

	/**
	 * Several loads run at once against one host, so the pool allows 20 connections per host.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(40).build();
		}
		return httpClient;
	}
}
