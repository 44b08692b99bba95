/*
 * Scans a code and hands its text back to whichever activity started this one. refreshState or
 * surfaceCreated opens the camera through initCamera, which creates the CaptureHandler returned by
 * getHandler. onPause quits that handler and closes the camera. handleDecode puts non-empty text
 * in the result under RESULT_KEY with RESULT_OK, and the activity finishes after every decode.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.IOException;
import java.util.Vector;

public class GeneralCaptureActivity extends GeneralStructuralActivity implements SurfaceHolder.Callback,
        CaptureHandler.Host {

    /**
     * Extra key under which the decoded text is returned. Callers read it from the result Intent's
     * extras.
     */
    public static String RESULT_KEY = "result";
    private CaptureHandler captureHandler;

    private ViewfinderView viewfinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. refreshState uses it to decide
     * whether to open the camera now or wait for the surface.
     */
    private boolean hasSurface;

    /**
     * These fields and characterSet are only ever assigned null, so CaptureHandler receives null
     * formats and a null character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private TextView titleText;

    private InterceptLinearLayout backLayout;

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_capture);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(MyApp.getInstance().getString(R.string.qrcode_scan));
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        // Initialised here, before initCamera reaches CameraManager through getInstance.
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void refreshState() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A surface kept from before the pause does not fire surfaceCreated again, so the camera
        // is opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

    }

    @Override
    public void onMessage(int s) {
    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if (captureHandler != null) {
            captureHandler.quit();
            // Clearing the handler lets initCamera create a new one the next time the camera opens.
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is shut down only when the activity is destroyed, not when it pauses.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * 处理扫描结果
     */
    public void handleDecode(Result result, Bitmap barcode) {
        inactivityTimer.onActivity();
        String resultString = result.getText();
        // Empty text shows a message and sets no result, so the caller gets the default cancelled
        // result.
        if (resultString.equals("")) {
            showMessageDialog("Scan failed!");
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(RESULT_KEY, resultString);
            resultIntent.putExtras(bundle);

            setResult(RESULT_OK, resultIntent);
            WalletLogger.logDebug("scan result = " + resultString);

        }
        // finish runs for both branches, so one decode ends the activity whether or not it
        // produced text.
        finish();

    }

    /**
     * Camera errors are reported to the user. No CaptureHandler is created, and getHandler returns null.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            WalletLogger.logDebug("open camera failed: " + ioe);
            showMessageDialog("Camera unavailable!");
            return;
        } catch (RuntimeException e) {
            WalletLogger.logDebug("open camera failed: " + e);
            showMessageDialog("Camera unavailable!");
            return;
        }
        // The handler is reused across later initCamera calls, and only onPause clears it.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }
}
