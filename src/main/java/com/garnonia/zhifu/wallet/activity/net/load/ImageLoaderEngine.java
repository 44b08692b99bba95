/*
 * Holds the state shared by every loading task: a memory LRU cache of drawables sized in
 * kilobytes, the view-to-key bindings, the set of pending urls, and per-url locks. Work is spread
 * over four lazily created fixed pools of three threads each, for display, network, cached-file
 * and upload tasks. Each pool is created and replaced under the engine's monitor. File and upload
 * submissions first hop through a cached thread pool before reaching their fixed pool. clear shuts
 * the fixed pools down and wipes all shared state; the next submit rebuilds the pools.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingBitmapDrawable;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 从网络上下载文件，缓存的管理
 */
public class ImageLoaderEngine {

    /**
     * Builds non-daemon threads at a fixed priority with names of the form
     * "FileLoader-pool-N-thread-M".
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        /**
         * Static, so every new factory, and thus every pool from createExecutor, takes the next
         * pool number; after clear the rebuilt pools get new numbers.
         */
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        PriorityThreadFactory(int priority) {
            this.priority = priority;
            group = Thread.currentThread().getThreadGroup();
            namePrefix = "FileLoader-pool-" +
                    poolCounter.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            String threadName = namePrefix + threadCounter.getAndIncrement();
            Thread t = new Thread(group, r, threadName, 0);
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(priority);
            return t;
        }
    }

    private Executor taskExecutor;
    private Executor networkExecutor;
    private Executor uiExecutor;
    private Executor cacheExecutor;

    /**
     * For example a 256 MB heap gives 262144 KB here and a 32768 KB cache below, the unit matching
     * sizeOf.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int memoryCacheSize = maxMemoryKb / 8;

    /**
     * view与缓存key的对应关系
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> viewKeys = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * url的下载锁，不受LRU管理，使用弱引用HashMap
     */
    private final Map<String, ReentrantLock> urlLocks = new WeakHashMap<String, ReentrantLock>();
    /**
     * 正在处理的链接
     */
    private final Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 调度任务的线程池
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    protected final Set<SoftReference<Bitmap>> recycledBitmaps;
    protected final LruCache<String, BitmapDrawable> memoryCache;

    public ImageLoaderEngine() {
        recycledBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
        memoryCache = new LruCache<String, BitmapDrawable>(memoryCacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // Also called for each entry by evictAll in clear, not only on LRU eviction.
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    // The removed entry is a recycling drawable, so notify it
                    // that it has been removed from the memory cache
                    ((RecyclingBitmapDrawable) oldValue).setCached(false);
                } else {
                    // The removed entry is a standard BitmapDrawable

                    if (AppUtils.isSdkAtLeast11()) {
                        // Add the bitmap to the SoftReference set
                        recycledBitmaps.add(new SoftReference<>(oldValue.getBitmap()));
                    }
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Sizes are counted in kilobytes with a floor of 1, so a bitmap under 1024 bytes
                // still takes one unit of the budget.
                int bitmapSize = ImageLoaderEngine.byteSizeOf(value) / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
        // Logs the budget in megabytes, since memoryCacheSize is in kilobytes.
        WalletLogger.logDebug("DEFAULT_MEM_CACHE_SIZE " + (memoryCacheSize / 1024));
    }

    /**
     * Every caller holds the engine's monitor, either through a synchronized method or a
     * synchronized block, so each pool is built only once between clears.
     */
    private synchronized void prepareExecutors() {
        if (taskExecutor == null) {
            taskExecutor = createExecutor();
        }
        if (networkExecutor == null) {
            networkExecutor = createExecutor();
        }
        if (uiExecutor == null) {
            uiExecutor = createExecutor();
        }
        if (cacheExecutor == null) {
            cacheExecutor = createExecutor();
        }
    }

    private Executor createExecutor() {
        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
        // Three core and three maximum threads with an unbounded queue, so extra tasks wait in the
        // queue and none are rejected while the pool is running.
        return new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
                taskQueue,
                new PriorityThreadFactory(4));
    }

    /**
     * bitmap 下载任务调度
     *
     * @param task 下载任务
     */
    synchronized void submitDisplayTask(BitmapLoadTask task) {
        prepareExecutors();
        taskExecutor.execute(task);
    }

    /**
     * File 下载任务调度
     *
     * @param task 下载任务
     */
    void submitLoadTask(final FileLoadTask task) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The cache lookup runs on a threadPool thread, outside the engine's monitor, so
                // the caller never waits on it.
                boolean cached = ImageCategory.getFile(task.getCacheMode(), task.uri) != null;
                synchronized (ImageLoaderEngine.this) {
                    prepareExecutors();
                    // Tasks whose file is already stored run on cacheExecutor, so they do not
                    // queue behind network downloads.
                    if (cached) {
                        cacheExecutor.execute(task);
                    } else {
                        networkExecutor.execute(task);
                    }
                }
            }
        });
    }

    /**
     * upload
     *
     * @param task 上传任务
     */
    void submitUploadTask(final FileUploadTask task) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Uploads run on uiExecutor, the pool that only upload tasks use.
                synchronized (ImageLoaderEngine.this) {
                    prepareExecutors();
                    uiExecutor.execute(task);
                }
            }
        });
    }

    /**
     * 清空所有缓存
     */
    synchronized void clear() {
        // Executors are shut down and dropped here and recreated on the next submit. Clearing pending marks lets
        // the same urls be requested again.
        shutdownExecutor(taskExecutor);
        // shutdown lets tasks already queued finish; new submits use fresh pools once the fields
        // are null.
        shutdownExecutor(networkExecutor);
        shutdownExecutor(uiExecutor);
        shutdownExecutor(cacheExecutor);
        taskExecutor = null;
        networkExecutor = null;
        uiExecutor = null;
        cacheExecutor = null;

        viewKeys.clear();
        pendingUrls.clear();
        // Clear the memory cache
        memoryCache.evictAll();

        // Clear the recycled bitmap pool
        recycledBitmaps.clear();

        urlLocks.clear();
    }

    private static void shutdownExecutor(Executor executor) {
        // A null executor fails the instanceof test, so shutting down a pool that was never
        // created does nothing.
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    void markPending(String url) {
        // Adding a url that is already pending changes nothing; the set holds each url only once.
        pendingUrls.add(url);
    }

    boolean isPending(String url) {
        return pendingUrls.contains(url);
    }

    void unmarkPending(String url) {
        pendingUrls.remove(url);
    }


    void bindViewKey(View view, String key) {
        viewKeys.put(view.hashCode(), key);
    }


    String getViewKey(View view) {
        return viewKeys.get(view.hashCode());
    }

    void unbindView(View view) {
        viewKeys.remove(view.hashCode());
    }

    /**
     * 获取url锁
     *
     * @param url url
     * @return 锁
     */
    synchronized ReentrantLock getUrlLock(String url) {
        // Synchronized so two threads asking for the same url at once get the same lock.
        ReentrantLock lock = urlLocks.get(url);
        if (lock == null) {
            lock = new ReentrantLock();
            urlLocks.put(url, lock);
        }
        return lock;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int byteSizeOf(BitmapDrawable value) {

        Bitmap bitmap = value.getBitmap();
        // On SDK 11 and later getByteCount is used; otherwise rowBytes times height, for example
        // 400 row bytes by 100 rows gives 40000 bytes, which sizeOf turns into 39 KB.
        return AppUtils.isSdkAtLeast11() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
