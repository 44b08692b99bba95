/*
 * Shows a red packet opening: a stamp slides and fades, four cover images flip away one after
 * another, the title spins in, and then the packet's audio plays or the gif restarts. The sender
 * and amount come from a chat record held in AppState; when none is held, they fall back to the
 * logged-in user and zero. Callbacks drive the sequence. A one-shot layout listener sizes the
 * covers and starts the stamp, the stamp's end starts the flips, and the last flip's end starts
 * the title. messageHandler tracks the audio player and unlocks the reply button after playback.
 */
package com.garnonia.zhifu.wallet.activity.modules.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.GifMovieView;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.animation.FlipAnimation.FlipDirection;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.MessageFormat;

public class RedBagPersonalAnimationActivity extends GeneralStructuralActivity {

	private GifMovieView gifView = null;
	private RelativeLayout titleLayout = null;
	private TextView contentText = null;
	private TextView fromText = null;
	private TextView moneyText = null;
	private Button replyButton = null;

	private Button cancelButton = null;
	private ImageView stampView;
	private ImageView topCover;
	private ImageView bottomCover;
	private ImageView leftCover;
	private ImageView rightCover;
	private boolean withButton = true;
	private String content = null;

	/**
	 * Current player, swapped in by messageHandler and stopped in onPause.
	 */
	AudioPlayer audioPlayer = null;
	/**
	 * Record carrying the gif and audio data, or null, in which case defaults are shown and
	 * hasAudio stays false.
	 */
	private ChatRecord redBagBean = null;
	/**
	 * True only when the record's transExtraMsg yields a non-empty resource token; it decides
	 * between audio playback and a gif restart whenever the reply button is pressed or the title
	 * animation ends.
	 */
	private boolean hasAudio = false;
	/** 音频按钮显示状态 */
	private ImageView audioIcon = null;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void initView() {
		// Reads only the extras; views are looked up later in initData, which sets the content
		// view.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		withButton = bundle.getBoolean("isWithButton");
		content = bundle.getString("content");
	}

	@SuppressLint("NewApi")
	@Override
	public void initData() {
		setContentView(R.layout.amin_redbag_personal);
		redBagBean = AppState.getInstance().getGifAndAudioCR();
		titleLayout = (RelativeLayout) findViewById(R.id.anim_redbag_person_title);
		fromText = (TextView) findViewById(R.id.anim_redbag_personal_from);
		moneyText = (TextView) findViewById(R.id.anim_redbag_personal_money);
		audioIcon = (ImageView) findViewById(R.id.img_redbag_audio);
		// With no record, the sender falls back from nickname to account when the nickname is null
		// or empty, and 0 is formatted into the money template.
		if (redBagBean == null) {
			String nickName = AppState.getInstance().getLoggedInUser().getNickname();
			if (nickName == null || nickName.equals("")) {
				nickName = AppState.getInstance().getLoggedInUser().getAccount();
			}
			fromText.setText(MessageFormat.format(getResources().getString(R.string.str_redbag_from), nickName));
			moneyText.setText(MessageFormat.format(getResources().getString(R.string.str_redbag_money), 0));
		} else {
			fromText.setText(redBagBean.getNickname());
			moneyText.setText(MessageFormat.format(getResources().getString(R.string.str_redbag_money), redBagBean.getMtpStructure().getTransactionInfo().transAmount));
			if (redBagBean.getMtpStructure().getTransactionInfo().transExtraMsg != null && !BegSessionManager.extractResToken(redBagBean.getMtpStructure().getTransactionInfo().transExtraMsg).equals("")) {
				hasAudio = true;
			}
		}

		gifView = (GifMovieView) findViewById(R.id.redbag_ma_gif);
		gifView.setMovieResource(R.drawable.anim_redbag_personal_gif);
		gifView.setMask(R.drawable.ic_hongbao_round_mask);
		gifView.setPlayTurn(1);

		contentText = (TextView) findViewById(R.id.redbag_ma_text);
		contentText.setText(content);
		replyButton = (Button) findViewById(R.id.btn_redbag_reply);
		// With audio, the reply button starts disabled and drawn as pressed; messageHandler
		// enables it again once playback stops.
		if (hasAudio) {
			audioIcon.setVisibility(View.VISIBLE);
			replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
			replyButton.setEnabled(false);
		} else {
			audioIcon.setVisibility(View.GONE);
		}

		cancelButton = (Button) findViewById(R.id.btn_redbag_cancel);

		stampView = (ImageView) findViewById(R.id.img_stamp);
		stampView.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_stamp_large));

		topCover = (ImageView) findViewById(R.id.img_cover_top);
		topCover.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_top_large));

		bottomCover = (ImageView) findViewById(R.id.img_cover_bottom);
		bottomCover.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_bottom_large));

		leftCover = (ImageView) findViewById(R.id.img_cover_left);
		leftCover.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_left_large));

		rightCover = (ImageView) findViewById(R.id.img_cover_right);
		rightCover.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_right_large));

		final View rootView = findViewById(R.id.root_view);
		rootView.setBackgroundDrawable(new BitmapDrawable(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_hongbao_anim)));

		// Widths and heights are zero until layout, so sizing and the stamp animation wait for the
		// first global layout; the listener removes itself so they run only once.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists from API 16; older versions only have
				// removeGlobalOnLayoutListener.
				if (AppUtils.isSdkAtLeast16()) {
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// Must run before startStampAnimation, because the flips later take their pivots
				// from these layout params.
				adjustCoverSizes(rootView);
				startStampAnimation();
			}
		});
	}

	public void onGifClick(View view)
	{
	}

	@Override
	public void refreshState() {
	}

	/**
	 * Uses replyButton and cancelButton, so initData must have run first.
	 */
	@Override
	public void initListeners() {
		replyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the same branch as the end of the title rotation: play the audio again
				// and lock the button, or replay the gif.
				if (hasAudio) {
					ResourceLoader.playChatAudio(messageHandler, redBagBean);
					replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
					replyButton.setEnabled(false);
				} else {
					gifView.restart();
				}

			}

		});
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result 300 reaches the caller under request code 20 from AnimationLauncher.
				RedBagPersonalAnimationActivity.this.setResult(300);
				System.gc();
				RedBagPersonalAnimationActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This handler is passed to ResourceLoader.playChatAudio. Message 0 stops a player that is
	 * still playing and keeps the new one, message 1 plays and restarts the gif, and message 7
	 * unlocks the reply button once playback has stopped.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (audioPlayer != null && audioPlayer.isPlaying()) {
					audioPlayer.stop();
				}
				audioPlayer = (AudioPlayer) msg.obj;
				break;
			case 1:
				// Plays only while this screen is AppState's current activity, so a message that
				// arrives after leaving it does nothing; a player stored from message 0 takes
				// precedence over msg.obj.
				if (AppState.getInstance().getCurrentActivity() instanceof RedBagPersonalAnimationActivity) {
					if (audioPlayer == null) {
						audioPlayer = (AudioPlayer) msg.obj;
					}
					audioPlayer.play(MyApp.getInstance());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							gifView.restart();
						}
					});
				}
				break;
			case 7:
				if (!audioPlayer.isPlaying()) {
					replyButton.setBackgroundResource(R.drawable.redbagbtn);
					replyButton.setEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onMessage(int id) {

	}

	@Override
	public void onKeyboardHidden() {
		// Finishes without setting a result.
		finish();
	}

	/**
	 * Scales the covers by fixed ratios: side widths come from the root height and top and bottom
	 * heights from the root width. Multiplying before dividing means integer division truncates
	 * only once. For a 1080 by 1920 root: left is 1920*609/1230 = 950, right 984, top 1080*380/720
	 * = 570, bottom 613.
	 */
	private void adjustCoverSizes(View rootView) {
		int rootWidth = rootView.getWidth();
		int rootHeight = rootView.getHeight();

		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftCover.getLayoutParams();
		leftParams.width = rootHeight * 609 / 1230;
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightCover.getLayoutParams();
		rightParams.width = rootHeight * 631 / 1230;
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topCover.getLayoutParams();
		topParams.height = rootWidth * 380 / 720;
		RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomCover.getLayoutParams();
		bottomParams.height = rootWidth * 409 / 720;
	}

	private void startStampAnimation() {
		// Fade and translation run together on the stamp. The end callback then starts all four
		// flips at once, and their start offsets stagger them.
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator fadeAnimator = createFadeAnimator();
		ObjectAnimator translationAnimator = createTranslateAnimator();
		animatorSet.playTogether(fadeAnimator, translationAnimator);
		animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
				flipTopCover();
				flipLeftCover();
				flipBottomCover();
				flipRightCover();
            }
        });
		animatorSet.start();
	}

	private ObjectAnimator createFadeAnimator() {
        // The stamp fades from full opacity to 40% over one second at constant speed, in step with
        // the slide.
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(stampView, "alpha", new float[]{1.0F, 0.4F});
        fadeAnimator.setDuration(1000L);
        fadeAnimator.setInterpolator(new LinearInterpolator());
        return fadeAnimator;
    }

	private ObjectAnimator createTranslateAnimator() {
		// Slides the stamp right to topWidth - (topWidth - stampWidth) / 2; for example, a top of
		// 720 and a stamp of 200 give 720 - 260 = 460 px. The widths are read when the animator is
		// built, after layout. AnticipateInterpolator pulls the stamp slightly back before it
		// moves forward.
		ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(stampView, "translationX", new float[]{0.0F, topCover.getWidth() - (topCover.getWidth() - stampView.getWidth()) / 2});
		translateAnimator.setDuration(1000L);
		translateAnimator.setInterpolator(new AnticipateInterpolator());
        return translateAnimator;
    }

	/**
	 * The top cover turns 90 degrees about its top edge during the first 200 ms after the stamp
	 * ends, and fill-after keeps it edge-on instead of snapping back. The other covers follow at
	 * 200 ms offsets, left, then bottom, then right, so the last flip ends at 800 ms.
	 */
	private void flipTopCover() {
		FlipAnimation flipTopAnimation = new FlipAnimation(topCover, FlipDirection.DOWN_TO_UP);
		flipTopAnimation.setDuration(200);
		flipTopAnimation.setFillAfter(true);
		flipTopAnimation.setInterpolator(new LinearInterpolator());
		topCover.startAnimation(flipTopAnimation);
	}

	private void flipLeftCover() {
		// Turns -90 degrees about the left edge, from 200 to 400 ms.
		FlipAnimation flipLeftAnimation = new FlipAnimation(leftCover, FlipDirection.RIGHT_TO_LEFT);
		flipLeftAnimation.setDuration(200);
		flipLeftAnimation.setFillAfter(true);
		flipLeftAnimation.setStartOffset(200);
		flipLeftAnimation.setInterpolator(new LinearInterpolator());
		leftCover.startAnimation(flipLeftAnimation);
	}

	private void flipBottomCover() {
		// Turns about the bottom edge, whose position is the height set in adjustCoverSizes, from
		// 400 to 600 ms.
		FlipAnimation flipBottomAnimation = new FlipAnimation(bottomCover, FlipDirection.UP_TO_DOWN);
		flipBottomAnimation.setDuration(200);
		flipBottomAnimation.setFillAfter(true);
		flipBottomAnimation.setStartOffset(400);
		flipBottomAnimation.setInterpolator(new LinearInterpolator());
		bottomCover.startAnimation(flipBottomAnimation);
	}

	private void flipRightCover() {
		// Turns about the right edge, taken from the width set in adjustCoverSizes; it runs last,
		// from 600 to 800 ms.
		FlipAnimation flipRightAnimation = new FlipAnimation(rightCover, FlipDirection.LEFT_TO_RIGHT);
		flipRightAnimation.setDuration(200);
		flipRightAnimation.setFillAfter(true);
		flipRightAnimation.setStartOffset(600);
		flipRightAnimation.setInterpolator(new LinearInterpolator());
		flipRightAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only the right cover, the last to flip, triggers the title rotation. Its start
				// callback shows the title and its end callback starts the audio or the gif.
				ObjectAnimator titleRotateAnimator = createTitleRotateAnimator();
				titleRotateAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						titleLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						//If has sound
						if (hasAudio) {
							ResourceLoader.playChatAudio(messageHandler, redBagBean);
							replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
							replyButton.setEnabled(false);
						} else {
							gifView.restart();
						}
					}
				});
				titleRotateAnimator.start();
			}
		});
		rightCover.startAnimation(flipRightAnimation);
	}

	private ObjectAnimator createTitleRotateAnimator() {
        // A single value animates rotationX from its current value to 360 over 500 ms; starting
        // from 0, that is one full turn, which leaves the title in its original orientation.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(titleLayout, "rotationX", new float[]{360.0F});
        rotateAnimator.setDuration(500L);
        return rotateAnimator;
    }

	/**
	 * Stops any player so audio ends when the screen leaves the foreground; the player reference
	 * is kept.
	 */
	@Override
	public void onPause() {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		super.onPause();
	}
}
