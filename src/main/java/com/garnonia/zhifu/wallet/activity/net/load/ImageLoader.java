/*
 * Entry point that binds image views to cache keys, serves bitmaps from the engine's memory cache,
 * and hands misses, file downloads and uploads to the shared ImageLoaderEngine as tasks. A single
 * lazily built instance owns one engine, so pending marks, view bindings and the memory cache are
 * shared by every caller. Display requests go through buildCacheKey and then showImage. Download
 * and upload requests are dropped while the same url or file path is still marked pending. The
 * marks are removed by the tasks when they finish.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.net.callback.BitmapProcessor;
import com.garnonia.zhifu.wallet.activity.net.callback.DownloadListener2;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 图片下载
 *
 */
public class ImageLoader {

    /**
     * volatile makes the double-checked null test in getInstance see a fully built instance from
     * any thread.
     */
    private volatile static ImageLoader instance;
    private ImageLoaderEngine engine;


    /**
     * Returns singleton class instance
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }


    protected ImageLoader() {
        engine = new ImageLoaderEngine();
    }

    /**
     * @param uri 缓存key
     * @return 内存缓存中可用的图片，没有时为null
     */
    public BitmapDrawable getFromMemory(String uri) {
        // A cached drawable whose bitmap is missing or recycled counts as a miss, so callers never
        // get a recycled bitmap.
        BitmapDrawable bd = engine.memoryCache.get(uri);
        if (bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
            return bd;
        }

        return null;
    }

    /**
     * @param uri      Download url
     * @param defaultResourceId    default image resource id
     */
    public void displayImage(ImageKind type, String uri, ImageView imageView, int defaultResourceId, Handler handler, ImageLoadingListener listener, BitmapProcessor processor, boolean onUiThread) {

        String key = buildCacheKey(uri, processor);
        // Uses a 200 by 200 target size for the loaded bitmap.
        showImage(type, uri, key, imageView, defaultResourceId, handler, listener, processor, onUiThread, 200, 200);
    }

    /**
     * @param uri      Download url
     * @param defaultResourceId    default image resource id
     */
    public void displayImage(ImageKind type, String uri, ImageView imageView, int defaultResourceId, Handler handler, ImageLoadingListener listener, BitmapProcessor processor) {

        String key = buildCacheKey(uri, processor);
        // Same as the overload above with onUiThread false, so results go through the handler.
        showImage(type, uri, key, imageView, defaultResourceId, handler, listener, processor, false, 200, 200);
    }

    public void displayImage(ImageKind type, String uri, ImageView imageView, int defaultResourceId, Handler handler, ImageLoadingListener listener, BitmapProcessor processor, boolean onUiThread, int newWidth, int newHeight) {

        String key = buildCacheKey(uri, processor);
        showImage(type, uri, key, imageView, defaultResourceId, handler, listener, processor, onUiThread, newWidth, newHeight);
    }


    private void showImage(ImageKind type, final String url, final String key, final ImageView imageView, final int defaultResourceId, Handler handler, final ImageLoadingListener listener, final BitmapProcessor processor, boolean onUiThread, int... sz) {
        // The view is checked before the url so even an invalid url with a null view throws.
        if (imageView == null) {
            throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
        }
        // 1. uri
        if (!TextUtils.isEmpty(url) && isUrl(url)) {
            // The view is bound before any work starts, so a later request for the same view
            // replaces this key and makes earlier results stale.
            engine.bindViewKey(imageView, key);
            // The listener is called directly on the calling thread and must be non-null whenever
            // the url is valid.
            listener.onLoadingStarted(url, imageView);
            // check memory cache
            final BitmapDrawable bmpDrawable = engine.memoryCache.get(key);
            if (bmpDrawable != null && bmpDrawable.getBitmap() != null) {
                if (onUiThread) {
                    listener.onLoadingComplete(url, imageView, bmpDrawable);
                } else if (handler != null) {
                    // On a cache hit the posted callback checks again that the view is still bound
                    // to this key; if onUiThread is false and handler is null, a hit delivers no
                    // onLoadingComplete.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (key.equals(engine.getViewKey(imageView))) {
                                listener.onLoadingComplete(url, imageView, bmpDrawable);
                            }
                        }
                    });
                }
            } else {
                // show background image
                if (defaultResourceId > 0) {
                    if (onUiThread) {
                        imageView.setImageResource(defaultResourceId);
                    } else if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageResource(defaultResourceId);
                            }
                        });
                    }
                }

                // On a miss the task gets the key, handler and sizes; sz holds the width and
                // height in that order.
                BitmapLoadTask task = new BitmapLoadTask(imageView, type, url, key, listener, engine, handler, processor, defaultResourceId, onUiThread, sz);
                engine.submitDisplayTask(task);
            }
        }
        // uri is invalid
        else {
            // Removing the binding makes any task still running for this view see a different key.
            engine.unbindView(imageView);
            // show background image
            if (defaultResourceId > 0) {
                if (onUiThread) {
                    imageView.setImageResource(defaultResourceId);
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(defaultResourceId);
                        }
                    });
                }
            }
        }
    }

    private String buildCacheKey(String url, BitmapProcessor processor) {
        String key = url;
        if (!TextUtils.isEmpty(key) && processor != null && !TextUtils.isEmpty(processor.getKey())) {
            // 主键末尾加processor
            key = new StringBuilder(key).append("_").append(processor.getKey()).toString();
        }
        return key;
    }

    /**
     * 立即下载文件，auto named
     *
     * @param uri      Download url
     * @param listener Download listener
     * @param handler  if handler is not null, listener will be called on handler thread
     */
    public void loadFile(ImageKind type, String uri, DownloadListener2 listener, Handler handler) {
        loadFileNamed(type, uri, null, listener, handler);
    }

    /**
     * 立即下载文件，named
     *
     * @param uri      Download url
     * @param fileName the file name of download target
     * @param listener Download listener
     * @param handler  if handler is not null, listener will be called on handler thread
     */
    public void loadFileNamed(ImageKind type, String uri, String fileName, DownloadListener2 listener, Handler handler) {
        // An empty or non-matching uri is ignored silently, without any listener call.
        if (!TextUtils.isEmpty(uri) && isUrl(uri)) {
            // A uri already pending gets no callback at all, so only the first caller's listener
            // hears the result.
            if (engine.isPending(uri)) {
                return;
            }
            // onStart runs on the calling thread before the task is queued.
            listener.onStart(uri);
            engine.markPending(uri);
            FileLoadTask task = new FileLoadTask(type, uri, fileName, engine, listener, handler);
            engine.submitLoadTask(task);
        }
    }

    public void uploadFile(File file, String token, TokenUploadListener listener) {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File must exist!");
        }
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("token can not be empty!");
        }
        Uri uri = Uri.fromFile(file);
        // Uploads are deduplicated by the file's path, the same pending set used for download
        // uris.
        if (engine.isPending(uri.getPath())) {
            return;
        }
        engine.markPending(uri.getPath());
        FileUploadTask task = new FileUploadTask(uri, engine, token, listener);
        engine.submitUploadTask(task);
    }


    /**
     * 清除所有缓存
     */
    public void clearCache() {
        engine.clear();
    }

    /***************************************** 公共函数 **********************************/
    public static boolean isUrl(String uris) {
        String regex = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        Pattern pat = Pattern.compile(regex);
        return pat.matcher(uris).find();
    }
}
