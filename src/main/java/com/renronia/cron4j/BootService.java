/*
 * A started, unbound service that, on its first start, creates a ConfigFetcher; the fetcher sends
 * a configuration request and is handed the service's cron4j scheduler. The started flag keeps
 * repeated start commands to the same instance from sending the request again. When the service is
 * destroyed, it stops the scheduler and issues a new start command for itself.
 */
package com.renronia.cron4j;

import it.sauronsoftware.cron4j.Scheduler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pingan.paframe.PAFrameConfig;
import com.pingan.paframe.util.log.PALog;

/**
 * 开机服务
 */
public class BootService extends Service {
    private static String logTag = BootService.class.getSimpleName();
    // schedule
    private Scheduler scheduler;

    // 标记scheduler是否已经启动
    private boolean started = false;

    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        started = false;
        stopScheduler();
        scheduler = new Scheduler();
        PALog.e(logTag, "BootService onCreate is begin...");
    }



    @Override
    public void onDestroy() {
        stopScheduler();
        //Service被系统杀死时重启服务
        Intent myIntent=new Intent(this, BootService.class);
        myIntent.setAction("com.renronia.cron4j.BootService");
        startService(myIntent);
        PALog.e(logTag,"onDestroy中重新启动服务");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each startService call reaches onStart while the instance lives, so this flag limits the
        // fetch to the first one.
        if (!started) {
            new ConfigFetcher(context, scheduler);
            started = true;
        }
        PALog.e(logTag, "BootService onStart is begin...");
    }

    /**
     * destory scheduler
     */
    public void stopScheduler() {
        // The cron4j scheduler's stop throws IllegalStateException when it was never started; that
        // case is swallowed, so stopping an idle scheduler does nothing.
        try {
            if (scheduler != null) {
                scheduler.stop();
            }
        } catch (IllegalStateException e) {
        }

    }

    /**
     * 任务开机启动
     *
     * @param ctx
     */
    public static void launch(Context ctx) {
        // PAFrameConfig is configured on every call, before the running check, even when the
        // service is already up.
        PAFrameConfig.config(ctx);
        if (!CronUtils.isServiceRunning(ctx)) {
            // 消息服务
            Intent myIntent = new Intent(ctx, BootService.class);
            myIntent.setAction("com.renronia.cron4j.BootService");
            ctx.startService(myIntent);
            System.out.println(logTag + "任务已经开启。");
        }
    }

}
