/*
 * Loads a bitmap for an ImageView off the UI thread, stores it in the engine's memory cache and
 * reports the outcome through the listener on the handler's thread. run takes a per-key lock from
 * the engine, so tasks for the same cache key run one at a time, and a later task finds the
 * drawable the first one cached. decodeBitmap tries a processed file stored under the cache key,
 * then the original file stored under the uri, and downloads the original when neither exists. It
 * then rotates, optionally downsamples and processes the bitmap. Each stage checks whether the
 * view now wants a different key and, if so, abandons the load.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingBitmapDrawable;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileUtils;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.HttpClientHolder;
import com.garnonia.zhifu.wallet.activity.net.callback.BitmapProcessor;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.ToolBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class BitmapLoadTask implements Runnable {

	private ImageView imageView;
	private Handler handler;
	/**
	 * Comes from engine.getUrlLock(cacheKey), so every task built with the same key shares this
	 * lock.
	 */
	private ReentrantLock lock;
	private ImageLoaderEngine engine;

	protected String uri;
	private String cacheKey;

	private ImageCategory.ImageKind cacheType;
	private ImageLoadingListener loadingListener;
	private BitmapProcessor processor;
	private boolean runOnUiThread;
	private int defaultResId;

	/**
	 * Zero means no downsampling; both must be positive for decodeSampledBitmap to be used.
	 */
	private int targetWidth = 0;
	private int targetHeight = 0;

	public BitmapLoadTask(ImageView imageView, ImageCategory.ImageKind cacheType, String uri, String cacheKey, ImageLoadingListener listener, ImageLoaderEngine engine, Handler handler, BitmapProcessor processor, int defaultResId, boolean runOnUiThread,
			int... dimen) {
		this.imageView = imageView;
		this.cacheType = cacheType;
		this.uri = uri;
		this.cacheKey = cacheKey;
		this.loadingListener = listener;
		this.engine = engine;
		this.handler = handler;
		this.processor = processor;
		this.runOnUiThread = runOnUiThread;
		this.defaultResId = defaultResId;
		lock = engine.getUrlLock(cacheKey);
		// Extra dimensions are ignored unless at least two are given, and only the first two are
		// used.
		if (dimen.length >= 2) {
			targetWidth = dimen[0];
			targetHeight = dimen[1];
		}
	}

	/**
	 * Only a PortraitProcessor changes the size: its dp size is converted to pixels and capped at
	 * twice the dp value. For example, 50 dp at density 3 gives 150, which is capped to 100; at
	 * density 1.5 it gives 75. Any other processor, or none, returns defValue.
	 */
	private int resolveSize(BitmapProcessor processor, int defValue) {
		float size=0.0f;
		if (processor != null && processor instanceof PortraitProcessor) {
			size = ((PortraitProcessor) processor).getSize();
			float mapSize= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,size, MyApp.getInstance().getResources().getDisplayMetrics());
			if(mapSize>(2*size)){
				size=2*size;
			}else{
				size=mapSize;
			}
		}
		
		return size >0.0f ? (int) size : defValue;
	}

	@Override
	public void run() {
		if (lock.isLocked()) {
			WalletLogger.logDebug("Image already is loading. Waiting..." + uri + "  hashcode==>" + imageView.hashCode());
		}
		// Blocks while another task holds this key's lock, so the memory-cache check below sees
		// that task's result.
		lock.lock();
		Bitmap bmp = null;
		BitmapDrawable bmpDraw = null;
		try {
			// Returning inside the try still releases the lock in finally, but skips notifyLoaded.
			if (isCacheKeyStale()) {
				return;
			}

			bmpDraw = engine.memoryCache.get(cacheKey);
			// A cached drawable whose bitmap is gone or recycled cannot be drawn, so it is evicted
			// and decoded again.
			if (bmpDraw != null&&(bmpDraw.getBitmap() == null || bmpDraw.getBitmap().isRecycled())) {
				engine.memoryCache.remove(cacheKey);
				bmpDraw = null;
			}

			if (bmpDraw == null) {
				bmp = decodeBitmap();
				if (bmp == null) {
					return;
				}
			}
			if (bmpDraw == null && bmp != null) {
				// Below API 11 the drawable is a RecyclingBitmapDrawable marked as cached,
				// presumably so that class does not recycle a bitmap the cache still holds.
				if (AppUtils.isSdkAtLeast11()) {
					bmpDraw = new BitmapDrawable(MyApp.getInstance().getResources(), bmp);
				} else {
					bmpDraw = new RecyclingBitmapDrawable(MyApp.getInstance().getResources(), bmp);
					((RecyclingBitmapDrawable) bmpDraw).setCached(true);
				}
				engine.memoryCache.put(cacheKey, bmpDraw);
			}
		} finally {
			lock.unlock();
		}
		// Runs outside the lock, so listener posting never holds up other tasks waiting on the
		// same key.
		notifyLoaded(bmpDraw);
	}

	/**
	 * Compares this task's key with the key the engine now has for the view. When they differ, it
	 * posts a cancel callback as a side effect, each time it is called.
	 */
	private boolean isCacheKeyStale() {
		String currentCacheKey = engine.getViewKey(imageView);
		boolean imageViewWasReused = !cacheKey.equals(currentCacheKey);
		if (imageViewWasReused) {
			notifyCancelled();
		}
		return imageViewWasReused;
	}

	private Bitmap decodeBitmap() {
		Bitmap bmp = null;

		FileInputStream inputStream = null;

		try {

			if (isCacheKeyStale()) {
				return null;
			}

			// the processed copy is cached under the key, the original under the uri
			if (!cacheKey.equalsIgnoreCase(uri)) {
				// When the key equals the uri, this file would be the unprocessed original, so it
				// is read only after the download step below.
				File cachedFile = ImageCategory.getFile(cacheType, cacheKey);
				if (cachedFile != null) {
					inputStream = new FileInputStream(cachedFile);
					bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD());
				}
			}

			if (bmp != null) {
				return bmp;
			}

			int degree = 0;
			File f = ImageCategory.getFile(cacheType, uri);
			if (f == null) {
				HttpGet httpRequest = new HttpGet(uri);
				try {
					HttpResponse response = HttpClientHolder.getHttpClient().execute(httpRequest);
					int code = response.getStatusLine().getStatusCode();
					if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
						HttpEntity entity = response.getEntity();
						if (FileUtils.saveStreamToFile(entity.getContent(), cacheType, uri)) {
							f = ImageCategory.getFile(cacheType, uri);
						}
					} else {
						httpRequest.abort();
						handleFailure(false);
						return null;
					}
				} catch (IOException ioe) {
					httpRequest.abort();
					WalletLogger.logException("tryLoadBitmap->IOException", ioe);
					handleFailure(false);
					return null;
				}
			}

			if (f != null) {
				degree = ToolBase.getImageDegree(f.getAbsolutePath());
				// Closes the stream left open from the processed-cache attempt before the original
				// file is opened.
				FileUtils.closeQuietly(inputStream);
				inputStream = new FileInputStream(f);
				FileDescriptor fd = inputStream.getFD();
				// Without both target dimensions the full-size image is decoded.
				if(targetWidth >0&& targetHeight >0){
					bmp=decodeSampledBitmap(fd);
				}else{
					bmp = BitmapFactory.decodeFileDescriptor(fd);
				}
				Bitmap rotateBmp = ToolBase.rotateBitmap(bmp, degree);
				// The source is recycled only when rotation produced a new bitmap; if it returned
				// the same object, recycling it would destroy the result.
				if (null != rotateBmp && bmp != rotateBmp) {
					bmp.recycle();
				}
				bmp = rotateBmp;
			}

			if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {

				handleFailure(false);
				return null;
			} else {
				if (processor != null) {
					bmp = processor.process(bmp);
					try {
						FileUtils.saveBitmapToFile2(bmp, cacheType, cacheKey);
					} catch (IOException e) {
						// the processed bitmap is still returned when it cannot be cached
					}
				}
			}

			// Checked again because the processor may return null or an empty bitmap.
			if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
				handleFailure(false);
				return null;
			}
			return bmp;
		} catch (OutOfMemoryError e) {
			if (bmp != null) {
				bmp.recycle();
			}
			WalletLogger.logException("tryLoadBitmap->OutOfMemoryError", e);
			handleFailure(false);
		} catch (IllegalArgumentException e) {
			if (bmp != null) {
				bmp.recycle();
			}
			WalletLogger.logException("tryLoadBitmap->IllegalArgumentException", e);
			// 新来的图片和老图片尺寸不一样
			String msg = e.getMessage();
			// Only this exact decoder message leads to a delayed retry; any other argument error
			// is reported as a failure.
			if ("Problem decoding into existing bitmap".equalsIgnoreCase(msg)) {
				handleFailure(true);
			} else {
				handleFailure(false);
			}
		} catch (Throwable e) {
			if (bmp != null) {
				bmp.recycle();
			}
			WalletLogger.logException("tryLoadBitmap->Throwable", e);
			handleFailure(false);
		} finally {
			FileUtils.closeQuietly(inputStream);
		}
		return null;
	}

	private Bitmap decodeSampledBitmap(FileDescriptor fileDescriptor) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight so the sample size can be chosen before
		// pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		// Overwrites the fields, so a PortraitProcessor gives both dimensions the same square
		// size.
		targetWidth=resolveSize(processor, targetWidth);
		targetHeight=resolveSize(processor, targetHeight);
		
		options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
		options.inJustDecodeBounds = false;
		

		if (AppUtils.isSdkAtLeast11()) {
			applyReusableBitmap(options);
		}
		

		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios, then doubles it while the
	 * sampled pixel count still exceeds twice the requested area. For example, 2000x1500 at
	 * 200x200 gives ratios 10 and 8, so 8; 3,000,000/64 = 46,875 is under 80,000, so 8 is
	 * returned. It returns 1 when the image already fits.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);


			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
           
	            final float totalPixels = width * height;
	            final float totalReqPixelsCap = reqWidth * reqHeight * 2;


	        	while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	        		inSampleSize <<= 1;
		        }
	        
	    }

		return inSampleSize;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void applyReusableBitmap(BitmapFactory.Options options) {
		// inBitmap reuse needs a mutable target, and the decoded bitmap is then mutable too.
		options.inMutable = true;
		Bitmap inBitmap = getReusableBitmap(options);
		if (inBitmap != null) {
			options.inBitmap = inBitmap;
		}
	}

	protected Bitmap getReusableBitmap(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		if (engine.recycledBitmaps == null || engine.recycledBitmaps.isEmpty()) {
			return null;
		}
		// Iterates over a copy so the shared collection can be changed while searching it.
		List<SoftReference<Bitmap>> collections = new ArrayList<SoftReference<Bitmap>>(engine.recycledBitmaps);

		for (SoftReference<Bitmap> sb : collections) {
			Bitmap item = sb.get();
			if (item != null && item.isMutable()) {
				// A candidate is taken only if remove reports it was removed, so it leaves the
				// shared pool before it is handed to the decoder.
				if (canReuse(item, options) && engine.recycledBitmaps.remove(sb)) {
					bitmap = item;
					break;
				}
			}
		}
		collections.clear();
		return bitmap;
	}

	private boolean canReuse(Bitmap candidate, BitmapFactory.Options options) {

		// The decoded size is the bounds divided by the sample size using integer division; the
		// candidate must match it exactly.
		int neededWidth = options.outWidth / options.inSampleSize;
		int neededHeight = options.outHeight / options.inSampleSize;

		return (candidate.getWidth() == neededWidth) && (candidate.getHeight() == neededHeight);
	}

	private void handleFailure(final boolean reload) {
		// Thread.interrupted also clears the flag; an interrupted task reports nothing.
		if (Thread.interrupted()) {
			return;
		}
		// A retry keeps the view bound to this key so the delayed reload is not treated as stale.
		if (!reload) {
			engine.unbindView(imageView);
		}
		if (handler != null) {
			if (reload) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isCacheKeyStale()) {
							return;
						}
						// Runs one second later, and only if the view still wants this key.
						ImageLoader.getInstance().displayImage(cacheType, uri, imageView, defaultResId, handler, loadingListener, processor, runOnUiThread);
						WalletLogger.logWarning("tryLoadBitmap->failed and reload " + uri);
					}
				}, 1000);
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadingListener.onLoadingFailed(uri, imageView);
					}
				});
			}
		}
	}

	private void notifyCancelled() {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadingListener.onLoadingCancelled(uri, imageView);
				}
			});
		}
	}

	private void notifyLoaded(final BitmapDrawable bmpDrawable) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (isCacheKeyStale()) {
						return;
					}
					loadingListener.onLoadingComplete(uri, imageView, bmpDrawable);
				}
			});
		}
	}
}
