/*
 * Sends a configuration request as soon as it is constructed, through a ConfigRequestAction that
 * receives this object as its HTTP data handler; the scheduler passed in is only stored.
 */
package com.renronia.cron4j;

import it.sauronsoftware.cron4j.Scheduler;

import android.content.Context;

import com.pingan.paframe.util.http.HttpDataHandler;

/**
 * 开机启动，获取配置
 *
 */
public class ConfigFetcher implements HttpDataHandler {

    static final String logTag = ConfigFetcher.class.getSimpleName();

    private Scheduler scheduler;
    private Context context;
    // 数据访问相关
    private ConfigRequestAction requestAction;

    public ConfigFetcher(Context context, Scheduler scheduler) {
        this.scheduler = scheduler;
        this.context = context;

        // 数据访问
        requestAction = new ConfigRequestAction(this.context, this);

        requestAction.sendRequest();
    }

}
