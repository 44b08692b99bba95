/*
 * Turns a press-and-hold on this layout into a drag-to-size voice panel. A press hides the content
 * view, closes the keyboard and starts a 2 s timer on toggleHandler; moving past touchSlop,
 * lifting or cancelling first drops that timer. When the timer fires, toggleHandler shows the
 * content view at a small height and sets expanded, so onInterceptTouchEvent takes the gesture and
 * onTouchEvent resizes the view with the finger. On release, animHandler either grows the view to
 * maxHeight and posts an audio processor to the caller's handler, or shrinks and hides it. setup
 * must run first, since contentView is null until then.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;

public class ChatDragFrameLayout extends FrameLayout {


    /**
     * 可拖动的view
     */
    private ViewGroup contentView;

    /**
     * 用户开始拖动的坐标
     */
    private float touchStartX;
    /**
     * Last raw Y seen: set on press and advanced on each move, so each drag step adds only its own
     * distance. It is also the Y origin of the slop check.
     */
    private float lastTouchY;

    /**
     * 需要收缩的最大高度.
     */
    private int maxHeight;

    /**
     * 语音输入
     */
    private View voiceView;

    /**
     * 需要隐藏的view
     */
    private View[] panelViews;

    /**
     * Set by setup; it receives the message that carries the FileUploader under what code 6.
     */
    private Handler callbackHandler;//回调handler

    /**
     * Both handlers use these codes, but each has its own queue, so removing MSG_EXPAND from
     * toggleHandler does not stop an expand animation running on animHandler.
     */
    private final int MSG_EXPAND = 0;
    private final int MSG_COLLAPSE = 1;
    /**
     * The animation changes the height by 50 px per tick, one tick every 50 ms, which is about
     * 1000 px per second.
     */
    private final int ANIM_STEP = 50;
    private final int HOLD_DELAY = 2 * 1000;// 2s
    private final int ANIM_DELAY = 50; //ms
    /**
     * Starts as 20 dp; setup replaces it with the pixel value for this screen.
     */
    private int touchSlop = 20;
    private Context context;

    public ChatDragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ChatDragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChatDragFrameLayout(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * @param contentView 需要拖动的view
     * @param voiceView   语音输入的view
     * @param panelViews  需要隐藏的view
     */
    public void setup(Handler handler, ViewGroup contentView, View voiceView, View... panelViews) {

        this.contentView = contentView;
        this.voiceView = voiceView;
        this.panelViews = panelViews;
        // Example: at density 3, dp2px gives (int)(20 * 3 + 0.5) = 60 px.
        touchSlop = dp2px(context, touchSlop);
        callbackHandler = handler;
    }

    /**
     * True once the hold timer has shown the panel; while it is true, onInterceptTouchEvent takes
     * the gesture away from the children.
     */
    private boolean expanded = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // This runs for every event before interception, even for events a child consumes.
        // Drifting beyond touchSlop, measured as the X distance plus the Y distance from the
        // tracked point, cancels a pending hold.
        if (Math.abs(ev.getRawX() - touchStartX) + Math.abs(ev.getRawY() - lastTouchY) > touchSlop) {
            expanded = false;
            toggleHandler.removeMessages(MSG_EXPAND);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            expanded = false;
            touchStartX = ev.getRawX();
            lastTouchY = ev.getRawY();
            // Hiding the view here means the hold timer normally finds it GONE and opens it from
            // the small starting height.
            if (contentView.getVisibility() == View.VISIBLE) {
                contentView.setVisibility(View.GONE);
            }
            // A new press restarts the 2 s hold timer. The keyboard hide below needs context to be
            // an Activity, and is skipped when no view has focus.
            toggleHandler.removeMessages(MSG_EXPAND);
            toggleHandler.sendEmptyMessageDelayed(MSG_EXPAND, HOLD_DELAY);
            // 收起软键盘
            View focusView = ((Activity) context).getCurrentFocus();
            if (focusView != null) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focusView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Lifting or cancelling before 2 s means there was no hold, so the pending expand is
        // dropped.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            expanded = false;
            toggleHandler.removeMessages(MSG_EXPAND);
        }

        if (Math.abs(ev.getRawX() - touchStartX) + Math.abs(ev.getRawY() - lastTouchY) > touchSlop) {
            expanded = false;
            toggleHandler.removeMessages(MSG_EXPAND);
        }

        // Returning true once expanded sends the child a cancel and routes the rest of the gesture
        // to onTouchEvent.
        return expanded || super.onInterceptTouchEvent(ev);
    }

    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 展开并把处理器发给回调handler
     */
    private void sendTokenProcessor() {
        // Starts growing the panel to maxHeight step by step, while the processor message below is
        // sent at once.
        animHandler.sendEmptyMessage(MSG_EXPAND);
        FileUploader audioUploader = ResourceLoader.getAudioProcessor(callbackHandler);

        Message msg = Message.obtain();
        msg.obj = audioUploader;
        // The receiver gets the processor in obj under what code 6.
        msg.what = 6;
        callbackHandler.sendMessage(msg);
    }


    /**
     * 还原界面
     */
    private void startCollapse() {
        animHandler.sendEmptyMessage(MSG_COLLAPSE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (contentView == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            // Moving up lowers rawY, so the height grows by the distance moved. Example: height
            // 10, last Y 800 and now 760 gives 50. The result is then clamped to 0..maxHeight.
            params.height = (int) (params.height - event.getRawY() + lastTouchY);
            if (params.height > maxHeight) {
                params.height = maxHeight;
            } else if (params.height < 0) {
                params.height = 0;
            }
            contentView.setLayoutParams(params);
            // Advancing the origin keeps the next move from adding this distance again.
            lastTouchY = event.getRawY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            expanded = false;
            // Example: with maxHeight 400, a release at 250 expands and sends the processor, while
            // a release at 200 or below collapses.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            // 大于一半的情况松开才可以发送语音
            if (params.height > (maxHeight / 2)) {
                sendTokenProcessor();
            } else {
                startCollapse();
            }
        }

        // When a content view is set, this always consumes the event, so this layout keeps
        // receiving the gesture.
        return true;
    }

    /**
     * Each message moves the height one ANIM_STEP and reposts itself after ANIM_DELAY until a
     * bound is reached.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_EXPAND: {

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                    params.height += ANIM_STEP;
                    // Example: starting from 250 with maxHeight 400, the ticks give 300, 350 and
                    // 400, then stop.
                    if (params.height >= maxHeight) {
                        params.height = maxHeight;
                    } else {
                        animHandler.sendEmptyMessageDelayed(MSG_EXPAND, ANIM_DELAY);
                    }
                    contentView.setLayoutParams(params);

                }
                break;

                case MSG_COLLAPSE: {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                    params.height -= ANIM_STEP;
                    if (params.height <= 0) {
                        // Reaching zero ends the loop: the view is hidden and its height is set
                        // back to maxHeight.
                        params.height = maxHeight;
                        contentView.setVisibility(View.GONE);
                    } else {
                        animHandler.sendEmptyMessageDelayed(MSG_COLLAPSE, ANIM_DELAY);
                    }
                    contentView.setLayoutParams(params);

                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles the hold timer, which runs only if the press lasts HOLD_DELAY without moving past
     * the slop, lifting or cancelling.
     */
    private Handler toggleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EXPAND:

                    if (contentView.getVisibility() == View.GONE) {
                        hidePanels();
                        contentView.setVisibility(View.VISIBLE);
                        voiceView.setVisibility(View.VISIBLE);
                        contentView.getLayoutParams().height = voiceView.getLayoutParams().height;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                        // The drag limit is the voice view's layout height. The panel starts at 10
                        // px, so the finger grows it from nearly closed.
                        maxHeight = voiceView.getLayoutParams().height;
                        params.height = 10;
                        contentView.setLayoutParams(params);
                        expanded = true;
                    } else if(anyPanelVisible()){//有面板展开时，先隐藏再重新处理
                        contentView.setVisibility(View.GONE);
                        // Reposting at once runs this handler again; because the view is now GONE,
                        // it takes the first branch, which hides the panels.
                        sendEmptyMessage(MSG_EXPAND);
                    }else {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                        // With the view already showing and no panel open, its laid-out height
                        // becomes the limit and the view shrinks to 10 px below it.
                        maxHeight = contentView.getHeight();
                        params.height = maxHeight;
                        params.height -= 10;
                        contentView.setLayoutParams(params);
                        expanded = true;
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private void hidePanels() {
        for (View panelView : panelViews) {
            panelView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if at least one panel is VISIBLE, and false for an empty array.
     */
    private boolean anyPanelVisible(){
        boolean vis = false;
        for (View panelView : panelViews) {
            if(panelView.getVisibility() == View.VISIBLE){
                vis = true;
                break;
            }
        }
        return vis;
    }
}
