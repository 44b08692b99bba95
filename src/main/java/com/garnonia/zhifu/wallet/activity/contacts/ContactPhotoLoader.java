/*
 * Loads contact photos off the UI thread and binds them to ImageViews through a shared cache.
 * loadPhoto shows a cached bitmap at once, or records the view in pendingViews and schedules a
 * load. The handler built in the constructor runs on the constructing thread's looper and starts a
 * background HandlerThread, which fetches every pending id from the contacts data table in one IN
 * query. Decoded bitmaps go into photoCache behind soft references. An UPDATE_IMAGE message then
 * walks pendingViews again, and the cycle repeats until no view is left. pause, resume and clear
 * gate this cycle.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人头像加载器，为联系人异步加载图片
 */
public class ContactPhotoLoader implements Handler.Callback {
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private final String[] PROJECTION = new String[] {"_id", "data15"};

    /**
     * Cache entry for one photo id. state 0 means a load is needed, 1 means collectPending has
     * queued it, and 2 means a query has answered. In state 2 a null bitmap means no usable photo
     * was found, so the default image is shown and the id is not queried again.
     */
    private static class PhotoHolder {
        SoftReference<Bitmap> bitmap;
        int state;
    }

    // Updates the image view
    private static final int UPDATE_IMAGE = 2;
    // Loading request
    private static final int LOAD_PHOTOS = 1;

    /**
     * Both threads touch these maps, so they are concurrent maps. pendingViews maps each waiting
     * view to its latest requested id, so a view that asks for a new id replaces its earlier
     * request.
     */
    private final ConcurrentHashMap<Long, PhotoHolder> photoCache = new ConcurrentHashMap<Long, PhotoHolder>();
    private final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<ImageView, Long>();
    private final Handler handler = new Handler(this);

    private PhotoLoaderThread loaderThread;

    private final int defaultResourceId;
    private final Context context;
    /**
     * While loadScheduled is true, a LOAD_PHOTOS message is already queued, so further
     * scheduleLoad calls add nothing; handleMessage clears it again.
     */
    private boolean loadScheduled;
    private boolean paused;

    /**
     * 构造函数
     */
    public ContactPhotoLoader(Context context, int defaultResourceId) {
        this.defaultResourceId = defaultResourceId;
        this.context = context;
    }

    /**
     * 加载头像
     */
    public void loadPhoto(ImageView view, long photoId) {
        // An id of 0 counts as having no photo. The default resource is shown and any earlier
        // pending request for this view is dropped, so a later load cannot overwrite it.
        if (photoId == 0) {
            // no photo ID
        	//没有照片资源id
            //把这个view设置成缺省头像
            view.setImageResource(defaultResourceId);
            //把这个view从加载图片的视图中移除
            pendingViews.remove(view);
        } else {
        	//尝试从缓存中加载这个照片
            boolean loaded = tryLoadFromCache(view, photoId);
            if (loaded) {
            	//当照片从缓存里显示出来的时候，把这个视图从等待加载的视图列表中清除掉
                pendingViews.remove(view);
            } else {
            	//将这个标识符为photoId的view放到加载图片集合中，做好标记
                pendingViews.put(view, photoId);
                // While paused, the view stays in pendingViews and resume schedules the load
                // later.
                if (!paused) {
                	//开启图片加载队列 
                	//scheduleLoad();往PhotoLoaderThread调用requestPhotos();最终调用PhotoLoaderThread.loadPhotos()加载图片
                    scheduleLoad();
                }
            }
        }
    }

    /**
     * Returns true when the view has received its final image: either a cached bitmap, or the
     * default for an id known to have no photo. Any other case shows the default as a placeholder,
     * resets the entry to state 0 so collectPending picks it up, and returns false. That includes
     * an entry in state 1 and one whose soft reference the GC has cleared. Example: the first call
     * for id 42 creates an entry, shows the default and returns false.
     */
    private boolean tryLoadFromCache(ImageView view, long photoId) {
        PhotoHolder holder = photoCache.get(photoId);
        if (holder == null) {
        	//缓存中没有，现在缓存中创建一个新的缓存对象
            holder = new PhotoHolder();
            photoCache.put(photoId, holder);//标识符和缓存对象放在显示图片集合里边
        } else if (holder.state == 2) {
        	//此时，从缓存中读取出来
            if (holder.bitmap == null) {
            	//缓存中没有这个照片，把这个view设置成缺省的头像
                view.setImageResource(defaultResourceId);
                return true;
            }
            //缓存中有图片，将holder.bitmap做的强引用为bitmap，做是否为空的判断，防止内存不够用，系统释放了图片的缓存
            Bitmap bitmap = holder.bitmap.get();
            //图形软引用存在，不是空值
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            } else {
                // Null out the soft reference so that the GC can clear it
            	//把软引用的图片置null,使GC清除它
                holder.bitmap = null;
            }
        }
        //没有读取到图片，需要重新加载，state为0表示没有开始读取
        view.setImageResource(defaultResourceId);
        holder.state = 0;
        return false;
    }

    /**
     * 停止所有的加载，清除缓存。
     */
    public void clear() {
    	//暂停处理加载需要显示的头像视图。
        pause();
        // Quitting stops the thread's looper, and a new thread is created on the next LOAD_PHOTOS.
        // paused stays true, so resume must be called before loading starts again.
        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }
        pendingViews.clear();
        photoCache.clear();
    }

    /**
     * 暂停处理加载需要显示的头像视图。
     */
    public void pause() {
        paused = true;
    }

    /**
     * 继续开始加载头像图片。
     */
    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
        	//开始在加载线程中加载图片
            scheduleLoad();
        }
    }

	private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(LOAD_PHOTOS);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_PHOTOS:
                // Cleared before the work, so a scheduleLoad made during this request can queue
                // the next pass.
                loadScheduled = false;
                if (!paused) {
                	//还没有开启加载线程，创建并开启
                    if (loaderThread == null) {
                        // The loader thread is created lazily on the first load and reused until
                        // clear.
                        loaderThread = new PhotoLoaderThread(context.getContentResolver());
                        loaderThread.start();
                    }
                    //开始加载图片
                    loaderThread.requestPhotos();
                }
                return true;

            case UPDATE_IMAGE:
                if (!paused) {
                    // Runs after every background pass. Views whose ids reached state 2 get their
                    // images, and processPending schedules another pass if any views remain.
                    processPending();
                }
                return true;
        }
        return false;
    }

    /**
     * 把已加载到缓存的头像显示到等待中的视图上
     */
    private void processPending() {
    	//获取待加载图片的键集合
        Iterator<ImageView> iterator = pendingViews.keySet().iterator();
        while (iterator.hasNext()) {
        	//获取view对象
            ImageView view = iterator.next();
            
            //从pendingViews中取出序列化标识符
            long id = pendingViews.get(view);
            //在缓存中查询这个序列化标识符对应的对象
            boolean loaded = tryLoadFromCache(view, id); //加载view对应的Bitmap，返回false表示没有加载到
            // Removing through the iterator is allowed during iteration because ConcurrentHashMap
            // key views support it.
            if (loaded) {
            	//加载到了
                iterator.remove();//view 从pendingViews中移除
            }
        }
        //如果还没有被加载的view还有则继续加载图片
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * 加载头像图片到内存中
     */
    private void cacheBitmap(long id, byte[] photoBytes) {
        // Runs on the loader thread. While paused the result is dropped and the entry stays in
        // state 1 until a later tryLoadFromCache resets it to 0.
        if (paused) {
            return;
        }
        //创建显示图片对象
        PhotoHolder holder = new PhotoHolder();
        //state=2表示从数据库拿过数据，但不一定拿到了，所以需要做判断
        holder.state = 2;
        if (photoBytes != null) {
            try {
            	//decodeByteArray：从字节数组创建Bitmap
            	//参数一：byte[] data：要获取Bitmap的字节数组
                //参数二：int offset：字节数组中的起始位置
                //参数三：int length：字节数组中要做Bitmap的字节个数
                //参数四：BitmapFactory.Options opts：解码选项，置null忽略
            	//返回Bitmap对象，如果字节数组解码失败则为null
                //从byte中获取bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
                //软引用存放bitmap 
                if (bitmap != null) {
                    holder.bitmap = new SoftReference<Bitmap>(bitmap);//软引用的bitmap在系统内存不够用时会被回收
                }
            } catch (OutOfMemoryError e) {
                // Do nothing - the photo will appear to be missing
            }
        }
        // A fresh holder replaces the old entry, so any view still pending for this id picks it up
        // in the next processPending.
        photoCache.put(id, holder);//做缓存 
    }

    /**
     * 收集包含需要加载头像图片的idlist
     */
    private void collectPending(ArrayList<Long> ids, ArrayList<String> idArgs) {
        // The loader thread reuses these lists on every pass, so they are emptied first.
        ids.clear();
        idArgs.clear();
        //得到pendingViews的值，elements（list）分别存储到id中
        for (Iterator<Long> iterator = pendingViews.values().iterator(); iterator.hasNext();) {
        	//循环封装到long对象中
            Long id = iterator.next();
            //从photoCache 中取出id对应的头像缓存对象
            PhotoHolder holder = photoCache.get(id);
            //有缓存
            if (holder != null && holder.state == 0) {
            	//缓存状态为0，表示没有加载。
                holder.state = 1;
                //表示在读了，但不一定读成功了，因为后面异步读。
                ids.add(id);
                // Only ids in state 0 are queued and moved to state 1, so an id already being
                // queried is not requested twice. ids and idArgs stay index-aligned.
                idArgs.add(id.toString());
            }
        }
    }

    /**
     * 异步加载头像图片的线程
     */
    private class PhotoLoaderThread extends HandlerThread implements Handler.Callback {
        private static final int LOAD_PHOTOS = 0;
        /**
         * Created on the first requestPhotos call. getLooper waits until the thread's looper is
         * ready, so the thread must already be started, as handleMessage in the outer class
         * ensures.
         */
        private Handler mThreadHandler;
        private final ContentResolver resolver;

        private final StringBuilder idBuilder = new StringBuilder();
        private final ArrayList<Long> ids = new ArrayList<Long>();
        private final ArrayList<String> idArgs = new ArrayList<String>();

        public PhotoLoaderThread(ContentResolver resolver) {
            super("ContactPhotoLoader");
            this.resolver = resolver;
        }

        public void requestPhotos() {
            if (mThreadHandler == null) {
                mThreadHandler = new Handler(getLooper(), this);
            } 
            //在子线程Handler处理msg = LOAD_PHOTOS = 0;
            mThreadHandler.sendEmptyMessage(LOAD_PHOTOS);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPhotos();
            // Posted even when nothing was loaded, so the outer handler re-checks the pending
            // views after every pass.
            handler.sendEmptyMessage(UPDATE_IMAGE);
            return true;
        }

        /**
         * 循环取图片缓存
         */
        private void loadPhotos() {
        	//获取需要加载的图片的标识符
            collectPending(ids, idArgs);
            //看是否有要加载的图片
            int count = ids.size();
            if (count == 0) {
            	//不需要加载图片，直接返回
                return;
            }

            //创建 id in (?, ?, ?, ?, ?) 类似这样的语句
            idBuilder.setLength(0);
            // For three pending ids this builds "_id IN(?,?,?)", and idArgs supplies the three ids
            // as strings in the same order.
            idBuilder.append("_id IN(");
            //例如需要加载5张照片，这里循环把5个？放到一个sql语句中
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                	//当不是第一个标识符的时候就在后面加个逗号 ，
                    idBuilder.append (',');
                }
                //?被替换为id对应的 真实id值
                idBuilder.append('?');
            }
            idBuilder.append(')');

           //查询数据库中图片
            Cursor cursor = null;
            try {
            	//cursor=_id,data15头像二进制数据
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        idBuilder.toString(),
                        idArgs.toArray(EMPTY_STRING_ARRAY),//EMPTY_STRING_ARRAY= new String[0];
                        null);
                if (cursor != null) {
                    // Each returned row is cached and its id is removed from ids, so the ids left
                    // afterwards had no matching row. With pending ids 5, 9 and 12 and rows only
                    // for 5 and 12, id 9 remains.
                    while (cursor.moveToNext()) {
                        // _id字段
                    	Long id = cursor.getLong(0);
                        //头像字段
                        byte[] bytes = cursor.getBlob(1);
                        //在photoCache里面给这个id对应的头像做缓存
                        cacheBitmap(id, bytes);
                        //ids不在返回，因为它已经被缓存了
                        ids.remove(id);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if the query loop throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // 将没有图片的id，设置成bit null，再次放到缓存中
            for (int i = 0, n = ids.size(); i < n; i++) {
                long id = ids.get(i);
                // Caching null puts these ids into state 2 without a bitmap. Their views then get
                // the default image and leave pendingViews.
                cacheBitmap(id, null);//设置一个空的bitmap，将id对应的头像引用置为null。
            }
        }
    }
}
