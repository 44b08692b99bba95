/*
 * Static helpers used by the receiver, service and request code. They provide a null-or-empty
 * string check and a query string builder. They also query the activity and package managers to
 * tell whether the boot service is running, whether an app owns a running task, and how to launch
 * an installed app.
 */
package com.renronia.cron4j;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CronUtils {
    private static String tagName = CronUtils.class.getSimpleName();
    private static final String logTag=CronUtils.class.getSimpleName();
    public static boolean enabled=true;

    public CronUtils() {
    }

    public static boolean isEmpty(String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        return false;

    }

    /**
     * 当前Service是否启动
     *
     * @param mContext
     * @return
     */
    public static boolean isServiceRunning(Context mContext) {
        // Only the first 100 running services are checked, by exact class name, so renaming or
        // moving BootService means changing the string below.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceList = activityManager
                .getRunningServices(100);
        for (ActivityManager.RunningServiceInfo service : runningServiceList) {
            String serviceName = service.service.getClassName().toString();
            if (serviceName.equals("com.renronia.cron4j.BootService")) {
                isRunning = true;
                break;

            }
        }
        return isRunning;

    }

    /**
     * Returns null for a null or empty map. Entries with an empty key or value are skipped, and
     * the rest are joined with & without encoding, in map iteration order. So {a=1, b=, c=3} gives
     * a=1&c=3, and a map whose entries are all skipped gives an empty string.
     */
    public static String buildQuery(Map<String, String> params) {

        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // This is set after the first kept pair, so & goes only between pairs.
        boolean first = false;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (CronUtils.isEmpty(name) || CronUtils.isEmpty(value)) {
                continue;
            }
            if (first) {
                sb.append("&");
            } else {
                first = true;
            }
            sb.append(name).append("=").append(value);
        }

        return sb.toString();
    }

    /**
     * app是否在最前段显示
     *
     * @param packageName
     * @param mContext
     * @return
     */
    public static boolean isAppOnTop(String packageName, Context mContext) {
        // Checks up to 100 running tasks and returns true if any of them, not only the front one,
        // has both its top and base activity in the package.
        boolean isTop = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager
                .getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo ti : list) {
            if (ti.topActivity.getPackageName().equals(packageName)
                    && ti.baseActivity.getPackageName().equals(packageName)) {
                isTop = true;
                break;

            }
        }
        return isTop;
    }

    /**
     * 获取启动Intent
     *
     * @param packageName
     * @param mContext
     * @return
     */
    public static Intent getLaunchIntent(String packageName, Context mContext) {
        // Returns null when the name is empty, when no installed package has that name, or when
        // the package has no launcher activity.
        Intent launchIntent = null;
        boolean isExist = false;

        if (!CronUtils.isEmpty(packageName)) {
            PackageManager packageManager = mContext.getPackageManager();
            List<PackageInfo> packlist = packageManager
                    .getInstalledPackages(0);
            if (packlist != null) {
                for (PackageInfo info : packlist) {
                    if (packageName.equals(info.packageName)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist) {
                launchIntent = packageManager
                        .getLaunchIntentForPackage(packageName);
            }
        }

        return launchIntent;
    }
}
