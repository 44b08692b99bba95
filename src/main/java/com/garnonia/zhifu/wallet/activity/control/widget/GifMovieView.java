/*
 * Plays an animated image decoded with android.graphics.Movie, scaled to fit the measure spec,
 * centred, and optionally clipped to a mask bitmap. Playback is driven by onDraw: when not paused
 * it derives the frame time from uptime elapsed since startTime, draws the frame, then schedules
 * another draw. The visible flag is updated by the view, window and screen-state callbacks and
 * gates scheduleRedraw, so the loop stops while hidden. A positive playTurn pauses playback after
 * that many loops. A software layer is forced on API 11 and above.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.ResourceIds.Styleable;

/**
 * GIF动画播放控件
 */
public class GifMovieView extends View {


	private int movieResId;
    /**
     * Frame time in ms within one loop. While playing it is overwritten each frame;
     * setPaused(false) resumes from it.
     */
    private int movieTime = 0;
    private volatile boolean paused = false; 
    private Movie movie;    
    private Bitmap maskBitmap;
    
    private int scaledWidth;
    private int scaledHeight;
    
    /**
     * Loops already elapsed when counting began; -1 means not yet captured, and it is set on the
     * first unpaused frame.
     */
    private long loopCount = -1;  
    
    private int playTurn = 0;
    
    /**
     * Mask resized to the view, built lazily in drawMovieFrame; setMask clears it so it is
     * rebuilt.
     */
    private  Bitmap scaledMask;

    private Paint paint;
    /**
     * Fit factor computed in onMeasure and applied to the canvas in drawMovieFrame.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    private boolean visible = true;
    /**
     * Uptime at which the current loop timing started; 0 means take the current uptime on the next
     * frame.
     */
    private long startTime;
    
    
    public GifMovieView(Context context) {
        this(context, null);
    }
    
    public GifMovieView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);          
        
        paint = new Paint();
        paint.setFilterBitmap(false);
        
        initAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    	// Reads the gif resource and the initial paused flag, falling back to the widget's default
    	// style.
    	TypedArray a = context.obtainStyledAttributes(attrs, Styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);    	    	  	
    	
    	movieResId = a.getResourceId(Styleable.GifMoviewView_gif, -1);
    	paused = a.getBoolean(Styleable.GifMoviewView_paused, false);
    	a.recycle();
    	
    	// -1 is the getResourceId default, meaning no gif attribute was set.
    	if (movieResId != -1) {
    		movie = decodeMovie(movieResId);    		
    	}
    }
    
    public void setMovieResource(int movieResId) {    
    	setMovieResourceWithPlayState(movieResId, false);
    }
    
    public void setMovieResourceWithPlayState(int mMovieResId, Boolean isPlay) {
        this.movieResId = mMovieResId;
    	// isPlay is unboxed, so it must not be null.
    	this.movie = decodeMovie(this.movieResId);  
    	setPaused(!isPlay);
    	requestLayout();
    }
    
    public void setMovie(Movie movie) {
    	this.movie = movie;
    	requestLayout();
    }
    
    public Movie getMovie() {
    	return movie;
    }
    
    public void setMovieTime(int time) {
    	movieTime = time;
    	// While paused this picks the shown frame and becomes the resume point for
    	// setPaused(false).
    	invalidate();
    }
    
    public void setMask(int resId) {
    	maskBitmap = BitmapFactory.decodeResource(getResources(), resId);
    	scaledMask = null;
    }
    
    private Movie decodeMovie(int resId) {
    	InputStream is = getResources().openRawResource(resId);
    	try {
    		// A null result leaves movie null, so onMeasure uses the suggested minimum size and
    		// onDraw draws nothing.
    		return Movie.decodeStream(is);
    	} finally {
    		try {
    			is.close();
    		} catch (IOException e) {
    			// ignored
    		}
    	}
    }
    
    public void setPaused(boolean paused) {   	
        this.paused = paused;        
        if (!paused) {
            // Back-dates startTime so playback continues from the current frame: paused at 400 ms
            // with uptime 10000 gives startTime 9600, so the next frame computes 400 again.
            startTime = SystemClock.uptimeMillis() - movieTime;            
        }
        invalidate();
    }
    
    public void restart() {
    	paused = false;
    	// startTime 0 makes updateMovieTime start timing afresh from the next frame.
    	startTime = 0;
    	scheduleRedraw();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
        	
        	int movieWidth = movie.width();
            int movieHeight = movie.height();            
                                    
            float scaleW = 1f;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // An UNSPECIFIED axis keeps factor 1 and does not constrain the size.
            if (widthMode != MeasureSpec.UNSPECIFIED) {                
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                
                // Both branches give movie width over available width, so the movie is scaled up
                // or down to fit.
                if (movieWidth > maximumWidth) {
                	scaleW = (float) movieWidth / maximumWidth;
                } else {
                	scaleW = (float) movieWidth / maximumWidth;
                }                               
            }
                                    	
            float scaleH = 1f;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);                        
            if (heightMode != MeasureSpec.UNSPECIFIED) {                
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                
                if (movieHeight > maximumHeight) {
                	scaleH = (float) movieHeight / maximumHeight;
                } else {
                	scaleH = (float) movieHeight / maximumHeight;
                }
            }
        	                    
            // The tighter axis wins: a 200x100 movie in 400x400 gives scaleW 0.5 and scaleH 0.25,
            // so scale is 2 and the measured size is 400x200.
            scale = 1f / Math.max(scaleW, scaleH);        	
            scaledWidth = (int)(movieWidth * scale);
            scaledHeight = (int)(movieHeight * scale);
                        
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {    	    	
    	super.onLayout(changed, l, t, r, b); 
    	// Centres the scaled movie when the laid-out size differs from the measured one.
    	offsetX = (getWidth() - scaledWidth) / 2.0f;  
        offsetY = (getHeight() - scaledHeight) / 2.0f;		    	
    	visible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if(movie != null) {
    		if (!paused) {  
    			updateMovieTime();
            	drawMovieFrame(canvas);
            	// Requesting the next draw keeps the animation running frame after frame.
            	scheduleRedraw();
            } else {            	
            	drawMovieFrame(canvas);            
            }
    	}
    }
    
    @SuppressLint("NewApi")
	private void scheduleRedraw() {
        // While hidden no next frame is requested, and the visibility callbacks call this again
        // when the view is shown.
        if (visible) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            	postInvalidateOnAnimation();
            } else {
            	invalidate();
            }
        }        
    }
    
    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();
        
        // Set after restart() or before the first frame, so timing begins now.
        if (startTime == 0) {
        	startTime = now;
        }
        
        int dur = movie.duration();
        
        // A zero duration is treated as 1000 ms so the divisions and modulo below never divide by
        // zero.
        if (dur == 0) {
        	dur = 1000;       	
        }
        
        if (loopCount < 0) {
        	loopCount = (now - startTime) / dur;     
        }
        
        // With duration 1000, loopCount 0 and playTurn 2, elapsed 1999 gives 1 < 1, so it keeps
        // playing; elapsed 2000 gives 1 < 2, so it pauses. When it pauses, movieTime keeps the
        // last frame.
        if (playTurn > 0 && loopCount + playTurn - 1 < (now - startTime) / dur) {
        	setPaused(true);
        } else {
	        // The modulo wraps elapsed time into one loop.
	        movieTime = (int) ((now - startTime) % dur);
        }
    }
    
    private void drawMovieFrame(Canvas canvas) {
    	movie.setTime(movieTime);    	
    	// Built at draw time because the view size is only known after layout. Square masks become
    	// a square of the larger view side; other masks are stretched to the view.
    	if(scaledMask == null && maskBitmap != null) {      		
    		if(maskBitmap.getWidth() == maskBitmap.getHeight()) {
    			int width = getWidth() > getHeight() ? getWidth() : getHeight();
    			scaledMask = Bitmap.createScaledBitmap(maskBitmap, width, width, false);
    		} else {
    			scaledMask = Bitmap.createScaledBitmap(maskBitmap, getWidth(), getHeight(), false);
    		}
    			
    	}
    	if(scaledMask != null) {
    		// The mask is drawn first, unscaled at the origin, so that SRC_IN keeps movie pixels
    		// only where the mask has alpha.
    		canvas.drawBitmap(scaledMask, 0f, 0f, paint);
    	}
    	
    	canvas.save();    	
    	canvas.scale(scale, scale);
    	if(scaledMask != null) {
	    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));   
    	}
    	    	
    	// The canvas is scaled, so the view-pixel offsets are divided by scale to land in the same
    	// place.
    	movie.draw(canvas, offsetX / scale, offsetY / scale, paint);
    	if(scaledMask != null) {    	
	    	// Resets the shared paint so the mask is drawn normally on the next frame.
	    	paint.setXfermode(null);               
    	}
    	canvas.restore();
    }     

    @SuppressLint("NewApi")
	@Override
    public void onScreenStateChanged(int screenState) {
    	super.onScreenStateChanged(screenState);
    	// Turning the screen off stops the redraw loop.
    	visible = screenState == SCREEN_STATE_ON;    	
    	scheduleRedraw();    	
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	visible = visibility == VISIBLE;
    	scheduleRedraw();
    }
    
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    	super.onWindowVisibilityChanged(visibility);
    	visible = visibility == VISIBLE;
    	scheduleRedraw();
    }

	/**
	 * gif播放的轮数，为非正值时一直循环播放，正值时按照此值的轮数播放gif
	 */
	public int getPlayTurn() {
		return playTurn;
	}

	public void setPlayTurn(int mPlayTurn) {
		// Takes effect on the next frame; loopCount is not recomputed.
		this.playTurn = mPlayTurn;
	}

    
}
