package com.garnonia.zhifu.wallet.activity.message;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of a registration in progress, and the one the user is on, so that login can
 * send the user back to it and the last step can close them all.
 */
public class ActivityStack {

    private static ActivityStack instance;
    private final List<Activity> activities = new ArrayList<Activity>();
    private Activity current;

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Takes the newest screen off the stack, without finishing it. The user has left the
     * registration (its gesture step went home), so no screen of it is current any more.
     */
    public Activity pop() {
        current = null;
        return activities.isEmpty() ? null : activities.remove(activities.size() - 1);
    }

    public void setCurrent(Activity activity) {
        current = activity;
    }

    public Activity getCurrent() {
        return current;
    }

    /** Forgets every screen, without finishing them. */
    public void clear() {
        activities.clear();
    }

    /** Finishes every screen on the stack and empties it. */
    public void finishAll() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
