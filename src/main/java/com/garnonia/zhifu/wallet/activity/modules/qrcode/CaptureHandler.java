/*
 * The constructor sets up a background decode thread, starts the camera preview and requests the
 * first frame for that thread. Each frame is decoded with zxing there. The outcome is posted back
 * to this handler on the main looper: a failure requests the next frame, and a success goes to the
 * host. A success requests no further frame, so the loop ends there. quit stops the preview and
 * the thread and silences this handler.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码界面的解码Handler：开始预览后逐帧请求预览画面，在解码线程用zxing解码，
 * 成功时在主线程回调handleDecode，失败时请求下一帧。
 */
public final class CaptureHandler extends Handler {

    /** The scanning screen the results go to. */
    public interface Host {
        void handleDecode(Result result, Bitmap barcode);

        void drawViewfinder();
    }

    /**
     * DECODE goes to decodeHandler on the decode thread; the other two come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final Host host;
    /**
     * Used only from the decode thread, which is why decodeWithState and reset need no locking.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Set false by quit, so a result a decode posts after quitting is ignored.
     */
    private boolean running = true;

    /**
     * Null formats decode every format zxing reads; a null character set lets zxing guess.
     */
    public CaptureHandler(Host host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Bound to the main looper, so the host callbacks run on the UI thread whichever thread
        // builds this.
        super(Looper.getMainLooper());
        this.host = host;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // An empty vector is treated like null.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        // The thread must be started first, because HandlerThread.getLooper returns null for an
        // unstarted thread.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // The preview must be running before requestPreviewFrame, which otherwise ignores the
        // request.
        CameraManager.getInstance().startPreview();
        host.drawViewfinder();
        CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
    }

    /** Runs on the decode thread: the Y plane of the NV21 frame is the luminance. */
    private void decode(byte[] data, int width, int height) {
        // The whole frame is used as the crop, with no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs after every frame, success or not, so no state carries into the next decode.
            reader.reset();
        }
        if (result != null) {
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            // Posted from the decode thread onto this handler's main looper.
            obtainMessage(DECODE_SUCCEEDED, new Object[] { result, barcode }).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
        case DECODE_SUCCEEDED:
            Object[] decoded = (Object[]) msg.obj;
            host.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
            break;
        case DECODE_FAILED:
            // A failed frame immediately asks for the next one; this is the scanning loop.
            CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
            break;
        default:
            break;
        }
    }

    public void quit() {
        running = false;
        CameraManager.getInstance().stopPreview();
        // Quitting the looper discards DECODE messages still queued for it. The two removeMessages
        // calls drop outcomes already posted here.
        decodeThread.quit();
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
