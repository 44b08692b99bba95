package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts how often its bitmap is cached and displayed,
 * and recycles the bitmap once it is neither cached nor displayed any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	private int cacheCount=0;//变量cacheCount用来保存缓存的次数，该值为0时，说明这个Bitmap已经不在缓存中了。
    private int displayCount=0;//显示计数器：每当显示该图片时递增1，每次停止显示时递减1。
    /**
     * Set on the first display and never cleared, so a bitmap that was only cached and never shown
     * is never recycled.
     */
    private boolean displayed;
    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
    /**
     * Each true call should be matched by a false one; the counter changes under the lock and the
     * recycle check runs after it.
     */
    public void setDisplayed(boolean isDisplayed) { 
        synchronized (this) {
            if (isDisplayed) {
            	displayCount++;
            	displayed=true;
            } else { 
            	displayCount--;
            }
        }		
        recycleIfUnused();
    }

    public void setCached(boolean isCached) {
    	synchronized (this) {
	        if (isCached) {
	        	cacheCount++;
	        } else {
	        	cacheCount--;
	        }
    	}
    	recycleIfUnused();
    }
    
    /**
     * Recycles once both counts are at or below zero, the drawable has been shown at least once
     * and the bitmap is still live. Example: cached once, shown once, then hidden and uncached
     * leaves 0 and 0, so the bitmap is recycled.
     */
    private synchronized void recycleIfUnused() {
    	if (cacheCount <= 0 && displayCount <= 0 && displayed && isBitmapValid()) { 
    	    getBitmap().recycle(); 
    	}
    }
    
    private synchronized boolean isBitmapValid() {
        Bitmap bitmap = getBitmap();
        return (bitmap != null && !bitmap.isRecycled());
    }
}
