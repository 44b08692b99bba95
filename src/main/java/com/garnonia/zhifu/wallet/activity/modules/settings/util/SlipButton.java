/*
 * Supplies the on, off and slider images for a slip-style toggle, plus the two slider positions
 * derived from them. The drawing and touch handling live in SlipClickButton, which calls
 * initBitmaps; it must implement View.OnTouchListener, because this class registers itself as its
 * own touch listener.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.garnonia.zhifu.wallet.activity.R;

public class SlipButton extends SlipClickButton {

	public SlipButton(Context context) {
		super(context);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initBitmaps() {
		onBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.slipbtn_on);
		offBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.slip_off);
		sliderBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.slip_btn);

		// Both slider rects are as tall as the slider image. The left one starts at half the off
		// image's width; the right one ends at the off image's width minus that same half.
		int moveOffset = offBitmap.getWidth() / 2;

		leftSliderRect = new Rect(moveOffset, 0, sliderBitmap.getWidth()+moveOffset, sliderBitmap.getHeight());
		rightSliderRect = new Rect(offBitmap.getWidth()-moveOffset-sliderBitmap.getWidth(), 0, offBitmap.getWidth()-moveOffset, sliderBitmap.getHeight());
		setOnTouchListener(this);// 设置监听器
	}

}
