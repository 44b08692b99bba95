/*
 * Handles three broadcasts. Boot completion starts the background service if it is not already
 * running. A message action forwards a message to its target app. A listener action replays the
 * last message to a registered callback. The message text and the callback are static, so they
 * outlive the receiver instance created for each broadcast and link the send and listen paths. A
 * message must arrive through the message action before the listener action has anything to
 * deliver.
 */
package com.renronia.cron4j;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pingan.paframe.util.log.PALog;

/**
 * 开机启动的接收器
 */
public class BootReceiver extends BroadcastReceiver {

    private static String logTag = BootReceiver.class.getSimpleName();

    private static OnMessageListener messageListener;

    /**
     * Holds the last message text taken from a message broadcast; it starts empty, and
     * notifyListener does nothing while it is empty.
     */
    public static String message="";

    public interface OnMessageListener {
        public void onMessage(String message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 开机启动服务
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (!CronUtils.isServiceRunning(context)) {
                PALog.e(logTag, "-------开机服务已经启动----------");
                // 消息服务
                Intent myIntent = new Intent(context, BootService.class);
                myIntent.setAction("com.renronia.cron4j.BootService");
                context.startService(myIntent);
            }
        }

        // 推送消息
        if ("com.renronia.action.MassageReceiver".equals(intent.getAction())) {
            PALog.e(logTag, "-------sendMessage----------");
            sendMessage(context, intent);
        }
        // 监听消息
        if ("com.renronia.action.LISTENER".equals(intent.getAction())) {
            PALog.e(logTag, "-------messageLisener----------");
            notifyListener(context, intent);
        }
    }

    public void notifyListener(Context mContext, Intent mIntent) {
        if (mIntent != null && messageListener != null && !CronUtils.isEmpty(message)) {
            messageListener.onMessage(message);
        }
    }

    /**
     * Reads the message and packageName extras, then starts the target app in one of two ways. If
     * some running task has that package as both its top and base activity, it uses an implicit
     * intent with the action named in the configuration. Otherwise it uses the package's launcher
     * intent, which is null when the app is not installed. The message and package extras are
     * attached only when the message is non-empty, and the listener is told in either case.
     */
    public void sendMessage(Context mContext, Intent mIntent) {
        Intent intent = null;
        if (mIntent != null) {
            this.message = mIntent.getStringExtra("message");
            String packageName = mIntent.getStringExtra("packageName");
            Log.e(logTag, "packageName:" + packageName);

            if (CronUtils.isAppOnTop(packageName, mContext)) {
                intent = new Intent();
                if (intent != null && !CronUtils.isEmpty(message)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setAction(AppConfigManager.getInstance(mContext).getActionName());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("message", message);
                    intent.putExtra("packageName", packageName);
                }
            }else{
                intent = CronUtils.getLaunchIntent(packageName, mContext);
                if (intent != null && !CronUtils.isEmpty(message)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra("message", message);
                    intent.putExtra("packageName", packageName);
                }
            }

            PALog.e(logTag, "sendMessage :" + message);
            if (intent != null) {
                mContext.startActivity(intent);
            }
            if (messageListener != null) {
                messageListener.onMessage(message);
            }
        }
    }

    public static void setOnMessageListener(OnMessageListener oml){
        messageListener=oml;
    }


}
