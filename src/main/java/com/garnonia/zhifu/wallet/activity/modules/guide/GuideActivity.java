/*
 * Runs a first-launch walkthrough of ViewFlipper pages that the user moves through with horizontal
 * flings. Touches reach a GestureDetector from both dispatchTouchEvent and onTouchEvent. onFling
 * shows the next or previous page with slide animations, and the in-animation reports back to
 * onAnimationEnd, which updates the page indicator. Flinging left past the last page, pressing
 * back or tapping the start button all end in goToLogin. goToLogin stores need_guide=false in the
 * "guide" preferences that LoadingActivity reads, then opens LoginActivity and finishes.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;

/**
 * 引导界面
 */
public class GuideActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener,
		Animation.AnimationListener {

	/**
	 * Viewflipper组件
	 */
	private ViewFlipper flipper = null;

	/**
	 * 手势识别器
	 */
	private GestureDetector gestureDetector;

	/**
	 * ViewFlipper子页面个数,用于判断是否需要手势左滑进入登录界面
	 */
	private int childCount;

	/**
	 * 页面指示标签
	 */
	private ImageView tabIndicator;

	/**
	 * 引导2 线条图片11
	 */
	private ImageView lineImage11;

	/**
	 * 引导2 线条图片12
	 */
	private ImageView lineImage12;

	/**
	 * 引导2 线条图片21
	 */
	private ImageView lineImage21;

	/**
	 * 引导2 线条图片22
	 */
	private ImageView lineImage22;

	/**
	 * 引导2 线条图片31
	 */
	private ImageView lineImage31;

	/**
	 * 引导2 线条图片32
	 */
	private ImageView lineImage32;

	/**
	 * 引导2 提示图片
	 */
	private ImageView tipsImage;

	/**
	 * 引导2容器
	 */
	private LinearLayout screenBContainer;

	/**
	 * 引导3 imageview图片A
	 */
	private ImageView featureImageA;

	/**
	 * 引导3 imageview图片B
	 */
	private ImageView featureImageB;

	/**
	 * 提示语Imageview
	 */
	private ImageView featureTipsImage;

	/**
	 * 引导3 进入按钮
	 */
	private Button startButton;

	/**
	 * 引导3容器
	 */
	private LinearLayout screenCContainer;

	/**
	 * 手势生效的最小滑动距离
	 */
	private int swipeThreshold = 50;

	/**
	 * The layout must be set before initViews and the other lookups, because each findViewById
	 * searches the current content view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guide);

		initViews();

		tabIndicator = (ImageView) findViewById(R.id.imageview_guide_tab);
		flipper = (ViewFlipper) findViewById(R.id.viewflipper_guide);

		// Read once here, so onFling compares the 1-based page number against the page count as it
		// was at creation.
		childCount = flipper.getChildCount();

		gestureDetector = new GestureDetector(this, this);

		// Created on the main thread, so the Runnable runs on the UI thread about 100 ms after
		// posting, after onCreate returns. It relies on initViews having already filled every page
		// field it touches.
		Handler initImageViewsHandler = new Handler();

		initImageViewsHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				lineImage11.setBackgroundResource(R.drawable.guideb_line11);
				lineImage12.setBackgroundResource(R.drawable.guideb_line12);
				lineImage21.setBackgroundResource(R.drawable.guideb_line21);
				lineImage22.setBackgroundResource(R.drawable.guideb_line22);
				lineImage31.setBackgroundResource(R.drawable.guideb_line31);
				lineImage32.setBackgroundResource(R.drawable.guideb_line32);
				tipsImage.setBackgroundResource(R.drawable.guideb_tips);
				screenBContainer.setBackgroundResource(R.drawable.guideb_bg);
				featureImageA.setImageResource(R.drawable.guidec_view1);
				featureImageB.setImageResource(R.drawable.guidec_view2);
				featureTipsImage.setBackgroundResource(R.drawable.guidec_tips);
				screenCContainer.setBackgroundResource(R.drawable.guidec_bg);
			}
		}, 100);

	}

	/**
	 * 初始化页面组件
	 */
	private void initViews() {
		// Each ID is resolved against R.layout.guide. An ID not present there yields null, and the
		// later setBackgroundResource or setOnClickListener call on that field throws.
		lineImage11 = (ImageView) findViewById(R.id.imageview_screenb_line11);
		lineImage12 = (ImageView) findViewById(R.id.imageview_screenb_line12);
		lineImage21 = (ImageView) findViewById(R.id.imageview_screenb_line21);
		lineImage22 = (ImageView) findViewById(R.id.imageview_screenb_line22);
		lineImage31 = (ImageView) findViewById(R.id.imageview_screenb_line31);
		lineImage32 = (ImageView) findViewById(R.id.imageview_screenb_line32);
		tipsImage = (ImageView) findViewById(R.id.imageview_screenb_tips);
		screenBContainer = (LinearLayout) findViewById(R.id.linearlayout_screenb_e);

		featureImageA = (ImageView) findViewById(R.id.imageview_screenc_a);
		featureImageB = (ImageView) findViewById(R.id.imageview_screenc_b);
		featureTipsImage = (ImageView) findViewById(R.id.imageview_screenc_c);
		startButton = (Button) findViewById(R.id.btn_screenc_d);
		screenCContainer = (LinearLayout) findViewById(R.id.linearlayout_screenc_e);

		// Only the start button gets this activity as its click listener, and onClick routes that
		// button's id to goToLogin.
		startButton.setOnClickListener(this);
	}

	/**
	 * Back finishes the guide exactly as the start button does, so need_guide is cleared and the
	 * guide is not shown again.
	 */
	@Override
	public void onBackPressed() {
		goToLogin();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Acts only while the flipper is not auto-flipping, and currentIndex is the 1-based page
	 * number. A left fling needs more than swipeThreshold pixels of leftward travel: down at x=300
	 * and up at x=240 gives 300 > 290, so showNext. With 3 pages, on page 3 currentIndex 3 >= 3
	 * goes to login instead. A right fling on page 1 is ignored. Returns true whenever the flipper
	 * was idle and no early return was taken, even for movement under the threshold.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isFling = false;

		if (!flipper.isFlipping()) {

			synchronized (this) {

				int currentIndex = flipper.getDisplayedChild() + 1;

				// Fling left 向左划
				if (e1.getX() > e2.getX() + swipeThreshold) {

					if (currentIndex >= childCount) {
						goToLogin();
						return isFling;
					}

					flipper.setInAnimation(this, R.anim.righttoleft_in);
					// The listener is attached to the Animation just loaded by setInAnimation, so
					// onAnimationEnd fires after each page change.
					flipper.getInAnimation().setAnimationListener(this);
					flipper.setOutAnimation(this, R.anim.righttoleft_out);
					flipper.showNext();

				}
				if (e1.getX() + swipeThreshold < e2.getX()) {

					if (currentIndex == 1)
						return isFling;

					flipper.setInAnimation(this, R.anim.lefttoright_in);
					flipper.getInAnimation().setAnimationListener(this);
					flipper.setOutAnimation(this, R.anim.lefttoright_out);
					flipper.showPrevious();

				}
				isFling = true;
			}

		}

		return isFling;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector's result is ignored; returning true keeps the rest of the gesture coming to
		// this activity.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The event is also fed here so that flings starting over child views are seen. It is then
		// passed on normally, so the start button still gets its clicks.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 记录引导已完成并跳转到登录界面
	 */
	private void goToLogin() {
		// commit writes synchronously, so need_guide is stored before LoginActivity starts. finish
		// removes the guide from the back stack.
		SharedPreferences sp = getSharedPreferences("guide", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("need_guide", false);
		editor.commit();

		Intent gotoLoginActivity = new Intent(this, LoginActivity.class);
		startActivity(gotoLoginActivity);

		finish();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Page numbers 1, 2 and 3 map to the guidea, guideb and guidec tab images; any other page
		// number leaves the indicator as it was.
		int currIndex = flipper.getDisplayedChild() + 1;
		if (currIndex == 1) {
			tabIndicator.setBackgroundResource(R.drawable.guidea_tab);
		}
		if (currIndex == 2) {
			tabIndicator.setBackgroundResource(R.drawable.guideb_tab);
		}
		if (currIndex == 3) {
			tabIndicator.setBackgroundResource(R.drawable.guidec_tab);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onClick(View view) {
		// Clicks from any other id are ignored.
		switch (view.getId()) {
		case R.id.btn_screenc_d:
			goToLogin();
			break;
		default:
			break;
		}
	}
}
