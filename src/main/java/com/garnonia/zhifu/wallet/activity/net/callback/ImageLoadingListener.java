package com.garnonia.zhifu.wallet.activity.net.callback;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * 图片下载监听器
 *
 */
public interface ImageLoadingListener {

    /**
     * Is called when image loading task was started
     *
     * @param imageUri Loading image URI
     * @param view     View for image
     */
    void onLoadingStarted(String imageUri, ImageView view);

    /**
     * Is called when an error was occurred during image loading
     *
     * @param imageUri Loading image URI
     * @param view     View for image
     */
    void onLoadingFailed(String imageUri, ImageView view);

    /**
     * Is called when image is loaded successfully
     *
     * @param imageUri     Loading image URI
     * @param view         View for image
     * @param loadedDrawable Bitmap which was loaded
     */
    void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedDrawable);

    /**
     * Is called when image loading task was cancelled
     *
     * @param imageUri Loading image URI
     * @param view     View for image
     */
    void onLoadingCancelled(String imageUri, ImageView view);
}
