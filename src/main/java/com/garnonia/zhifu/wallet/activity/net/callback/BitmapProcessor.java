package com.garnonia.zhifu.wallet.activity.net.callback;

import android.graphics.Bitmap;

/**
 * bitmap处理
 *
 */
public interface BitmapProcessor {

    /**
     * 对bitmap进行处理
     *
     * @param src 原始bitmap
     * @return 新的bitmap对象
     */
    Bitmap process(Bitmap src);

    /**
     * key
     *
     * @return if key is null or empty, it is not appended to the cache key
     */
    String getKey();
}
