/*
 * Implements a pull-to-refresh ListView whose header row is hidden by a negative top padding equal
 * to its measured height and revealed as the finger drags down from the top. onScroll records the
 * first visible position. onTouchEvent anchors startY at the top and moves a small state machine
 * from DONE through PULL_TO_REFRESH and RELEASE_TO_REFRESH to REFRESHING, while
 * changeHeaderByState redraws the header for each state. Touch handling runs only after
 * setonRefreshListener has been called; once refreshing, the header stays open until the caller
 * invokes refreshComplete, which returns to DONE and stamps the update time.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;

/**
 * @ClassName: RTPullListView
 * @Description: 下拉刷新
 */
public class RTPullListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "RTPullListView";
	/**
	 * Header states: onTouchEvent and changeHeaderByState both switch on these values, and
	 * LOADING, like REFRESHING, makes touches leave the header alone.
	 */
	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	/** 加载中状态，触摸时不处理 */
	private final static int LOADING = 4;
	private LayoutInflater inflater;

	/**
	 * 头部布局
	 */
	private LinearLayout headView;

	/**
	 * 提示textview
	 */
	private TextView tipsTextView;

	/**
	 * 最后更新textview
	 */
	private TextView lastUpdatedTextView;

	/**
	 * 指示进度条progressbar
	 */
	private ProgressBar progressBar;

	/**
	 * 向上翻转动画
	 */
	private RotateAnimation flipAnimation;

	/**
	 * 向下翻转动画
	 */
	private RotateAnimation reverseFlipAnimation;

	/**
	 * 头部高度
	 */
	private int headContentHeight;

	/**
	 * 当前显示的最上面的item索引
	 */
	private int firstVisibleItem;

	/**
	 * Y of the touch where the pull began; every drag distance is the current y minus this.
	 */
	private int startY;

	/**
	 * 是否已经记录了开始位置
	 */
	private boolean pullRecorded;

	/**
	 * 当前状态:松开刷新，下拉刷新，刷新中，完成
	 */
	private int state;

	/**
	 * 向上与向下翻动记录
	 */
	private boolean isBack;

	/**
	 * 刷新监听器
	 */
	private PullRefreshListener refreshListener;

	/**
	 * 是否可下拉刷新
	 */
	private boolean refreshable;

	/**
	 * 记录是否为界面打开第一次
	 */
	private boolean isFirst;

	/**
	 * 当前可见的最后一个item index
	 */
	private int lastVisibleIndex;
	/**
	 * 当前可见的item数量
	 */
	private int visibleItemCount;

	/**
	 * 下拉刷新
	 * @param context
	 */
	public RTPullListView(Context context) {
		super(context);
		init(context);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 初始化界面结构
	 * @param context
	 */
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so measureView supplies default layout params when the view
		// has none.
		headView = (LinearLayout) inflater.inflate(
				R.layout.pulllist_head, null);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);
		// Measured once here; headContentHeight is both the height the padding hides and the drag
		// threshold.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// Padding of minus the height pushes the whole header above the list's top edge.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();

		// Added as a non-selectable header, so it sits at position 0 and cannot be selected as an
		// item.
		addHeaderView(headView, null, false);
		// Not overridden in this class, so the list reports its own scrolls to onScroll.
		setOnScrollListener(this);
		// 动画效果

		flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// Half-turn about the view's centre, 250 ms forward and 200 ms back, holding the end angle
		// when finished.
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);

		reverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(200);
		reverseFlipAnimation.setFillAfter(true);

		// Starts collapsed and inert; refreshable turns true only in setonRefreshListener.
		state = DONE;
		refreshable = false;
		isFirst = true;

	}

	/**
	 * 滚动条滑动的监听
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		firstVisibleItem = firstVisiableItem;
		// For example, first 3 with 5 visible gives a last index of 7.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		this.visibleItemCount = visibleItemCount;
		// Position 1 on top means the header row has just scrolled out; unless isFirst is set, the
		// list jumps back to position 0.
		if (firstVisibleItem == 1 && !isFirst) {
			setSelection(0);
		}
	}

	/**
	 * 获取当前可见的最后条目索引
	 */
	public int getVisibleLastIndex() {
		return lastVisibleIndex;
	}

	/**
	 * 滚动状体
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshable) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// The anchor is recorded only at the top, and it is kept until ACTION_UP or ACTION_CANCEL.
				if (firstVisibleItem == 0 && !pullRecorded) {
					pullRecorded = true;
					isFirst = true;
					startY = (int) event.getY();
					Log.v(TAG, "在down时候记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release while refreshing is ignored; a short pull collapses and a full pull
				// starts the refresh. PULL_TO_REFRESH is checked first and becomes DONE, so the
				// second check cannot also fire.
				if (state != REFRESHING && state != LOADING) {

					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderByState();
						Log.v(TAG, "由下拉刷新状态，到done状态");
					}
					if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderByState();
						onRefresh();
						Log.v(TAG, "由松开刷新状态，到done状态");
					}
				}

				// The anchor is dropped so the next gesture records a fresh start point.
				pullRecorded = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture collapses any open pull without calling the listener.
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					state = DONE;
					changeHeaderByState();
				}
				pullRecorded = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();

				// Catches gestures that began below the top and scrolled up to it, anchoring where
				// the top was reached.
				if (!pullRecorded && firstVisibleItem == 0) {
					Log.v(TAG, "在move时候记录下位置");
					pullRecorded = true;
					startY = tempY;
				}
				if (state != REFRESHING && pullRecorded && state != LOADING) {

					if (state == RELEASE_TO_REFRESH) {
						// Holds the list at the top so the drag moves the header instead of
						// scrolling rows.
						setSelection(0);
						// 当未完全拉出时
						if (((tempY - startY) / 3 < headContentHeight)
								&& (tempY - startY) > 0) {
							// With headContentHeight 60, a drag of 150 gives 50, below 60, so the
							// state drops back to PULL_TO_REFRESH.
							state = PULL_TO_REFRESH;
							changeHeaderByState();
							Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
						}
						// 当未推上去像
						else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderByState();
							Log.v(TAG, "由松开刷新状态转变到done状态");
						}
					}
					if (state == PULL_TO_REFRESH) {
						setSelection(0);

						// 可以松开状体了
						if ((tempY - startY) / 3 >= headContentHeight) {
							// A third of the drag reaching the header height flips to release;
							// with a height of 60 that takes 180 pixels.
							state = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderByState();
							Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
						}
						// 没有推出呢
						else if (tempY - startY <= 0) {
							// Dragging back to or above the anchor collapses the header and clears
							// isFirst, so onScroll can again snap position 1 back to 0.
							state = DONE;
							changeHeaderByState();
							isFirst = false;
							Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
						}
					}
					// Any move below the anchor reopens the pull from DONE.
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderByState();
						}
					}

					// The header tracks a third of the drag: height 60 and drag 90 gives padding
					// -30, so the header is half revealed.
					if (state == PULL_TO_REFRESH) {
						// 拉动动画效果
						headView.setPadding(0, -1 * headContentHeight + (tempY - startY) / 3, 0, 0);

					}
					if (state == RELEASE_TO_REFRESH) {
						// Past the threshold the padding goes positive and adds space above the
						// header: a drag of 240 gives 80 - 60 = 20.
						headView.setPadding(0, (tempY - startY) / 3 - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态改变头布局显示，不包括刷新
	 */
	private void changeHeaderByState() {
		// Only visibility, text and padding change here; callers set the state before calling.
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			tipsTextView
					.setText(getResources().getString(R.string.release_to_refresh));
			Log.v(TAG, "当前状态，松开刷新");
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			// Both branches show the same text; the branch only resets isBack after a flip back
			// from release.
			if (isBack) {
				isBack = false;
				tipsTextView.setText(getResources().getString(R.string.pull_to_refresh));
			} else {
				tipsTextView.setText(getResources().getString(R.string.pull_to_refresh));
			}
			Log.v(TAG, "当前状态，下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height for the whole refresh.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(getResources().getString(R.string.refreshing));
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			Log.v(TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(getResources().getString(R.string.pull_to_refresh));
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			Log.v(TAG, "当前状态，done");
			break;
		}
	}

	public void setonRefreshListener(PullRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting any listener, even null, turns on pull handling in onTouchEvent.
		refreshable = true;
	}

	/**
	 * One instance is reused for every timestamp; setToNow overwrites it each time.
	 */
	private Time time = new Time();

	/**
	 * 刷新完成
	 */
	public void refreshComplete() {
		// Only this method moves the state out of REFRESHING, since onTouchEvent ignores touches
		// in that state.
		state = DONE;
		// 获取时间
		time.setToNow();
		lastUpdatedTextView.setText(getResources().getString(R.string.updating)
				+ time.format("%Y-%m-%d %H:%M"));
		changeHeaderByState();
		invalidateViews();
		// Scrolls back to position 0 after the rows are redrawn.
		setSelection(0);
	}

	/**
	 * 刷新listener事件
	 */
	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * 测量子视图大小
	 * @param child
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// Falls back to full width and wrap-content height when the view has no params.
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// With a parent spec of 0 (unspecified), only a fixed width becomes exact; match and wrap
		// leave the width unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			// A non-positive height (match or wrap) is measured unconstrained, so the content's
			// natural height comes back.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 刷新接口
	 */
	public interface PullRefreshListener {
		/**
		 * Called once for each release past the threshold, after the header shows the refreshing
		 * state.
		 */
		public void onRefresh();
	}

	/**
	 * baseadpter
	 */
	public void setAdapter(BaseAdapter adapter) {
		// 获取时间
		time.setToNow();
		// This overloads setAdapter(ListAdapter) rather than overriding it: only calls whose
		// argument is typed BaseAdapter stamp the time shown in the header.
		lastUpdatedTextView.setText(getResources().getString(R.string.updating)
				+ time.format("%Y-%m-%d %H:%M"));
		super.setAdapter(adapter);
	}
}
