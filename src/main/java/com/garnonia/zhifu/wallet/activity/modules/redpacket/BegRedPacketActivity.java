/*
 * Runs the screen for asking a chosen contact for a red packet: the user picks a template from a
 * row of options, may record a voice note, and presses send. The operation is looked up by the
 * OpKey extra in BegSessionManager. The template number and the audio info are written into that
 * session's BegMessage rather than kept here. Sending calls BegSessionManager.beginBeg with
 * operationListener and arms a 60-second timeout on delayHandler. Recording and playback are
 * driven by RecordButtonTouchListener, which reports back through messageHandler codes and a
 * RecordCallback, while a java.util.Timer ticks the visible recording time.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.RecordButtonTouchListener;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.beg.BegSession;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.GifMovieView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class BegRedPacketActivity extends GeneralStructuralActivity {
    String opKey;
    BegSession operation;
    //红包选择容器
    private LinearLayout selectContainer;
    private ImageView backImage;
    /**
     * The template item that is currently highlighted, so selectItem can clear it when another is
     * picked; null until the first selection.
     */
    private View selectedView = null;
    private int maxDuration = 50;
    //确认按钮
    Button sendButton;
    //录音触屏区域
    private LinearLayout touchLayout;
    //录音图标
    private ImageView recordIcon;
    //录音正在进行图标
    private ProgressBar recordingProgress;
    //播放图标
    ImageView playIcon;
    //播放进行图标
    private ProgressBar playingProgress;
    //时间显示区域
    private TextView recordTimeText;
    private ImageView indicator;
    private GifMovieView gifView;
    private int gifResource;
    Handler delayHandler = new Handler();
    /**
     * Fires 60 seconds after send unless onResult removes it first. Clearing pendingKey drops the
     * request that onResult matches against.
     */
    private final Runnable begTimeout = new Runnable() {
        @Override
        public void run() {
            pendingKey = "";
            dismissProgressDialog();
            AppState.getInstance().showToast(getString(R.string.internet_unavailable)).show();
        }
    };
    /**
     * Last audio info reported by the recorder through message code 5; the same value is also
     * written into the session's BegMessage.
     */
    String audioInfo = "";
    AudioPlayer player;
    /**
     * Set to opKey when send is pressed; onResult only navigates while the key it receives equals
     * this value.
     */
    String pendingKey = "";
    //录音计时器
    Timer recordTimer = new Timer();
    RecordTimerTask recordTimerTask;
    String timeZeroPattern = "00";
    /**
     * Pads to at least two digits, so 7 seconds shows as "00:07" once the "00:" prefix is added.
     */
    DecimalFormat timeFormat = new DecimalFormat(timeZeroPattern);
    /**
     * Receives codes from recordTouchListener, which is built with this handler in setupTouch: 0
     * stops playback, 1 hands over a player to start, 5 delivers the audio info, and 7 asks for an
     * icon refresh.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    break;
                case 1:
                    // Kept so that onPause, code 0 and updateRecordState can reach it; the touch
                    // listener is given the same instance.
                    player = (AudioPlayer) msg.obj;
                    recordTouchListener.setPlayer(player);
                    player.play(MyApp.getInstance());
                    break;
                case 5:
                    audioInfo = (String) msg.obj;
                    WalletLogger.logDebug("doUpLoad audioInfo : " + audioInfo);
                    // Stored on the session's BegMessage, next to the template number that
                    // selectGif and GifClickListener set.
                    BegSessionManager.getSession(opKey).getBegMessage().setAudioInfo(audioInfo);
                    // Same reset as onRecordStop. A cancelled java.util.Timer cannot schedule
                    // tasks again, so a fresh one replaces it before the next recording.
                    recording = false;
                    recordTimer.cancel();
                    recordTimer = new Timer();
                    recordSeconds = 0;
                    showIdleState();
                    break;
                case 7:
                    // update state
                    updateRecordState();
                    break;
            }
        }
    };
    /**
     * 操作结果回调
     */
    BegMessage.BegStateCallback operationListener = new BegMessage.BegStateCallback() {

        @Override
        public void onResult(String key) {
            dismissProgressDialog();
            // A result for any other key only dismisses the dialog.
            if (pendingKey.equals(key)) {
                // Cancel the timeout so it cannot clear pendingKey or show the network toast after
                // a success.
                delayHandler.removeCallbacks(begTimeout);
                Intent intent = new Intent(BegRedPacketActivity.this, ChatActivity.class);
                intent.putExtra("chatTo", operation.getMember().getJid());
                startActivity(intent);
                // The chat is started first, and 500 ms later every activity registered with
                // addBRpaActivity is finished, including this one.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppState.getInstance().finishBRpaActivities();
                    }
                }, 500);
            }
        }
    };
    /**
     * 录音触屏监听
     */
    RecordButtonTouchListener.PretestRecordButtonTouchListener recordTouchListener;
    //录音标识
    boolean recording = false;
    /**
     * Seconds counted by timerHandler during the current recording; set back to 0 whenever
     * recording stops.
     */
    long recordSeconds = 0;

    /**
     * 录音计时器线程
     */
    class RecordTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so it only posts a message; timerHandler updates
         * the label on the main thread.
         */
        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 1;
            timerHandler.sendMessage(message);
        }
    }

    /**
     * 录音计时器响应handler
     */
    Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The value 1 here is the tick from RecordTimerTask and is unrelated to code 1 in
            // messageHandler.
            if (msg.what == 1) {
                WalletLogger.logDebug("recordTime : " + recordSeconds);
                // Example: after the third tick recordSeconds is 3 and the label reads "00:03";
                // values of 100 or more print three digits after the prefix.
                recordSeconds++;
                recordTimeText.setText("00:" + timeFormat.format(recordSeconds));
            }
        }
    };

    @Override
    public void onMessage(int message) {
    }

    @Override
    public void initView() {
        // Registering here lets onResult close this screen through finishBRpaActivities.
        AppState.getInstance().addBRpaActivity(this);
        opKey = getIntent().getStringExtra("OpKey");
        // findViews reads operation without a null check, so OpKey must map to a live
        // session and this must run before initData.
        operation = BegSessionManager.getSession(opKey);
    }

    @Override
    public void initData() {
        // The layout must be set before findViews looks up its views.
        setContentView(R.layout.activity_beg_redpacket);
        findViews();
    }

    private void findViews() {
        String title;
        // The title falls back to the member's real name when the display name is null or empty.
        if (operation.getMember().getName() == null || operation.getMember().getName().equals("")) {
            title = operation.getMember().getRealName();
        } else {
            title = operation.getMember().getName();
        }
        // UI
        TextView headTitle = (TextView) findViewById(R.id.headtitleplus_titleText);
        headTitle.setText(title);
        backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
        gifView = (GifMovieView) findViewById(R.id.gifView_redbag_ma_gif);
        indicator = (ImageView) findViewById(R.id.iv_indicator);
        indicator.setVisibility(View.GONE);
        selectContainer = (LinearLayout) findViewById(R.id.ll_beg_redpacket_sel_p1t);
        sendButton = (Button) findViewById(R.id.ok_beg_redpacket);
        touchLayout = (LinearLayout) findViewById(R.id.ll_reoordd);
        recordIcon = (ImageView) findViewById(R.id.iv_record_icon);
        recordTimeText = (TextView) findViewById(R.id.tv_touch_to_record);
        recordingProgress = (ProgressBar) findViewById(R.id.iv_recording);
        recordingProgress.setIndeterminate(false);
        playIcon = (ImageView) findViewById(R.id.iv_play_icon);
        playingProgress = (ProgressBar) findViewById(R.id.iv_playing);
    }

    /**
     * Wires each child of the template row, each of which must be a RelativeLayout, to a
     * GifClickListener with a 1-based template number, so the third child gets template 3.
     * Children tagged "disable" get no listener. Only child 0 is preselected, and only if it is
     * not disabled; that preselection also writes template 1 to the session.
     */
    private void bindSelectors(ViewGroup selectContainer) {
        int len = selectContainer.getChildCount();
        for (int i = 0; i < len; i++) {
            View item = selectContainer.getChildAt(i);
            RelativeLayout rl = (RelativeLayout) item;
            if (rl.getTag() == null || !"disable".equals((String) rl.getTag())) {
                rl.setOnClickListener(new GifClickListener(i + 1));
                if (i == 0) {
                    selectGif(rl, (i + 1));
                }
            }
        }

    }

    /**
     * Repeats the steps of GifClickListener.onClick for the initial selection. If getDrawableRes
     * returns 0, the current animation stays as it is, but the template number is still stored.
     */
    private void selectGif(RelativeLayout rl, int i) {
        selectItem(rl);
        gifResource = BegMessage.getDrawableRes(i);
        BegSessionManager.getSession(opKey).getBegMessage().setTemplateNum(i);
        if (gifResource != 0) {
            gifView.setMovieResource(gifResource);
            gifView.restart();
        }
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bindSelectors(selectContainer);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(BegRedPacketActivity.this);
                // pendingKey is set before beginBeg, so a result delivered during that call still
                // matches.
                pendingKey = opKey;
                BegSessionManager.beginBeg(opKey, operationListener, BegRedPacketActivity.this, delayHandler);

                // After 60000 ms without a matching result, begTimeout dismisses the dialog and
                // shows the internet_unavailable toast.
                delayHandler.postDelayed(begTimeout, 60000);
            }
        });
        setupTouch();
    }

    /**
     * 设置录音Touch事件监听
     */
    private void setupTouch() {
        // On start the callback marks recording and schedules the seconds timer; on stop it
        // cancels the timer and resets the counter and the icons.
        recordTouchListener = new RecordButtonTouchListener.PretestRecordButtonTouchListener(1500L, messageHandler, new RecordButtonTouchListener.RecordCallback() {
            @Override
            public void onRecordStart() {
                recording = true;
                showRecordingState();
                recordTimerTask = new RecordTimerTask();
                // A new task is created each time because a TimerTask cannot be scheduled twice.
                // The first tick comes one second after the start, then one each second.
                recordTimer.schedule(recordTimerTask, 1000, 1000);
            }

            @Override
            public void onRecordStop() {
                recording = false;
                // A Timer cannot be reused after cancel, hence the new instance.
                recordTimer.cancel();
                recordTimer = new Timer();
                recordSeconds = 0;
                showIdleState();
            }
        }, audioInfo);
        touchLayout.setOnTouchListener(recordTouchListener);
    }

    /**
     * 更新录音状态
     */
    private void updateRecordState() {
        // While recording, nothing changes here. Otherwise the playing state is shown only when a
        // player exists and is playing, and the idle state is shown in every other case.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    if (player.isPlaying()) {
                        if (!recording) {
                            showPlayingState();
                        }
                    } else {
                        if (!recording) {
                            showIdleState();
                        }
                    }
                } else {
                    if (!recording) {
                        showIdleState();
                    }
                }
            }
        });
    }

    /**
     * Idle shows the play icon and the duration of the last recording from AudioRegistry, not the
     * live counter recordSeconds.
     */
    private void showIdleState() {
        playingProgress.setVisibility(View.GONE);
		/* 录音相关显示 */
        recordIcon.setVisibility(View.GONE);
        recordingProgress.setVisibility(View.GONE);
		/* 播放相关显示 */
        playIcon.setVisibility(View.VISIBLE);
        recordTimeText.setText("00:" + timeFormat.format(AudioRegistry.lastRecordDuration));
    }

    private void showRecordingState() {
		/* 播放相关显示 */
        playingProgress.setVisibility(View.GONE);
        playIcon.setVisibility(View.GONE);
		/* 录音相关显示 */
        recordIcon.setVisibility(View.GONE);
        recordingProgress.setVisibility(View.VISIBLE);
        // The label stays empty until the first timer tick writes the elapsed time.
        recordTimeText.setText("");
        recordTimeText.setTextColor(getResources().getColor(R.color.pink));
    }

    private void showPlayingState() {
		/* 录音相关显示 */
        recordIcon.setVisibility(View.GONE);
        recordingProgress.setVisibility(View.GONE);
		/* 播放相关显示 */
        playIcon.setVisibility(View.GONE);
        playingProgress.setVisibility(View.VISIBLE);
        recordTimeText.setText("00:" + timeFormat.format(AudioRegistry.lastRecordDuration));
    }

    /**
     * Click handler for one template item; gifId is the 1-based template number that is passed to
     * BegMessage.getDrawableRes and stored on the session.
     */
    class GifClickListener implements View.OnClickListener {
        int gifId;

        GifClickListener(int gifId) {
            this.gifId = gifId;
        }

        @Override
        public void onClick(View v) {
            selectItem(v);
            gifResource = BegMessage.getDrawableRes(gifId);
            BegSessionManager.getSession(opKey).getBegMessage().setTemplateNum(gifId);
            if (gifResource != 0) {
                gifView.setMovieResource(gifResource);
                gifView.restart();
            }
        }
    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    public void onPause() {
        // Stops playback so audio does not go on once the screen leaves the foreground.
        if (player != null) {
            player.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the tick timer and drops any pending timeout, so begTimeout cannot run after the
        // activity is gone.
        recordTimer.cancel();
        delayHandler.removeCallbacks(begTimeout);
        super.onDestroy();
    }

    /**
     * Highlights v and makes it the single selected item; an item already tagged "select" is not
     * styled again. On the first call selectedView is simply set to v. On later calls with a
     * different view, the previous item gets its default background back, its selector is hidden
     * and its tag is cleared.
     */
    private void selectItem(View v) {
        ImageView ivSelector = (ImageView) v.findViewWithTag("selector");
        if (v.getTag() == null) {
            v.setBackgroundResource(R.drawable.beg_icon_background_sel);
            ivSelector.setVisibility(View.VISIBLE);
            v.setTag("select");
        }
        if (selectedView == null) {
            selectedView = v;
        }
        if (selectedView != null && selectedView != v) {
            selectedView.setBackgroundResource(R.drawable.beg_icon_background_def);
            ((ImageView) selectedView.findViewWithTag("selector")).setVisibility(View.GONE);
            selectedView.setTag(null);
            selectedView = v;
        }
    }
}
