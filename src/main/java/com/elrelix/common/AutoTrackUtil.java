/*
 * Forwards host-activity lifecycle, touch and business-logging events as local broadcasts, and
 * connects receivers, a crash handler and device info through one shared instance. register has to
 * run first. It subscribes the receiver to every action in the actions array on the
 * LocalBroadcastManager and to the system connectivity action on the application context, and it
 * installs this object as the default uncaught-exception handler. The lifecycle hooks,
 * dispatchTouchEvent and the two logging methods only send intents that reach those receivers.
 * updateActivity keeps a weak reference to the latest created or resumed activity, which
 * getTopActivity returns.
 */
package com.elrelix.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.elrelix.constant.Constants;
import com.elrelix.constant.MsgCodeConstants;
import com.elrelix.logagent.SystemExceptionHandler;
import com.elrelix.model.DeviceInfo;
import com.elrelix.util.UTDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoTrackUtil implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly, so the null branch in getInstance runs only if this field is cleared.
     */
    private  static  AutoTrackUtil instance = new AutoTrackUtil();

    public static AutoTrackUtil getInstance() {
        if (instance == null) {
            instance = new AutoTrackUtil();
        }
        return instance;
    }

    @Deprecated
    public static String deviceID = "";

    /**
     * On the first call, while the shared static is empty, it is filled from UTDevice. Later calls
     * return the cached value whatever context is passed.
     */
    public String getDeviceID(Context context) {

        if (TextUtils.isEmpty(deviceID)) {
            deviceID = UTDevice.getUtdid(context);
        }
        return deviceID;
    }


    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * 用WeakReference弱引用持有Activity实例
     */
    private WeakReference<Activity> mReference;

    /**
     * Receivers get the create action with no extras, and the activity becomes the one
     * getTopActivity returns.
     */
    public void onCreate(Activity activity) {
        Intent intent = new Intent(MsgCodeConstants.FRAMEWORK_ACTIVITY_CREATE);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        updateActivity(activity);
    }

    /**
     * The steps run in the reverse order from onCreate: the activity is recorded first, then the
     * resume action is broadcast.
     */
    public void onReusme(Activity activity) {
        updateActivity(activity);
        Intent intent = new Intent(MsgCodeConstants.FRAMEWORK_ACTIVITY_RESUME);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Intent intent = new Intent(MsgCodeConstants.FRAMEWORK_WINDOW_FOCUS_CHANGED);
        // The focus flag rides in an extra whose key is the action string itself.
        intent.putExtra(MsgCodeConstants.FRAMEWORK_WINDOW_FOCUS_CHANGED, hasFocus);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void onPause(Activity activity) {
        Intent intent = new Intent(MsgCodeConstants.FRAMEWORK_ACTIVITY_PAUSE);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void dispatchTouchEvent(Activity activity,MotionEvent ev) {

        int action = ev.getAction();
        // Only ACTION_DOWN and ACTION_UP pass, so one tap yields two VIEW_CLICK broadcasts; moves
        // and cancels are dropped. The MotionEvent itself is attached as a Parcelable extra.
        if (action == ev.ACTION_DOWN || action == ev.ACTION_UP) {
            Intent intent = new Intent(MsgCodeConstants.FRAMEWORK_VIEW_CLICK);
            intent.putExtra(MsgCodeConstants.FRAMEWORK_VIEW_CLICK,ev);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * <br>接入方业务埋点方法
     * @param context
     * @param key
     * @param twosplitKey
     * @param twosplitVal
     */
    public void writeBusinessLog(Context context, String key, String twosplitKey,String twosplitVal){
        // Same extras as sendLog. Only the action differs, which lets receivers choose between
        // queued and immediate handling.
        Intent intent = new Intent(MsgCodeConstants.BUSSINESS_LOG);
        intent.putExtra(Constants.BUSSINESS_KEY, key);
        intent.putExtra(Constants.BUSSINESS_SUBKEY, twosplitKey);
        intent.putExtra(Constants.BUSSINESS_VALUE, twosplitVal);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * <br>接入方业务埋点方法,立即上传
     * @param context
     * @param key
     * @param twosplitKey
     * @param twosplitVal
     */
    public void sendLog(Context context, String key, String twosplitKey, String twosplitVal){
        Intent intent = new Intent(MsgCodeConstants.IMMEDIATE_LOG);
        intent.putExtra(Constants.BUSSINESS_KEY, key);
        intent.putExtra(Constants.BUSSINESS_SUBKEY, twosplitKey);
        intent.putExtra(Constants.BUSSINESS_VALUE, twosplitVal);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setUserID(String userID) {
        // Stored in the DeviceInfo singleton. SplitLogTask reads it back and Base64-encodes it
        // into every record.
        DeviceInfo.getInstance().setUserID(userID);
    }

    public void register(Context ctx, BroadcastReceiver receiver) {
        // The list keeps each receiver once, but the filter registrations below are repeated on
        // every call with the same receiver.
        if (!mReceivers.contains(receiver)) {
            mReceivers.add(receiver);
        }
        // Kept so unRegister can remove the local registrations later.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        for (int i = 0; i < actions.length; i++) {
            IntentFilter filter = new IntentFilter(actions[i]);
            mLocalBroadcastManager.registerReceiver(receiver, filter);
        }
        // This goes through the system broadcast path, not the local manager, so unRegister does
        // not remove it.
        ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter(MsgCodeConstants.NETWORK_STATE));
        //添加Crash日志
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If register runs a second time, this check stops the instance from saving itself as the
        // previous handler, which would make uncaughtException call itself.
        if (currentHandler != this) {
            mDefaultExceptionHandler = currentHandler;
        }
        SystemExceptionHandler exceptionHandler = SystemExceptionHandler.getInstance();
        // Initialized before the takeover so crash details can be written once uncaughtException
        // fires.
        exceptionHandler.init(ctx);
        Thread.setDefaultUncaughtExceptionHandler(this);
        DeviceInfo.createInstance(ctx);
    }

    public WeakReference<Activity> getTopActivity() {
        return mReference;
    }

    /**
     * Holds only the latest activity, and only weakly, so it can still be collected. Callers of
     * getTopActivity must handle both a null reference (before the first update) and a cleared
     * referent.
     */
    public void updateActivity(Activity activity) {
        if (mReference != null) {
            mReference.clear();
            mReference = null;
        }
        mReference = new WeakReference<Activity>(activity);
    }

    public void unRegister() {
        // Removes only local registrations. Clearing the list lets a later register add the
        // receivers again.
        if (mLocalBroadcastManager != null) {
            for (BroadcastReceiver receiver : mReceivers) {
                mLocalBroadcastManager.unregisterReceiver(receiver);
            }
        }
        mReceivers.clear();

    }

    /**
     * 判断当前app是否在后台
     * @param context
     * @return
     */
    public boolean isBackground(Context context) {
        // Reads the single most recent task and reports background when its top activity belongs
        // to another package. An empty list counts as foreground. Since Android 5.0,
        // getRunningTasks returns only the caller's own tasks.
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(1);
        if (!runningTaskInfoList.isEmpty()) {
            ComponentName topActivity = runningTaskInfoList.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<BroadcastReceiver> mReceivers = new ArrayList<>();

    /**
     * The actions that register subscribes to locally. USERLEAVEHINT and INITED are not listed.
     */
    private String[] actions = {
            MsgCodeConstants.FRAMEWORK_ACTIVITY_CREATE,
            MsgCodeConstants.FRAMEWORK_ACTIVITY_PAUSE,
            MsgCodeConstants.FRAMEWORK_ACTIVITY_RESUME,
            MsgCodeConstants.FRAMEWORK_WINDOW_FOCUS_CHANGED,
            MsgCodeConstants.FRAMEWORK_VIEW_CLICK,
            MsgCodeConstants.BUSSINESS_LOG,
            MsgCodeConstants.IMMEDIATE_LOG,
    };

    /**
     * Set in register to the handler that was in place before this one.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The crash is saved to file first and then passed to the previous handler, so the
        // platform's normal crash handling still follows.
        SystemExceptionHandler.getInstance().saveConnInfoToFile(ex, ex.getClass().getSimpleName());
        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }
}
