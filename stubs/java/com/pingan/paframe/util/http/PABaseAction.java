/*
 * The reply never reaches the caller: status and body, or the exception, only go to the error log,
 * with 15 s connect and 30 s read timeouts.
 */
package com.pingan.paframe.util.http;

import android.content.Context;

import com.pingan.paframe.util.log.PALog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the PAFrame library's HTTP action (no public artifact): sends a request with a GET
 * on its own thread and logs the answer under the request's connection id.
 */
public class PABaseAction {
    private static final String TAG = "PABaseAction";
    protected Context context;

    public PABaseAction(Context context) {
        this.context = context;
    }

    public void sendOtherRequest(final Request request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    conn.disconnect();
                    PALog.e(TAG, request.connectionId + " " + code + ": " + body.toString("UTF-8"));
                } catch (Exception e) {
                    PALog.e(TAG, request.connectionId + " failed: " + e);
                }
            }
        }).start();
    }
}
