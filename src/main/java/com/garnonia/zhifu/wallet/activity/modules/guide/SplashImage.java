/*
 * Immutable value holding one splash image's height, width and URL, built by SplashJsonParser and
 * compared with the screen size when a download is picked.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

public class SplashImage {
	private float height;
	private float width;
	private String url;

	public SplashImage(float height, float width, String url) {
		super();
		this.height = height;
		this.width = width;
		this.url = url;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	public String getUrl() {
		return url;
	}

}
