/*
 * Turns a bitmap into a square portrait. A mask drawable is scaled to the target size and drawn
 * first. The input is then stretched over it with SRC_IN, so only its pixels under opaque mask
 * pixels are kept. An overlay drawable is finally drawn on top. The side is size dp converted to
 * pixels and capped at twice size, the same rule BitmapLoadTask uses to pick its decode size.
 * getKey always returns the fixed key.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.net.callback.BitmapProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

public class PortraitProcessor implements BitmapProcessor {
	private String key = "RARB";
	private int size = 100;
	private final int cacheKey=100;
	public PortraitProcessor(int size) {
		this.size = size;
	}

	public int getSize(){
		return size;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// A null input is returned unchanged.
		if (bitmap != null) {
			bitmap = applyPortraitMask(bitmap);
		}
		return bitmap;
	}

	
	private Bitmap applyPortraitMask(Bitmap inBitmap) {
		float mapSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, MyApp.getInstance().getResources().getDisplayMetrics());
		if(mapSize>(2*size)){
			mapSize=2*size;
		}
		
		int width = (int) mapSize;
		int height = (int) mapSize;

		Bitmap mask = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.ic_portrait_mask);
		mask = Bitmap.createScaledBitmap(mask, width, height, false);

		Bitmap overlay = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.ic_portrait_overlay);
		overlay = Bitmap.createScaledBitmap(overlay, width, height, false);

		// ARGB_8888 keeps an alpha channel, so the area outside the mask stays transparent.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint mPaint = new Paint();
		mPaint.setFilterBitmap(false);

		mCanvas.drawBitmap(mask, 0, 0, mPaint);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		

		// The whole input is scaled to width by height regardless of its aspect ratio.
		mCanvas.drawBitmap(inBitmap, new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight()), new Rect(0, 0, width, height), mPaint);

		mPaint.setXfermode(null);
		mCanvas.drawBitmap(overlay, 0, 0, mPaint);

		// Only the scaled temporaries are recycled; the input bitmap is left to the caller.
		mask.recycle();
		overlay.recycle();

		return result;
	}
}
