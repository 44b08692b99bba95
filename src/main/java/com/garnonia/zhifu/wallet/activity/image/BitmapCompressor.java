/*
 * Turns an image file path or content URI into a smaller Bitmap. The source is decoded with a
 * power-of-two sample size once it exceeds 200 KB and rotated through ToolBase. It is then
 * re-encoded as JPEG at falling quality until it fits 100 KB, and those bytes are decoded again.
 * compressSmallImage separately downsamples an already decoded bitmap by 2 or 4. Native heap
 * figures are logged through ImageLogger's replaceable writer before and after each stage.
 */
package com.garnonia.zhifu.wallet.activity.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;

import com.garnonia.zhifu.wallet.activity.tool.ToolBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapCompressor {

	/**
	 * Divides each native heap figure by 1024 with integer truncation, so values are whole KB.
	 */
	private static String getMemoryInfo(){
		
		final int SIZE = 1024;
		// Allocated Memory
		int allocatedKb = (int) (Debug.getNativeHeapAllocatedSize() / SIZE);

		// Free Memory
		int freeKb = (int) (Debug.getNativeHeapFreeSize() / SIZE);

		// Memory Heap
		int heapKb = (int) (Debug.getNativeHeapSize() / SIZE);
		
		String allocatedKbString = String.format(" - Memory Used: %d KB", allocatedKb);
		String freeKbString = String.format(" - Freed Heaps: %d KB", freeKb);
		String heapKbString = String.format(" - Heaps: %d KB", heapKb);
		
		return allocatedKbString + freeKbString + heapKbString;
	}
	
	/**
	 * A file path takes precedence over the URI when both are given. The method returns null when
	 * neither is given, the file or resolved path is missing, the stream cannot be opened, or
	 * decoding yields no bitmap.
	 */
	public static Bitmap compressImage(Context context, String filePath,
			Uri uri, CompressCallback callback) {
		Bitmap mBitmap = null;
		Bitmap bitmap = null;
		int size = 0;
		InputStream mIs = null;
		ImageLogger.logger.logDebug("堆内存 压缩前", getMemoryInfo());
		if (filePath != null) {
			File mFile = new File(filePath);
			if (!mFile.exists()) {
				return null;
			}
			// Truncated KB, e.g. a 1,000,000-byte file gives 976.
			size = (int) (mFile.length() / 1024);
			if (size > 200) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// With 976 KB, 976/200 = 4 gives sample size 4. 650 KB gives 3, which rounds up to
				// 4. 250 KB gives 1, so it is not downsampled.
				op.inSampleSize = nextPowerOfTwo(size/200);
				mBitmap = BitmapFactory.decodeFile(filePath, op);
				mBitmap = ToolBase.rotateBitmap(mBitmap, ToolBase.getImageDegree(filePath));
			} else {
				mBitmap = BitmapFactory.decodeFile(filePath);
				mBitmap = ToolBase.rotateBitmap(mBitmap, ToolBase.getImageDegree(filePath));
			}
		} else if (uri != null) {
			ImageLogger.logger.logDebug("get old image uri : ", uri.toString());
			ContentResolver cr = context.getContentResolver();
			String[] proj = { MediaStore.Images.Media.DATA };
		    // Reads only the first row's DATA column. The resulting path is needed for both the
		    // existence check and the rotation lookup.
		    Cursor  actualimagecursor = cr.query(uri,proj,null,null,null);
			int actual_image_column_index=actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			String uriPath = actualimagecursor.getString(actual_image_column_index);
			actualimagecursor.close();
			if(!PathValidator.isExisting(uriPath)){
				if(PathValidator.isContentUri(uriPath)){
					// The callback is used only here, when the missing path is classified as a
					// content URI.
					callback.onInvalidPath();
				}
				return null;
			}
			try {
				mIs = cr.openInputStream(uri);
				// The size estimate comes from the bytes available on the freshly opened stream.
				size = mIs.available() / 1024;
			} catch (Exception e1) {
				return bitmap;
			}
			if (size > 200) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = nextPowerOfTwo(size/200);
				mBitmap = BitmapFactory.decodeStream(mIs, null, op);
			} else {
				mBitmap = BitmapFactory.decodeStream(mIs, null, null);
			}
			mBitmap = ToolBase.rotateBitmap(mBitmap, ToolBase.getImageDegree(uriPath));
			try {
				mIs.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			return null;
		}
		ImageLogger.logger.logDebug("堆内存 第一阶段压缩", getMemoryInfo());
		if(mBitmap != null){
			// Starts at 90 because the first encoding below already uses quality 100.
			int options = 90;
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos2);
			ImageLogger.logger.logDebug("compressImage size : ", ""+baos2.toByteArray().length/1024);
			// The first pass is at quality 100. Each further pass drops the quality by 10,
			// starting from 90, until the bytes fit in 100 KB or quality 0 has been used.
			while (baos2.toByteArray().length / 1024 > 100 && options >= 0) {
				ImageLogger.logger.logDebug("compressImage size : ", ""+baos2.toByteArray().length/1024);
				baos2.reset();// 重置baos即清空baos
				mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos2);// 这里压缩options%，把压缩后的数据存放到baos中
				options -= 10;// 每次都减少10
			}
			// The bytes are copied out before reset, since reset discards the buffered JPEG data.
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos2.toByteArray());
			try{
				baos2.reset();
				baos2.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The decoded source is recycled, and the caller receives a new Bitmap decoded from
			// the final JPEG bytes.
			mBitmap.recycle();
			mBitmap = BitmapFactory.decodeStream(isBm, null, null);
			try {
				isBm.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ImageLogger.logger.logDebug("堆内存 压缩后", getMemoryInfo());
			return mBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Encodes at quality 100 only to measure size. Above 40 KB it samples by 4, above 20 KB by 2,
	 * and otherwise it returns the input unchanged. For example, 30 KB gives sample size 2. The
	 * input is not recycled.
	 */
	public static Bitmap compressSmallImage(Bitmap fullBitmap){
		ImageLogger.logger.logDebug("堆内存 小图压缩前", getMemoryInfo());
		Bitmap bitmap = fullBitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		fullBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int total = baos.size();
		ByteArrayInputStream isBm = null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		if (total > 40 * 1024) {
			op.inSampleSize = 4;
		} else if (total > 20 * 1024) {
			op.inSampleSize = 2;
		} else {
			return bitmap;
		}
		
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, op);
		
		try {
			baos.close();
			isBm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ImageLogger.logger.logDebug("堆内存 小图压缩后", ""+getMemoryInfo());
		return bitmap;
	}
	
	public static interface CompressCallback{
		public void onInvalidPath();
	}
	
	// smallest power of two that is not below d, at least 1
	public static int nextPowerOfTwo(int  d) {
		// For example, d = 5 steps 1, 2, 4, 8 and returns 8. Zero or a negative d returns 1.
		int result = 1;
		while (result < d) {
			result <<= 1;
		}
		return result;
	}

}
