/*
 * Builds request URLs from the host and paths held by AppConfigManager and queues one request for
 * the ganp path. The URL parts are copied once in the constructor, so later reads see those copies
 * only.
 */
package com.renronia.cron4j;

import android.content.Context;
import android.text.TextUtils;

import com.pingan.paframe.util.http.HttpDataHandler;
import com.pingan.paframe.util.http.PABaseAction;
import com.pingan.paframe.util.http.Request;

import java.util.HashMap;

/**
 * Http请求
 */
public class ConfigRequestAction extends PABaseAction {

    private static String logTag = ConfigRequestAction.class.getSimpleName();
    private HttpDataHandler handler;
    private String host = null;
    private String uansUrl = null;
    private String ganUrl = null;
    private String ganpUrl = null;

    public ConfigRequestAction(Context context,
                               HttpDataHandler httpDataHandler) {
        super(context);
        handler = httpDataHandler;
        // 初始化URL
        if (TextUtils.isEmpty(host)) {
            AppConfigManager config = AppConfigManager.getInstance(context);
            host = config.getHostUrl();
            uansUrl = config.getUansUrl();
            ganUrl = config.getGanUrl();
            ganpUrl = config.getGanpUrl();
        }
    }

    public String buildUrl(String path) {
        return buildUrl(path, null);
    }

    public String buildUrl(String path, HashMap<String, String> params) {
        // This is plain concatenation: host H, path /p and params {k=v} give H/p?k=v, and with no
        // usable params no question mark is added.
        StringBuilder sb = new StringBuilder(host).append(path);
        String query = CronUtils.buildQuery(params);
        if (!CronUtils.isEmpty(query)) {
            sb.append("?").append(query);
        }
        return sb.toString();
    }

    public void sendRequest() {
        // 获取Ganp
        Request reqChannel = new Request();
        reqChannel.request_type = 102;
        reqChannel.url = buildUrl(ganpUrl);
        reqChannel.connectionId = 1001;
        // Caching is turned off for this request before it is handed to the base action.
        reqChannel.isCache = false;
        this.sendOtherRequest(reqChannel);
    }
}
