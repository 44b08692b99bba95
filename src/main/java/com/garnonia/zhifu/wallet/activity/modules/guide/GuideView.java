/*
 * Draws a full-view overlay that dims the screen and cuts a round window over a target point,
 * ringed in color, with an arrow, a finger image and a hint image placed around it according to
 * which quarter of the view holds the target. The constructor takes the target centre and radius
 * in view pixels plus the hint drawable id, and prepares the paints and margins once. onDraw hands
 * the canvas to drawGuide, which lays everything out from the current width and height. The first
 * touch is reported once to the GuideCallback given to setOnTouchGuideListener. Both drawing and
 * touch reporting happen only while hintText is empty.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.R;

public class GuideView extends View {

	/**
	 * The CLEAR transfer mode makes shapes drawn with this paint erase to transparent pixels
	 * instead of painting colour.
	 */
	private Paint clearPaint = new Paint();
	private Paint ringPaint = new Paint();
	private Paint maskPaint = new Paint();

	private Context context;

	private Drawable hintDrawable;

	private int centerX;
	private int centerY;
	private RectF bounds;
	private int radius;
	private GuideCallback touchListener;
	private boolean notified = false;
	private String hintText = "";

	private int hintMarginBottom;
	private int circleMargin;

	private int hintMargin;
	private int arrowMargin;

	public GuideView(Context con, int x, int y, int r, int drawableId) {
		super(con);
		context = con;
		radius = r;
		centerX = x;
		centerY = y;
		hintDrawable = con.getResources().getDrawable(drawableId);

		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setAntiAlias(true);

		ringPaint.setColor(context.getResources().getColor(R.color.color_eeb6b6));
		ringPaint.setAntiAlias(true);

		maskPaint.setColor(Color.BLACK);
		// Alpha 150 of 255 makes the black mask about 59 percent opaque.
		maskPaint.setAlpha(150);

		// getDimension returns pixels as a float, and the cast truncates, so 12.75 becomes 12.
		arrowMargin = (int) context.getResources().getDimension(R.dimen.guide_inner_arrow_margin);
		circleMargin = (int) context.getResources().getDimension(R.dimen.guide_inner_circle_margin);
		hintMargin = (int) context.getResources().getDimension(R.dimen.guide_inner_hint_margin);
		hintMarginBottom = (int) context.getResources().getDimension(R.dimen.guide_inner_hint_margins);
	}

	public void setOnTouchGuideListener(GuideCallback callback) {
		touchListener = callback;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (hintText.equals("")) {
			drawGuide(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (hintText.equals("")) {
			notifyTouched(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The notified flag makes the callback fire at most once per view, however many touch events
	 * arrive. touchListener must be set before the first touch.
	 */
	public void notifyTouched(MotionEvent event) {

		if (!notified) {
			touchListener.onGuideTouched(this);
			notified = true;
		}
	}

	public void drawGuide(Canvas canvas) {

		Drawable arrowDrawable;

		int width = getWidth();
		int height = getHeight();

		bounds = new RectF(0, 0, width, height);
		// Order matters: mask first, then the ring of radius plus circleMargin, then the inner
		// radius erased. This leaves a coloured ring circleMargin wide around a transparent hole;
		// erasing first would be painted over.
		canvas.drawRect(bounds, maskPaint);

		// 绘制底圈
		canvas.drawCircle(centerX, centerY, radius + circleMargin, ringPaint);
		canvas.drawCircle(centerX, centerY, radius, clearPaint);

		int arrowX, arrowY;

		// The quarter is chosen by comparing the centre to the half sizes with integer division.
		// In a 1080x1920 view, a target at (200,300) is top-left, since 300 < 960 and 200 < 540.
		// In the top half the arrow goes below the ring; in the bottom half it goes above the
		// target.
		if (centerY < height / 2) {
			// 绘制上箭头
			if (centerX < width / 2) {
				arrowDrawable = context.getResources().getDrawable(R.drawable.guide_inner_arrowa);
				// The cast requires each of these resources to load as a BitmapDrawable; any other
				// drawable type throws ClassCastException.
				Bitmap arrowBmp = ((BitmapDrawable) arrowDrawable).getBitmap();
				arrowX = centerX + arrowDrawable.getIntrinsicWidth();
				arrowY = centerY + radius + arrowMargin + circleMargin;
				// The destination rectangle starts at centerX, so the arrow's left edge sits under
				// the target centre, one arrowMargin plus circleMargin below the ring.
				canvas.drawBitmap(arrowBmp, new Rect(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight()),
						new Rect(centerX, arrowY, arrowX, arrowY + arrowDrawable.getIntrinsicHeight()), null);

				Drawable fingerDrawable = context.getResources().getDrawable(R.drawable.guide_inner_fingera);
				canvas.drawBitmap(((BitmapDrawable) fingerDrawable).getBitmap(), centerX + radius, centerY + radius - fingerDrawable.getIntrinsicHeight() + circleMargin,
						null);
			} else {
				arrowDrawable = context.getResources().getDrawable(R.drawable.guide_inner_arrowc);
				Bitmap arrowBmp = ((BitmapDrawable) arrowDrawable).getBitmap();
				arrowX = centerX - arrowDrawable.getIntrinsicWidth();
				arrowY = centerY + radius + arrowMargin + circleMargin;
				// Drawn unscaled with its right edge at centerX.
				canvas.drawBitmap(arrowBmp, arrowX, arrowY, null);

				Drawable fingerDrawable = context.getResources().getDrawable(R.drawable.guide_inner_fingerb);
				canvas.drawBitmap(((BitmapDrawable) fingerDrawable).getBitmap(), centerX - radius - fingerDrawable.getIntrinsicWidth(), centerY + radius
						- fingerDrawable.getIntrinsicHeight() + circleMargin, null);
			}

		} else {
			// 绘制下箭头
			if (centerX < width / 2) {
				arrowDrawable = context.getResources().getDrawable(R.drawable.guide_inner_arrowd);
				Bitmap arrowBmp = ((BitmapDrawable) arrowDrawable).getBitmap();
				arrowX = centerX + arrowDrawable.getIntrinsicWidth() + radius;
				arrowY = centerY - arrowMargin - arrowDrawable.getIntrinsicHeight();
				// The destination's left edge lies radius plus circleMargin to the right of the
				// centre, and its width equals the arrow's intrinsic width.
				canvas.drawBitmap(arrowBmp, new Rect(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight()), new Rect(centerX + circleMargin
						+ radius, arrowY, arrowX + circleMargin, arrowY + arrowDrawable.getIntrinsicHeight()), null);

				Drawable fingerDrawable = context.getResources().getDrawable(R.drawable.guide_inner_fingera);
				canvas.drawBitmap(((BitmapDrawable) fingerDrawable).getBitmap(), centerX + radius, centerY + radius - fingerDrawable.getIntrinsicHeight() + circleMargin,
						null);
			} else {
				arrowDrawable = context.getResources().getDrawable(R.drawable.guide_inner_arrowb);
				Bitmap arrowBmp = ((BitmapDrawable) arrowDrawable).getBitmap();
				// Places the arrow's right edge radius plus arrowMargin plus circleMargin to the
				// left of the centre.
				arrowX = centerX - arrowDrawable.getIntrinsicWidth() - radius - arrowMargin - circleMargin;
				arrowY = centerY - arrowMargin - arrowDrawable.getIntrinsicHeight();
				canvas.drawBitmap(arrowBmp, arrowX, arrowY, null);

				Drawable fingerDrawable = context.getResources().getDrawable(R.drawable.guide_inner_fingerb);
				canvas.drawBitmap(((BitmapDrawable) fingerDrawable).getBitmap(), centerX - radius - fingerDrawable.getIntrinsicWidth(), centerY + radius
						- fingerDrawable.getIntrinsicHeight() + circleMargin, null);
			}
		}

		// 绘制说明
		int bmpWidth = hintDrawable.getIntrinsicWidth();
		int bmpHeight = hintDrawable.getIntrinsicHeight();
		Bitmap hintBitmap = ((BitmapDrawable) hintDrawable).getBitmap();

		// 图片过宽
		if (bmpWidth > (width - hintMargin * 2)) {
			float rate = (float) (width - hintMargin * 2) / bmpWidth;

			Rect srcRect = new Rect(0, 0, bmpWidth, bmpHeight);
			Rect distRect;

			// In the top half the hint sits hintMarginBottom below the arrow's bottom; in the
			// bottom half it ends hintMarginBottom above arrowY.
			if (centerY < height / 2) {
				distRect = new Rect(hintMargin, arrowY + arrowDrawable.getIntrinsicHeight() + hintMarginBottom, width - hintMargin, arrowY
						+ arrowDrawable.getIntrinsicHeight() + hintMarginBottom + (int) (bmpHeight * rate));
			} else {
				distRect = new Rect(hintMargin, arrowY - hintMarginBottom - (int) (bmpHeight * rate), width - hintMargin, arrowY - hintMarginBottom);
			}

			canvas.drawBitmap(hintBitmap, srcRect, distRect, null);
		} else {
			// A hint that fits is drawn unscaled and centred horizontally. Left and right targets
			// give the same position, and the vertical placement follows the scaled case.
			if (centerY < height / 2) {
				if (centerX < width / 2) {
					canvas.drawBitmap(hintBitmap, (width - hintDrawable.getIntrinsicWidth()) / 2, arrowY + arrowDrawable.getIntrinsicHeight() + hintMarginBottom, null);
				} else {
					canvas.drawBitmap(hintBitmap, (width - hintDrawable.getIntrinsicWidth()) / 2, arrowY + arrowDrawable.getIntrinsicHeight() + hintMarginBottom, null);
				}
			} else {
				if (centerX < width / 2) {
					canvas.drawBitmap(hintBitmap, (width - hintDrawable.getIntrinsicWidth()) / 2, arrowY - hintMarginBottom - bmpHeight, null);
				} else {
					canvas.drawBitmap(hintBitmap, (width - hintDrawable.getIntrinsicWidth()) / 2, arrowY - hintMarginBottom - bmpHeight, null);
				}
			}
		}
	}
}
