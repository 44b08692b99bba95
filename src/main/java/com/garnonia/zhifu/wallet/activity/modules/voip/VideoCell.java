/*
 * Shows one call participant as a SurfaceView for video with a TextView caption. A VideoViewBase
 * player is registered on the surface by attachPlayer, and startPlayer and stopPlayer forward to
 * its attach and detach. The active flag decides whether the caption carries an " (Active
 * Speaker)" suffix. onLayout places both children itself and draws the caption over the bottom of
 * the video.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VideoCell extends LinearLayout{

	private SurfaceView videoView = null;
	private TextView nameView = null;
	private VideoViewBase player = null;
	/**
	 * When true, both name setters append " (Active Speaker)" to the caption.
	 */
	private boolean active; 
	
	/**
	 * The last bounds passed to onLayout, in the parent's coordinates; they are left unchanged
	 * while boundsLocked is true.
	 */
	int boundLeft, boundTop, boundRight, boundBottom;
	boolean boundsLocked = false; 
	

    
    public void startPlayer(){
    	if(player!=null)
    		player.attach();
    }
    
    public void stopPlayer(){
    	if(player!=null)
    		player.detach();
    }
    
    void configureViews(){

    	// Height 0 with weight 1 gives the video whatever height the wrapped caption leaves;
    	// onLayout then positions both children directly.
    	LinearLayout.LayoutParams videoViewParams 
    			= (LinearLayout.LayoutParams)videoView.getLayoutParams();
    	videoViewParams.width = LayoutParams.FILL_PARENT;
    	videoViewParams.height = 0;
    	videoViewParams.weight = 1.0f;
    	videoView.setLayoutParams(videoViewParams);
    	videoView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    	
    	LinearLayout.LayoutParams nameViewParams
    		= (LinearLayout.LayoutParams)nameView.getLayoutParams();
    	nameViewParams.width = LayoutParams.FILL_PARENT;
    	nameViewParams.height = LayoutParams.WRAP_CONTENT;
    	nameViewParams.weight = 0.0f;
    	nameView.setLayoutParams(nameViewParams);
    	nameView.setText("windows");
    	
    	setOrientation(LinearLayout.VERTICAL);
    }
    
	protected void initView(Context c){
    	
    	setBackgroundColor(0xFF004080);
    	
    	videoView = new SurfaceView(getContext());
    	
    	addView(videoView);
    
    	nameView = new TextView(getContext());
    	addView(nameView);
    	nameView.setText("windows");
    	nameView.setPadding(5, 0, 5, 0);
    
    	setOrientation(LinearLayout.VERTICAL);
    	
    	configureViews();
    }
    
    public VideoCell(Context c){
    	super(c);
    	
    	initView(c);
    }
    
    public VideoCell(Context c, AttributeSet attrs){
    	super(c, attrs);
    	
    	initView(c);

    }
    
    /**
     * Returns false only if videoView is still null. The player is added as a surface holder
     * callback so it follows the surface's lifecycle, and the caption takes the player's name.
     */
    public boolean attachPlayer(VideoViewBase player){
    	
    	if(videoView==null)
    		return false;
    	
    	this.player = player;
    	videoView.getHolder().addCallback(player);
    	
    	setDisplayName(player.getDisplayName());
    	
    	return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
    	// The caption strip is the text size plus 6 px, pinned to the bottom; a text size of 30 in
    	// a 300 px cell gives a strip from 264, over video spanning 2 to 298.
    	int nameViewHeight = (int)nameView.getTextSize() ;
        nameViewHeight += 6;
    	int nameViewTop = b - t - nameViewHeight;
    
    	// remember the bounds unless they are locked
    	if(!boundsLocked){
    		boundLeft = l;
    		boundRight = r;
    		boundTop = t;
    		boundBottom = b;
    	}
    		
    	videoView.layout(2, 2, r-l-2, b-t -2);
    	nameView.layout(2, nameViewTop, r-l-4, b-t-2);
    }

    public void setZOrderMediaOverlay(boolean f){
    	videoView.setZOrderMediaOverlay(f);
    }

	public TextView getNameView() {
		return nameView;
	}

	public SurfaceView getVideoView() {
		return videoView;
	}

	public int getSsrc(){
		return -1;
	}
	
	public void setSsrc(int ssrc){
	}
	
	/**
	 * This returns the shown text, so it includes the suffix while active.
	 */
	public String getDisplayName(){
		return nameView.getText().toString();
	}

	public void setDisplayName(String displayName){
		if(active){
			nameView.setText(displayName + " (Active Speaker)");
		}else{
			nameView.setText(displayName);
		}
	}
	
	public boolean getIsActive(){
		return active;
	}
	
	/**
	 * The caption is rebuilt from the player's name rather than the current text, so the suffix
	 * never doubles.
	 */
	public void setIsActive(boolean isActive){
		active = isActive;
		if(active){
			nameView.setText(player.getDisplayName() + " (Active Speaker)");
		}else{
			nameView.setText(player.getDisplayName());
		}
	}
	
	public VideoViewBase getPlayer(){
		return player;
	}
}
