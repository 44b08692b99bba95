/*
 * Extends ListView with a drag-driven load-more footer and a pull-down refresh header, both hidden
 * until a drag reveals them. The view registers itself as its own scroll listener: onScroll keeps
 * atEnd and atTop current and passes events on to any listener given through setOnScrollListener.
 * onTouchEvent uses those flags, the scroll state and the drag distance from startY to show hints,
 * and on a release past 200 pixels it fires loadMore or refresh. isLoadingMore and isRefreshing
 * then block further triggers until the caller invokes finishLoadMore or finishRefresh, and footer
 * loading also needs setHasMore(true).
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;

public class LoadMoreListView extends ListView implements
		AbsListView.OnScrollListener {
	private OnScrollListener scrollListener;
	/**
	 * Both listener fields also act as switches: onScroll updates atEnd only when loadMoreListener
	 * is set and atTop only when refreshListener is set, so with neither set no drag in
	 * onTouchEvent ever triggers loading or refresh.
	 */
	private LoadMoreListener loadMoreListener;
	private RefreshListener refreshListener;

	/** 最后一个Item是否可见 */
	private boolean atEnd = false;

	/** 控制加载更多 */
	private boolean hasNext = false;

	/** 手指是否在屏幕上触摸 */
	private boolean touchStarted = false;

	/** 触摸开始时的坐标点Y */
	private int startY = -1;

	/** 记录是否正在刷新 */
	private boolean isRefreshing = false;

	/** 第一个Item是否在顶部 */
	private boolean atTop = false;

	/** 是否正在加载更多 */
	private boolean isLoadingMore = false;

	/** 滚动状态 */
	private int scrollState;

	/** 尾部布局 */
	private RelativeLayout footerLayout;

	/** 头部布局 */
	private RelativeLayout headerLayout;

	/** 头部加载更多的进度条 */
	private ProgressBar headerProgressBar;

	/** 尾部加载更多的进度条 */
	private ProgressBar footerProgressBar;

	/** 尾部加载更多提示 */
	private TextView footerTextView;

	/** 头部加载提示 */
	private TextView headerTextView;

	/** 尾部加载更多视图 */
	private View footerLoadMoreView;

	/** 头部加载更多视图 */
	private View headerLoadMoreView;

	/** android系统布局加载器 */
	private LayoutInflater inflater;

	public LoadMoreListView(Context context) {
		super(context);
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Inflates the footer and header against this list without attaching them, so each root gets
	 * the list's layout params, then adds them as rows and hides every part so nothing shows until
	 * a drag.
	 */
	private void initView(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 添加尾部加载更多的视图
		footerLayout = (RelativeLayout) inflater.inflate(
				R.layout.home_load_more_footer, this, false);
		footerProgressBar = (ProgressBar) footerLayout
				.findViewById(R.id.load_more_progressBar);
		footerLoadMoreView = footerLayout.findViewById(R.id.load_more_view);
		footerTextView = (TextView) footerLayout
				.findViewById(R.id.load_more_textview);
		// Footer and header become list rows, so they count in totalItemCount and the header sits
		// at position 0 in onScroll.
		addFooterView(footerLayout);

		// 添加头部刷新的视图
		headerLayout = (RelativeLayout) inflater.inflate(
				R.layout.home_load_more_header, this, false);
		headerProgressBar = (ProgressBar) headerLayout
				.findViewById(R.id.load_more_progressBar);
		headerLoadMoreView = headerLayout.findViewById(R.id.load_more_view);
		headerTextView = (TextView) headerLayout
				.findViewById(R.id.load_more_textview);
		addHeaderView(headerLayout);

		headerLayout.setVisibility(View.GONE);
		footerLayout.setVisibility(View.GONE);
		headerLoadMoreView.setVisibility(View.GONE);
		footerLoadMoreView.setVisibility(View.GONE);
		footerTextView.setVisibility(View.GONE);
		headerTextView.setVisibility(View.GONE);
		// Calls the superclass directly because the override of setOnScrollListener only stores
		// the caller's listener; without this line onScroll would never run and atEnd and atTop
		// would stay false.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Leaves the internal listener in place; the given listener is kept and fed from onScroll and
	 * onScrollStateChanged.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * 设置加载更多的监听器
	 * 
	 * @param onLoadMoreListener
	 */
	public void setOnLoadMoreListener(LoadMoreListener onLoadMoreListener) {
		this.loadMoreListener = onLoadMoreListener;
	}

	/**
	 * 设置刷新的监听器
	 * 
	 * @param onRefreshListener
	 */
	public void setOnRefreshListener(RefreshListener onRefreshListener) {
		this.refreshListener = onRefreshListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		// 如果设置了加载更多的监听器
		if (loadMoreListener != null) {
			// When every row, header and footer included, fits on screen there is nothing to page
			// through, so the footer is hidden outright.
			if (visibleItemCount == totalItemCount) {
				footerLayout.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.GONE);
				footerLoadMoreView.setVisibility(View.GONE);
				footerTextView.setVisibility(View.GONE);
			}
			// For example, rows 10 to 14 visible out of 15 gives 10 + 5 >= 15, so atEnd is true;
			// ACTION_UP clears it once a load-more release is handled.
			atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
		}

		// 如果设置了刷新监听器
		if (refreshListener != null) {
			// Position 0 is the header row, so atTop means the list is scrolled fully up.
			atTop = firstVisibleItem == 0 ? true : false;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Kept for onTouchEvent, which acts only while the state is neither fling nor idle, that
		// is while the finger is scrolling the list.
		this.scrollState = scrollState;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	/** 加载更多获取数据 */
	public void loadMore() {
		// Only notifies the listener; isLoadingMore and the loading hint are set by onTouchEvent
		// before it calls here.
		Log.d("LoadMoreListView", "onLoadMore");
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * 数据加载完成调用
	 */
	public void finishLoadMore() {
		// Clears the busy flag so a later upward drag past the threshold can load again; until
		// this runs, onTouchEvent skips both the footer and header branches.
		isLoadingMore = false;
		footerProgressBar.setVisibility(View.GONE);
		footerLayout.setVisibility(View.GONE);
		footerLoadMoreView.setVisibility(View.GONE);
		footerTextView.setVisibility(View.GONE);
	}

	public void refresh() {
		Log.d("LoadMoreListView", "onRefresh");
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * 数据刷新完成调用
	 */
	public void finishRefresh() {
		// isRefreshing blocks both drag branches in onTouchEvent until this runs.
		isRefreshing = false;
		headerProgressBar.setVisibility(View.GONE);
		headerLayout.setVisibility(View.GONE);
		headerLoadMoreView.setVisibility(View.GONE);
		headerTextView.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every case ends in super.onTouchEvent, so the list still scrolls normally while the
		// hints are shown.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The footer branch is tested first: a drag at the end with more data pending counts
			// as load-more even if atTop is also true, as in a short list.
			if (!isRefreshing && !isLoadingMore && atEnd && hasNext) {
				if (scrollState != SCROLL_STATE_FLING
						&& scrollState != SCROLL_STATE_IDLE) {
					footerLayout.setVisibility(View.VISIBLE);
					footerLoadMoreView.setVisibility(View.VISIBLE);
					footerTextView.setVisibility(View.VISIBLE);
					footerTextView.setText(R.string.str_hint_up);
					if (!touchStarted) {
						touchStarted = true;
						// The first qualifying move sets the anchor; later moves measure from it
						// until ACTION_UP clears touchStarted.
						startY = (int) ev.getY();
					} else {
						// The upward drag grows as y falls: startY 800 and current 550 gives 250,
						// above 200, so the hint switches to release.
						int height = startY - (int) ev.getY();
						if (height > 200) {
							footerTextView.setText(R.string.str_hint_release);
						}
						footerProgressBar.setVisibility(View.VISIBLE);
						footerTextView.setVisibility(View.VISIBLE);
					}
				}
			} else if (!isRefreshing && !isLoadingMore && atTop) {
				if (scrollState != SCROLL_STATE_FLING
						&& scrollState != SCROLL_STATE_IDLE) {

					if (!touchStarted) {
						touchStarted = true;
						startY = (int) ev.getY();
					} else {
						// Downward drag: startY 300 and current 420 gives 120, which shows the
						// pull hint; exactly 200 matches none of the branches, so the hint from
						// the previous move stays.
						int height = (int) ev.getY() - startY;
						if (height <= 10) {
							headerLayout.setVisibility(View.GONE);
							headerProgressBar.setVisibility(View.GONE);
							headerTextView.setVisibility(View.GONE);
							headerLoadMoreView.setVisibility(View.GONE);
						} else if (height > 10 && height < 200) {
							headerLayout.setVisibility(View.VISIBLE);
							headerLoadMoreView.setVisibility(View.VISIBLE);
							headerTextView.setVisibility(View.VISIBLE);
							headerTextView.setText(R.string.str_hint_down);
						} else if (height > 200) {
							headerTextView.setText(R.string.str_hint_release);
						}
						headerTextView.setVisibility(View.VISIBLE);
						headerProgressBar.setVisibility(View.VISIBLE);
					}

				}
			} else {
				// Neither branch applies, so the header is hidden once the list has left the top,
				// unless a refresh is running.
				if (refreshListener != null) {
					if (!isRefreshing && !atTop) {
						headerLayout.setVisibility(View.GONE);
						headerProgressBar.setVisibility(View.GONE);
						headerLoadMoreView.setVisibility(View.GONE);
						headerTextView.setVisibility(View.GONE);
					}
				}

			}

			break;
		case MotionEvent.ACTION_UP:
			touchStarted = false;
			int tempY =0;
			tempY = (int) ev.getY();
		
			// Load-more fires on release only after an upward drag over 200 pixels at the end;
			// atEnd is cleared so the next onScroll must confirm the end again.
			if (atEnd&&!isLoadingMore&&(startY - tempY) > 200) {
				
				if (scrollState != SCROLL_STATE_FLING
						&& scrollState != SCROLL_STATE_IDLE) {
					atEnd = false;
					// Without hasNext the release is consumed with no load, and the break skips
					// the hiding below, so the footer keeps its last visibility.
					if (hasNext) {
						isLoadingMore = true;
						footerTextView.setText(R.string.str_hint_loading);
						loadMore();
					}

					break;
				}
			}
			if (atTop) {

				// A downward release over 200 pixels starts a refresh and breaks before the hiding
				// below, so the header stays visible until finishRefresh.
				if (!isRefreshing&&((tempY - startY) > 200)) {
					if (scrollState != SCROLL_STATE_FLING
							&& scrollState != SCROLL_STATE_IDLE) {
						atTop = false;
						isRefreshing = true;
						headerTextView.setText(R.string.str_hint_loading);
						refresh();
						break;
					}
				}
			}
			//没够刷新的条件  则  不显示头布局
			if ((startY - tempY) > 0) {
				footerTextView.setVisibility(View.GONE);
				footerLayout.setVisibility(View.GONE);
				footerLoadMoreView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.GONE);
			}else{
				
				headerTextView.setVisibility(View.GONE);
				headerLayout.setVisibility(View.GONE);
				headerLoadMoreView.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.GONE);
			}

			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 刷新接口 */
	public interface RefreshListener {
		public void onRefresh();
	}

	/** 加载更多监听接口 */
	public interface LoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * 设置是否还有多余数据
	 * 
	 * @param hasNext
	 */
	public void setHasMore(boolean hasNext) {
		// Gates the footer entirely: while false, a drag at the end neither shows the footer nor
		// loads.
		this.hasNext = hasNext;
	}
	
}
