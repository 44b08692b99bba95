/*
 * Runs the splash screen that sends the user on to the walkthrough or to login. It reads
 * need_guide from the "guide" preferences, which GuideActivity sets false, and sends users still
 * needing the guide to GuideActivity. Otherwise onStart waits splashDelay ms, marks the app
 * running and opens LoginActivity. onCreate also picks the built-in splash layout or a stored
 * downloaded image by saved version code. onResume has versionHandler start
 * SplashImageDownloadTask with the screen size and that version code, and onCreate must fill
 * displayMetrics and splashVersionCode before then.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 闪屏页面
 */
public class LoadingActivity extends Activity {

    /**
     * Milliseconds onStart waits before opening login.
     */
    private final int splashDelay = 2000;

    /**
     * A version code of this value or lower selects the built-in splash layout; it is also the
     * default and the value reset to when the image file is missing.
     */
    private final int minSplashVersion = 1;

    private SharedPreferences prefs = null;

    private DisplayMetrics displayMetrics;

    private int splashVersionCode = minSplashVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("guide",
                Context.MODE_PRIVATE);

        boolean needGuide = prefs.getBoolean("need_guide", true);

        // 如果需要引导页
        if (needGuide) {
            Intent gotoGuideActivity= new Intent(this, GuideActivity.class);
            startActivity(gotoGuideActivity);
            finish();
        }

        // If MyApp already reports the app as running, login is opened at once.
        if (MyApp.getInstance().isAppRunning()) {
            goToLogin();
        }

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Read here so that the download task started from onResume receives the version now on
        // screen.
        splashVersionCode = prefs.getInt("key_splash_version_code", minSplashVersion);

        WalletLogger.logInfo("Current splash image version code: " + splashVersionCode);

        // A stored 1 or no stored value selects loading_home; a stored 3 selects the dynamic
        // layout backed by the saved image file.
        if (splashVersionCode <= minSplashVersion) {
            setContentView(R.layout.loading_home);
        } else {
            setContentView(R.layout.loading_dynamic_home);

            LinearLayout bgLL = (LinearLayout) findViewById(R.id.linearlayout_loading_splashimage);

            // Dynamic settings
            // 使用本地保存的闪屏页图片作为背景
            File image = ImageCategory.getFile(ImageCategory.ImageKind.APPCENTER, "splash_image");

            // A missing file falls back to the built-in layout and resets the stored version to 1.
            // The next launch and the download task then start from the built-in image.
            if (null != image && image.exists()) {

                FileInputStream in = null;
                try {
                    in = new FileInputStream(image);
                    Bitmap bgImg = BitmapFactory.decodeStream(in);

                    bgLL.setBackgroundDrawable(new BitmapDrawable(bgImg));
                } catch (FileNotFoundException e) {
                    // If opening the file fails, the dynamic layout is replaced by the built-in
                    // one, but the stored version is kept.
                    setContentView(R.layout.loading_home);
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the stream whether or not decoding succeeded.
                    if (null != in) {
                        try {
                            in.close();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }
            } else {
                setContentView(R.layout.loading_home);

                prefs.edit().putInt("key_splash_version_code", minSplashVersion).commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a value written while this activity was stopped is seen.
        boolean needGuide = prefs.getBoolean("need_guide", true);

        if (!needGuide) {

            Handler gotoLoginHandler = new Handler();

            gotoLoginHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    MyApp.getInstance().setAppRunning(true);
                    goToLogin();
                }
            }, splashDelay);
        } else {
            Intent gotoGuideActivity= new Intent(this, GuideActivity.class);
            startActivity(gotoGuideActivity);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        versionHandler.sendEmptyMessage(-1);
    }

    private void goToLogin() {
        Intent gotoLoginActivity = new Intent(this, LoginActivity.class);
        startActivity(gotoLoginActivity);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        switch (keyCode) {
        // Back is consumed and ignored, so the splash is left only by the timed login or by the
        // guide redirect.
        case KeyEvent.KEYCODE_BACK:

            result = true;

            break;
        default:
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 启动闪屏页版本检查异步任务的处理器
     **/
    private Handler versionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The handler is created along with the activity on the main thread, so this runs on
            // the UI thread; the message's what value is not read.
            String webBaseUrl = AppConfig.getInstance().getWebBaseUrl();

            // Screen height is passed before width, together with the current splash version, the
            // base URL and the signed version JSON URL built from it.
            SplashImageDownloadTask downloadJSON = new SplashImageDownloadTask(displayMetrics.heightPixels, displayMetrics.widthPixels, splashVersionCode, webBaseUrl,
                    webBaseUrl + "youqian/ver/android_version.signed.json");

            // Before Honeycomb, execute() already ran tasks in parallel. On later versions
            // execute() runs tasks one at a time, so the thread pool executor lets this task run
            // without waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                downloadJSON.execute();
            } else {
                downloadJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

    };

}
