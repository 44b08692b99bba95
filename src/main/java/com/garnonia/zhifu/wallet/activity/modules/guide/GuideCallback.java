/*
 * Callback contract notified with the GuideView that the user touched.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

public interface GuideCallback {

	public abstract void onGuideTouched(GuideView guide);
}
