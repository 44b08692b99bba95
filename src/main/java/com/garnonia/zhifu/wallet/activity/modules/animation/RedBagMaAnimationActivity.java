/*
 * Plays a red-packet opening sequence: once the root view is laid out, the cover images are
 * resized, a stamp fades and slides away, and then four covers flip off in turn. After the last
 * flip the GIF restarts and an audio clip plays. The reply button stays disabled until the clip
 * completes, and pressing it replays the clip from the start. Cancel returns result code 300 and
 * closes the screen. The intent must carry an extras bundle whose content text is shown on screen,
 * and the player created in initData is stopped and released in onDestroy.
 */
package com.garnonia.zhifu.wallet.activity.modules.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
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
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.GifMovieView;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

/**
 * Suppresses warnings for the deprecated setBackgroundDrawable and removeGlobalOnLayoutListener
 * calls used below.
 */
@SuppressWarnings("deprecation")
public class RedBagMaAnimationActivity extends GeneralStructuralActivity {

    private GifMovieView gifView                = null;
    private TextView contentText                = null;

    private Button replyButton                  = null;
    private Button cancelButton                 = null;

    private ImageView coverLeft				    = null;
    private ImageView coverRight				= null;
    private ImageView coverTop				    = null;
    private ImageView coverBottom				= null;
    private ImageView stampImage				= null;
    private ImageView backgroundImage           = null;

    /**
     * Created in initData and released in onDestroy; every playback helper calls it without a null
     * check.
     */
    private MediaPlayer mediaPlayer = null;

    private boolean withButton = true;
    private String content = null;

    private RelativeLayout rootView = null;


    public RedBagMaAnimationActivity() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void initView() {
        Intent intent = this.getIntent();
        // getExtras returns null when the intent has no extras, and the getBoolean call below
        // would then throw, so the starting intent must carry a bundle.
        Bundle bundle = intent.getExtras();

        // A missing "isWithButton" key reads as false, replacing the field's default of true, and
        // a missing "content" key reads as null.
        withButton = bundle.getBoolean("isWithButton");
        content = bundle.getString("content");
    }

    @Override
    public void initData() {
        setContentView(R.layout.amin_redbag_ma);

        gifView = (GifMovieView) findViewById(R.id.redbag_ma_gif);
        gifView.setMovieResource(R.drawable.anim_redbag_ma_gif);
        gifView.setMask(R.drawable.ic_hongbao_circle_mask);

        contentText = (TextView) findViewById(R.id.redbag_ma_text);
        contentText.setText(content);

        replyButton = (Button) findViewById(R.id.btn_redbag_reply);
        cancelButton = (Button) findViewById(R.id.btn_redbag_cancel);
        // Reply starts out disabled with its pressed look, and only the audio completion listener
        // below enables it.
        replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
        replyButton.setEnabled(false);

        rootView = (RelativeLayout) findViewById(R.id.rootview);
        rootView.setBackgroundDrawable(new BitmapDrawable(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_hongbao_anim)));

        backgroundImage = (ImageView) findViewById(R.id.img_bg_redbag_ma);
        // The background bitmap is clipped to the circle mask before display.
        Bitmap bitmap = applyCircleMask(this, BitmapFactory.decodeResource(this.getResources(), R.drawable.anim_redbag_bg));

        backgroundImage.setImageBitmap(bitmap);


        stampImage = (ImageView) findViewById(R.id.img_stamp);
        stampImage.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_stamp_large));

        coverTop = (ImageView) findViewById(R.id.img_cover_top);
        coverTop.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_top_large));

        coverBottom = (ImageView) findViewById(R.id.img_cover_bottom);
        coverBottom.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_bottom_large));

        coverLeft = (ImageView) findViewById(R.id.img_cover_left);
        coverLeft.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_left_large));

        coverRight = (ImageView) findViewById(R.id.img_cover_right);
        coverRight.setImageBitmap(MyApp.getInstance().decodeRawBitmap(R.drawable.ic_cover_right_large));

        // View sizes are zero until the first layout pass, so resizing and the animation wait for
        // this callback.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // deprecated name; removing the listener makes this body run once.
                if (AppUtils.isSdkAtLeast16())
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Covers are resized before the stamp slide reads the coverTop and stamp widths.
                adjustCoverSizes(rootView);
                startStampAnimation();
            }
        });

        // MediaPlayer.create returns an already prepared player, so start can be called later
        // without prepare.
        mediaPlayer = MediaPlayer.create(this, R.raw.ma_record);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Enabled again only after each clip ends, so reply cannot restart a clip that is
                // still playing.
                replyButton.setBackgroundResource(R.drawable.redbagbtn);
                replyButton.setEnabled(true);
            }
        });
    }

    @Override
    public void refreshState() {
        // nothing to do

    }

    @Override
    public void initListeners() {

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled until the completion listener fires again; the clip is
                // sought to 0 and restarted.
                replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
                replyButton.setEnabled(false);
                gifView.setPaused(false);
                restartPlayback();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 300 to the starting activity before closing.
                setResult(300);
                finish();
            }
        });

    }

    @Override
    public void onMessage(int what) {
    }

    @Override
    protected void onDestroy() {
        // Stop runs before release, and after release the player cannot be used again.
        stopPlayback();
        releasePlayer();

        super.onDestroy();
    }

    public void onGifClick(View v) {

    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    private void startPlayback() {
        replyButton.setBackgroundResource(R.drawable.redbagbtn_pressed);
        replyButton.setEnabled(false);

        mediaPlayer.start();
    }

    private void stopPlayback() {
        mediaPlayer.stop();
    }

    private void releasePlayer() {
        mediaPlayer.release();
    }

    private void restartPlayback() {
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    private void startStampAnimation() {
        // Fade and slide run together for 1000 ms, and the cover flips begin only when both have
        // ended.
        AnimatorSet stampAnimatorSet = new AnimatorSet();
        ObjectAnimator hide = createStampFadeAnimator();
        ObjectAnimator move = createStampSlideAnimator();
        stampAnimatorSet.playTogether(hide, move);

        stampAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // All four flips start here, but with start offsets of 0, 200, 400 and 600 ms and
                // 200 ms each they run back to back: top, left, bottom, right, finishing 800 ms
                // after this callback.
                flipTopCover();
                flipLeftCover();
                flipBottomCover();
                flipRightCover();
            }
        });
        stampAnimatorSet.start();
    }

    private ObjectAnimator createStampFadeAnimator() {
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(stampImage, "alpha", new float[]{1.0f, 0.4f});
        fadeout.setDuration(1000L);
        fadeout.setInterpolator(new LinearInterpolator());
        return fadeout;
    }

    private ObjectAnimator createStampSlideAnimator() {
        // Moves the stamp right by the cover width minus half the spare width; for a 720 px cover
        // and a 200 px stamp, 720 - (720 - 200) / 2 = 720 - 260 = 460 px. Integer division drops
        // any half pixel.
        ObjectAnimator slide = ObjectAnimator.ofFloat(stampImage, "translationX", new float[]{0.0f, coverTop.getWidth() - (coverTop.getWidth() - stampImage.getWidth()) / 2});
        slide.setDuration(1000L);
        // AnticipateInterpolator first pulls the stamp slightly backward before it moves forward.
        slide.setInterpolator(new AnticipateInterpolator());
        return slide;
    }

    private void flipTopCover() {
        FlipAnimation flipAnim = new FlipAnimation(coverTop, FlipAnimation.FlipDirection.DOWN_TO_UP);
        flipAnim.setDuration(200);
        // setFillAfter keeps the cover in its flipped end state instead of snapping back.
        flipAnim.setFillAfter(true);
        flipAnim.setInterpolator(new LinearInterpolator());
        coverTop.startAnimation(flipAnim);
    }

    private void flipLeftCover() {
        FlipAnimation flipAnim = new FlipAnimation(coverLeft, FlipAnimation.FlipDirection.RIGHT_TO_LEFT);
        flipAnim.setDuration(200);
        flipAnim.setFillAfter(true);
        flipAnim.setStartOffset(200);
        flipAnim.setInterpolator(new LinearInterpolator());
        coverLeft.startAnimation(flipAnim);
    }

    private void flipBottomCover() {
        FlipAnimation flipAnim = new FlipAnimation(coverBottom, FlipAnimation.FlipDirection.UP_TO_DOWN);
        flipAnim.setDuration(200);
        flipAnim.setFillAfter(true);
        flipAnim.setStartOffset(400);
        flipAnim.setInterpolator(new LinearInterpolator());
        coverBottom.startAnimation(flipAnim);
    }

    private void flipRightCover() {
        FlipAnimation flipAnim = new FlipAnimation(coverRight, FlipAnimation.FlipDirection.LEFT_TO_RIGHT);
        flipAnim.setDuration(200);
        flipAnim.setFillAfter(true);
        flipAnim.setStartOffset(600);
        flipAnim.setInterpolator(new LinearInterpolator());
        flipAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Fires when the last flip ends; the GIF restarts and startPlayback disables reply
            // until the clip completes.
            @Override
            public void onAnimationEnd(Animation animation) {
                gifView.restart();
                startPlayback();
            }
        });
        coverRight.startAnimation(flipAnim);
    }

    /**
     * Side cover widths scale with the root height out of 1230, and top and bottom heights scale
     * with the root width out of 720. The code multiplies before dividing to keep integer
     * precision. For a 1080 x 1920 root: left 609*1920/1230 = 950, right 631*1920/1230 = 984, top
     * 380*1080/720 = 570 and bottom 409*1080/720 = 613.
     */
    private void adjustCoverSizes(View layoutView) {
        int width = layoutView.getWidth();
        int height = layoutView.getHeight();

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)coverLeft.getLayoutParams();
        relativeParams.width = 609 * height / 1230;

        relativeParams = (RelativeLayout.LayoutParams)coverRight.getLayoutParams();
        relativeParams.width = 631 * height / 1230;

        relativeParams = (RelativeLayout.LayoutParams)coverTop.getLayoutParams();
        relativeParams.height = 380 * width / 720;

        relativeParams = (RelativeLayout.LayoutParams)coverBottom.getLayoutParams();
        relativeParams.height = 409 * width / 720;

        // The layout params are changed in place, so requestLayout is needed for them to take
        // effect.
        layoutView.requestLayout();
    }


    /**
     * The result takes the mask's size rather than the original's, and the original is stretched
     * to fit it.
     */
    public static Bitmap applyCircleMask(Context context, Bitmap originalBitmap) {
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_hongbao_circle_mask);
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // With filtering off, no smoothing is applied when the source is scaled.
        paint.setFilterBitmap(false);

        canvas.drawBitmap(mask, 0, 0, paint);
        // SRC_IN keeps source pixels only where the already drawn mask has alpha, so the image
        // takes the mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
        paint.setXfermode(null);
        // Only the mask is recycled here, and originalBitmap is left to the caller.
        mask.recycle();
        return result;
    }
}
