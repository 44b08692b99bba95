/*
 * Contract for showing a URI's image in an ImageView, also serving as ImageLoadingListener.
 */
package com.garnonia.zhifu.wallet.activity.image;

import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;

public interface ImageLoader extends ImageLoadingListener {
	public void display(String uri, ImageView imageView);
}
