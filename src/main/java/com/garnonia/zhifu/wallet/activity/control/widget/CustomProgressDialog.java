/*
 * Shows a centred, themed dialog whose layout holds an image with a frame animation, starting the
 * animation when window focus changes and stopping it on dismiss.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.R;

public class CustomProgressDialog extends Dialog {

    private Context context = null;
    private AnimationDrawable loadingAnimation;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        this.context = context;
        this.setContentView(R.layout.d_customprogressdialog);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs on both focus gain and focus loss and restarts the animation each time; the image's
        // background must be an AnimationDrawable, or the cast fails.
        ImageView loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
        loadingAnimation = (AnimationDrawable) loadingImageView.getBackground();
        loadingAnimation.start();
    }

    @Override
    public void dismiss() {
        // This stays null until the first focus change, so a dialog dismissed before then has
        // nothing to stop.
        if(loadingAnimation != null) {
            loadingAnimation.stop();
        }
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
