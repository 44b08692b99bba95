/*
 * A singleton set up once through init holds at most one camera. The expected order is openDriver,
 * then startPreview, then requestPreviewFrame; each step is ignored when the previous state is
 * missing. Every requestPreviewFrame arms a one-shot callback that delivers a single frame to the
 * given handler. stopPreview and closeDriver clear any pending request.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开、预览，并把预览帧（宽、高、数据）交给请求它的Handler。
 */
public final class CameraManager {

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static CameraManager cameraManager;

    private Camera camera;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;

    /**
     * One-shot: each requested frame goes to the handler once, as message (what, width, height,
     * NV21 bytes).
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            if (handler != null) {
                // Cleared before sending, so each request yields exactly one message, and frames
                // arriving without a new request are dropped.
                previewHandler = null;
                // The size is read when the frame arrives; it travels in arg1 and arg2.
                Camera.Size size = camera.getParameters().getPreviewSize();
                handler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
            }
        }
    };

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager getInstance() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            // Camera.open returns null on a device without a back-facing camera; that case becomes
            // an IOException.
            if (camera == null) {
                throw new IOException("no camera");
            }
            // The surface is bound only when the camera is first opened; a later call with the
            // camera already open changes nothing.
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Release resets the flags, so a later openDriver and startPreview start from a clean
            // state.
            previewing = false;
            previewHandler = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The pending one-shot callback is dropped before the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    public void requestPreviewFrame(Handler handler, int message) {
        // Requests made while no preview is running are ignored, so the caller's handler never
        // hears back.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }
}
