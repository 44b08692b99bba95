package com.garnonia.zhifu.wallet.activity.tool;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast: one toast whose text can be changed while it shows. A duration of 1 is long,
 * 0 short, as for Toast.
 */
public class CustomToast {

    private final Toast toast;

    private CustomToast(Toast toast) {
        this.toast = toast;
    }

    public static CustomToast makeToast(Context context, String text, int duration) {
        return new CustomToast(Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    public void setText(String text) {
        toast.setText(text);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
