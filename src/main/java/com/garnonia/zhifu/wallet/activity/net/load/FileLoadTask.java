/*
 * Downloads one uri to a file in the ImageCategory store for the given kind and reports the
 * outcome to a DownloadListener2. Each notify method clears the uri's pending mark in the engine
 * before the listener runs, either on the handler's thread or directly on the worker thread. When
 * a view is attached, the work runs under the lock field, and the view's bound key is checked
 * before and after the download so a result can be dropped as skipped. Without a view, the file is
 * downloaded and reported with no such checks.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.os.Handler;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileUtils;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.net.HttpClientHolder;
import com.garnonia.zhifu.wallet.activity.net.callback.DownloadListener2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 从网络下载文件的任务
 *
 */
public class FileLoadTask implements Runnable {

    protected String uri;
    protected View view;
    private Handler handler;
    private DownloadListener2 listener;
    private ImageLoaderEngine engine;
    private ImageKind cacheMode;
    private ReentrantLock lock;

    /**
     * 文件名；可以为NULL，此时使用uri
     */
    private String fileName;

    /**
     * The file name is stored first because setup does not touch it; a null name makes tryLoadFile
     * reuse a stored file for the uri, if there is one.
     */
    public FileLoadTask(ImageKind kind, String uri, String fileName,
                        ImageLoaderEngine engine, DownloadListener2 listener, Handler handler) {
        this.fileName = fileName;
        setup(kind, uri, engine, listener, handler);
    }

    /**
     * setup with uri information
     *
     * @param uri uri信息的setup
     */
    private void setup(ImageKind kind, String uri, ImageLoaderEngine engine, DownloadListener2 listener,
                       Handler handler) {
        this.cacheMode = kind;
        this.uri = uri;
        this.engine = engine;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        File file;
        // Only the view path uses the lock and the staleness checks; the lock is held across the
        // whole download.
        if (view != null) {
            if (lock.isLocked()) {
                WalletLogger.logDebug("File already is loading. Waiting..." + uri);
            }
            lock.lock();
            try {

                // Leaving early here already sent onSkipped from inside isCacheStale, so no other
                // listener call follows.
                if (isCacheStale()) return;

                file = tryLoadFile();
                if (file == null) {
                    notifyFailure();
                    return;
                }
                // check cache and interrupt control again.
                if (isCacheStale()) return;
                // Thread.interrupted clears the flag, and returning here sends no callback and
                // leaves the uri marked pending.
                if (wasInterrupted()) return;
            } finally {
                lock.unlock();
            }
        } else {
            file = tryLoadFile();
            if (file == null) {
                notifyFailure();
                return;
            }
        }
        // Both branches reach this point only with a non-null file.
        notifySuccess(file);
    }

    /**
     * 如果view被占用，放弃此任务任务
     *
     * @return view是否已绑定其他地址
     */
    private boolean isCacheStale() {
        // The view's key is looked up by its hashCode in the engine; if no key is bound, the
        // lookup gives null and the task counts as stale.
        String currentCacheKey = engine.getViewKey(view);
        boolean viewHasAnother = !uri.equals(currentCacheKey);
        if (viewHasAnother) notifySkipped();
        return viewHasAnother;
    }

    /**
     * Checks whether thread was interrupted
     */
    private boolean wasInterrupted() {
        return Thread.interrupted();
    }

    /**
     * 下载文件
     *
     * @return 下载的文件，失败时为null
     */
    private File tryLoadFile() {
        String fname = fileName;
        File file = null;
        // With a name given, any stored file is never read, so file stays null and a download
        // always follows.
        if (fname != null) {
            // 指定了文件名时不读取已有文件，总是重新下载
            ImageCategory.touch(cacheMode, fname);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            fname = uri;
            file = ImageCategory.getFile(cacheMode, fname);
        }

        // A stored file for the uri skips the network entirely and is returned as it is.
        if (file == null) {
            HttpGet get;
            try {
                // A malformed uri throws here; it is logged and reported as failure without any
                // request.
                get = new HttpGet(uri);
            } catch (IllegalArgumentException e) {
                WalletLogger.logException("An error occurred when call the method {DownLoadFileTask->tryLoadFile()}", e);
                return null;
            }
            try {
                HttpResponse resp = HttpClientHolder.getHttpClient().execute(get);
                int statusCode = resp.getStatusLine().getStatusCode();
                try {
                    // A non-200 status aborts the request and leaves file null, so the caller
                    // reports failure.
                    if (statusCode != HttpStatus.SC_OK) {
                        get.abort();
                    } else {
                        HttpEntity entity = resp.getEntity();
                        // The stored file is looked up again only after the stream was saved
                        // successfully; a false return leaves file null.
                        if (FileUtils.saveStreamToFile(entity.getContent(), cacheMode, fname)) {
                            file = ImageCategory.getFile(cacheMode, fname);

                        }
                    }
                } catch (IOException ioe) {
                    // On an I/O error the connection is aborted and the exception rethrown, so the
                    // outer catch logs it and null is returned.
                    get.abort();
                    throw ioe;
                }

            } catch (Exception e) {
                WalletLogger.logException("An error occurred when call the method {DownLoadFileTask->tryLoadFile()}", e);
            }

        }
        return file;
    }

    private void notifyFailure() {
        // Thread.interrupted also clears the flag; when it was set, neither the pending mark is
        // removed nor the listener called.
        if (!Thread.interrupted()) {
            engine.unmarkPending(uri);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(uri);
                    }
                });
            } else {
                listener.onFailure(uri);
            }
        }
    }

    /**
     * Called from isCacheStale, so it can run while the lock is still held.
     */
    private void notifySkipped() {
        engine.unmarkPending(uri);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkipped(uri);
                }
            });

        } else {
            listener.onSkipped(uri);
        }
    }

    private void notifySuccess(final File file) {
        engine.unmarkPending(uri);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(uri, file);
                }
            });
        } else {
            listener.onSuccess(uri, file);
        }
    }



    public ImageKind getCacheMode() {
        return cacheMode;
    }
}
