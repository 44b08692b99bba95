package com.garnonia.zhifu.wallet.activity.modules.settings.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off toggle drawn from bitmaps that the subclass loads in initBitmaps. A tap flips the state
 * and tells the OnSlipChangeListener.
 */
public abstract class SlipClickButton extends View implements View.OnTouchListener {

	protected Bitmap onBitmap;
	protected Bitmap offBitmap;
	protected Bitmap sliderBitmap;
	/** Where the slider sits when on. */
	protected Rect leftSliderRect;
	/** Where the slider sits when off. */
	protected Rect rightSliderRect;

	private boolean nowChoose = false;
	private OnSlipChangeListener changeListener;

	public SlipClickButton(Context context) {
		super(context);
		initBitmaps();
	}

	public SlipClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	public SlipClickButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmaps();
	}

	/** Loads the bitmaps and slider rects, and registers the touch listener. */
	public abstract void initBitmaps();

	/** Sets the state without telling the listener. */
	public void setNowChoose(boolean isChecked) {
		nowChoose = isChecked;
		invalidate();
	}

	public void setOnChangeListener(OnSlipChangeListener listener) {
		changeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(offBitmap.getWidth(), offBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(nowChoose ? onBitmap : offBitmap, 0, 0, null);
		Rect slider = nowChoose ? leftSliderRect : rightSliderRect;
		canvas.drawBitmap(sliderBitmap, slider.left, slider.top, null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			nowChoose = !nowChoose;
			invalidate();
			if (changeListener != null) {
				changeListener.onChanged(nowChoose, this);
			}
		}
		return true;
	}
}
