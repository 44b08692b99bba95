/*
 * Arranges ten VideoCell children for a call: cell 0 shows local video and cells 1 to 9 show
 * remote streams. Remote streams are gathered as StreamChannel entries keyed by stream id. Once
 * addRemoteChannel has counted as many joins as resetChannels announced, channels are bound to
 * cells, streamCellIndex records each stream's cell, and setVisibleViews sets currentLayoutMode.
 * onLayout positions the visible cells from LAYOUT_QUOTAS. Name, resolution and speaker updates
 * find their cell through streamCellIndex, so they only reach streams bound since the last
 * resetChannels.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VideoGroupView extends ViewGroup{
	private static String LOG_TAG = VideoGroupView.class.getSimpleName();
	
	
	/**
	 * For each layout mode there is one rectangle per cell index, in fractions from 0 to 1; row i
	 * is applied to cells.get(i), so row 0 belongs to the local cell.
	 */
	private static HashMap<Integer, Float[][]> LAYOUT_QUOTAS = new HashMap<Integer, Float[][]>(); // [x1, y1, x2, y2]
	private PLCM_MFW_CallHandle callHandle;
	private int totalChannelNum;
	private int joinedChannelCount;
	/**
	 * Maps stream id to cell index. Cell ids equal their list index, so a stored id works directly
	 * with cells.get.
	 */
	private HashMap<Integer, Integer> streamCellIndex = new HashMap<Integer,Integer>();
	private ArrayList<VideoCell> cells = new ArrayList<VideoCell>();

    private int pendingStreamId = -1;
    
	VideoCell localView = null;
	private int currentLayoutMode = 1;
	private int currentActiveStreamId=-1;
		
	private HashMap<Integer, StreamChannel> channels = new HashMap<Integer, StreamChannel>();

	static{
	
		LAYOUT_QUOTAS.put(1, new Float[][]{{0f,0f,1f,1f}});
		LAYOUT_QUOTAS.put(2, new Float[][]{{0.5f,0.25f,1f,0.75f}, {0f,0.25f,0.5f,0.75f}});
		LAYOUT_QUOTAS.put(-2, new Float[][]{{0.75f,0f,1f,0.25f}, {0f,0f,0.75f,1f}});
		
		LAYOUT_QUOTAS.put(3, new Float[][]{{0.5f,0.5f,1f,1f}, {0f,0.5f,0.5f,1f},{0.25f,0f,0.75f,0.5f}});
		LAYOUT_QUOTAS.put(-3, new Float[][]{{0.75f,0f,1f,0.25f}, {0f,0f,0.75f,1f},{0.75f,0.25f,1f,0.5f}});
		LAYOUT_QUOTAS.put(-4, new Float[][]{{0.667f,0.667f,1f,1f}, {0.167f,0f,0.833f,0.667f}, {0f,0.667f,0.333f,1f}, {0.333f,0.667f,0.667f,1f}});		
		LAYOUT_QUOTAS.put(4, new Float[][]{{0.5f,0.5f,1f,1f},{0.5f,0f,1f,0.5f},{0f,0.5f,0.5f,1f},{0f,0f,0.5f,0.5f}});
		LAYOUT_QUOTAS.put(5, new Float[][]{{0.667f,0f,1f,0.333f}, {0f,0f,0.667f,0.667f}, {0f,0.667f,0.333f,1f}, {0.333f,0.667f,0.667f,1f}, {0.667f,0.333f,1f,0.667f}});
		LAYOUT_QUOTAS.put(-5, new Float[][]{{0.667f,0f,1f,0.333f}, {0f,0f,0.667f,0.667f}, {0f,0.667f,0.333f,1f}, {0.333f,0.667f,0.667f,1f}, {0.667f,0.333f,1f,0.667f}});
		LAYOUT_QUOTAS.put(6, new Float[][]{{0.667f,0f,1f,0.333f}, {0f,0f,0.667f,0.667f}, {0f,0.667f,0.333f,1f}, {0.333f,0.667f,0.667f,1f}, {0.667f,0.333f,1f,0.667f}, {0.667f,0.667f,1f,1f}});
	}
	
	public VideoGroupView(Context c){
		super(c);
		
		initCells();
	}
	
	public VideoGroupView(Context c, AttributeSet attr){
		super(c, attr);
		
		initCells();
	}
	
	/**
	 * All ten cells are built up front and hidden, then the first currentLayoutMode are shown
	 * (only the local cell, since it starts at 1). Cell 0 gets the local player and a
	 * media-overlay surface, so it draws above the remote surfaces.
	 */
	protected void initCells(){
		for(int i=0;i<10;i++){
			
			VideoCell newCell = new VideoCell(getContext());
			
			if(i==0){
				newCell.attachPlayer(new LocalVideoView(newCell.getVideoView()));
			    newCell.setZOrderMediaOverlay(true);            
			    newCell.setBackgroundColor(0xff50bddd);
			}else{
				newCell.attachPlayer(new RemoteVideoView());
				newCell.setZOrderMediaOverlay(false);
			}
		
			newCell.setId(i);
			cells.add(newCell);
			addView(newCell);	
			newCell.setVisibility(View.GONE);
		}
		
		for(int i=0;i<currentLayoutMode;i++){
			VideoCell newCell = cells.get(i);
			newCell.setVisibility(View.VISIBLE);
		}
	}
	
	public void startAllCells(){
		for(VideoCell cell:cells){
			cell.startPlayer();
		}
	}
	
	public void stopAllCells(){
		for(VideoCell cell:cells){
			cell.stopPlayer();
		}	
	}
	
	public void highlightActiveSpeaker(int streamid, Boolean isActiveSpeaker){
	
			// Every remote tint is cleared first, so at most one cell is highlighted afterwards.
			for(int i = 1; i < 10; i++){
				cells.get(i).setBackgroundColor(0xff004080);
			}
			
			Integer cellId = streamCellIndex.get(streamid);
			if(cellId!= null){
				// With four joined channels, the speaker is moved into cell 1. Both players are
				// stopped, their stream ids, captions and map entries are swapped, and then both
				// restart. For example, with the speaker in cell 3 and stream 7 in cell 1, stream
				// 7 moves to cell 3 and cellId becomes 1 for the tint.
				if(joinedChannelCount == 4 && cellId != 1){
					RemoteVideoView tempView = (RemoteVideoView)cells.get(1).getPlayer();
					RemoteVideoView activeView = (RemoteVideoView)cells.get(cellId).getPlayer();
					
					cells.get(1).stopPlayer();
					cells.get(cellId).stopPlayer();
					
					int tempStreamId = tempView.getStreamId();
					int activeStreamId = activeView.getStreamId();
					
					tempView.setStreamId(activeStreamId);
					activeView.setStreamId(tempStreamId);
					
					String tempName = cells.get(1).getDisplayName();
					String activeName = cells.get(cellId).getDisplayName();
					
					cells.get(1).setDisplayName(activeName);
					cells.get(cellId).setDisplayName(tempName);
					
					streamCellIndex.put(tempStreamId, cellId);
					streamCellIndex.put(activeStreamId, 1);
					
					cells.get(1).startPlayer();
					cells.get(cellId).startPlayer();

					cellId = 1;
				}
				
				if(isActiveSpeaker){
					cells.get(cellId).setBackgroundColor(0xffff6347);
				}
			}
	}
	
	public void updateDisplayName(int streamid, String dispalyname){
		Integer cellId = streamCellIndex.get(streamid);
		if(cellId!= null){
			VideoCell cell = cells.get(cellId);
			
			cell.getPlayer().setDisplayName(dispalyname);
			cell.setDisplayName(dispalyname);


			// The stored channel also gets the name, so the next rebuild in addRemoteChannel keeps
			// it.
			if(channels.containsKey(streamid)){
				StreamChannel channal = channels.get(streamid);
				channal.setDisplayName2(dispalyname);
			}
		}
	}
	
	public void updateLocalResolution(PLCM_MFW_WndSize size){
		
		VideoCell localView = cells.get(0);
		if (localView != null) {
			// The player is detached before the size change and attached again afterwards.
			localView.stopPlayer();
			((com.garnonia.zhifu.wallet.activity.modules.voip.LocalVideoView)localView.getPlayer()).setWindowSize(size);
			localView.startPlayer();
		}
	}
	
	/*获取wndsize，控制渲染器*/
	public void updateRemoteResolution(int streamid, PLCM_MFW_WndSize size){
	
		Integer cellId = streamCellIndex.get(streamid);
		if(cellId!= null){
			VideoCell remoteView = cells.get(cellId);
			if (remoteView != null) {
				remoteView.stopPlayer();
				// Keeps bits 8 to 23 of each reported value and shifts them down; for example,
				// 0x028000 becomes 0x280, which is 640.
				int width = (size.getWidth() & 0xFFff00) >> 8;
				int height = (size.getHeight() & 0xFFff00) >> 8;
				Log.d("fecc", "onRefreshRemoteResolution: streamid " + streamid + ", Resolution " + width + "X" + height);
				PLCM_MFW_WndSize resolution = new PLCM_MFW_WndSize(width, height);
				((RemoteVideoView)remoteView.getPlayer()).setWindowSize(resolution);
				remoteView.startPlayer();
			}

		}
	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		setMeasuredDimension(w, h);
		
		// Children are measured at the group's full size with no constraint; their real bounds
		// come from onLayout.
		int subWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED);
		int subHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED);
		
	    int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        final View view = getChildAt(i);
	        view.measure(subWidthSpec, subHeightSpec);
	    }		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){

		// Cells are laid out only while the localView field is null. Mode 2 uses
		// picture-in-picture and every other mode uses the grid.
		if(localView == null) {

			if (currentLayoutMode == 2) {
				layoutPictureInPicture(currentLayoutMode);
			} else {
				layoutGrid(currentLayoutMode);
			}

			// forceLayout flags this view for another layout pass, and invalidate requests a
			// redraw once the cells have moved.
			forceLayout();
			invalidate();
		}
	}
	
	protected void layoutPictureInPicture(final int layout_mode){

		int w = getWidth();
	    int h = getHeight();
	    
    	Float[][] quota = LAYOUT_QUOTAS.get(layout_mode);
    	if(quota!=null) {

    		// The local cell becomes a square of side w/4 in the bottom-right corner. For example,
    		// w=800 and h=1200 give 600,1000,800,1200, over the full-screen cell 1. The quota only
    		// gates this step; its fractions are unused.
    		VideoCell localCell = cells.get(0);
    		localCell.layout(w - w * 1 / 4, h - w / 4, w, h);
    		localCell.invalidate();

    		VideoCell remoteCell = cells.get(1);
    		remoteCell.layout(0, 0, w, h);
    		remoteCell.invalidate();
    	}
	}
	
	protected void layoutGrid(final int layout_mode){
		
		int w = getWidth();
	    int h = getHeight();
	    
    	// Modes with no entry, such as 7 to 10, lay nothing out, so the cells keep their previous
    	// bounds.
    	Float[][] quota = LAYOUT_QUOTAS.get(layout_mode);
    	if(quota!=null){

			for(int i=0; i<quota.length && i < cells.size();i++){

				Float[] quota_point = quota[i];
				VideoCell cell = cells.get(i);

				if (quota_point !=null && cell != null) {

					// Fractions are centred on 0 and scaled by height, with x stretched by a
					// further 15.3/9, and the result is centred in the view. For example, h=900
					// and quota {0,0,1,1} give x from -765 to 765 and y from -436 to 436 around
					// the centre.
					float x0 = (quota_point[0] - 0.5f) * 15.3f / 9;
					float y0 = (quota_point[1] - 0.5f) * .97f;
					float x1 = (quota_point[2] - 0.5f) * 15.3f / 9;
					float y1 = (quota_point[3] - 0.5f) * .97f;

					int l = (int) (h * x0);
					int t = (int) (h * y0);
					int r = (int) (h * x1);
					int b = (int) (h * y1);

					cell.layout(w / 2 + l, h / 2 + t, w / 2 + r, h / 2 + b);
					cell.invalidate();
				}
			}
    	}
	}
	
	/**
	 * viewNum must be at most 10. Cells below viewNum are shown and started, the rest are stopped
	 * and hidden, and viewNum becomes the mode that selects a LAYOUT_QUOTAS entry.
	 */
	public void setVisibleViews(int viewNum){

		for (int i = 0; i < viewNum; i++) {
			VideoCell newCell = cells.get(i);
			newCell.setVisibility(View.VISIBLE);
			newCell.getVideoView().setVisibility(VISIBLE);

            newCell.startPlayer();
		}

		for (int i = viewNum; i < 10; i++) {
			VideoCell newCell = cells.get(i);
			newCell.stopPlayer();
			newCell.getVideoView().setVisibility(View.GONE);
			newCell.setVisibility(View.GONE);
		}

		
		currentLayoutMode = viewNum;
	}
	
	public int getCurrentLayoutMode(){
		return currentLayoutMode;
	}

    /**
     * Starts a new round: every known channel is marked expired and the count restarts. Channels
     * not re-added before the count reaches channalNum are then dropped in addRemoteChannel.
     */
    public void resetChannels(int channalNum, int activeStreamId){
        totalChannelNum = channalNum;
        currentActiveStreamId = activeStreamId;
		streamCellIndex.clear();

        for(int i = 1; i < 10; i++){
            cells.get(i).setBackgroundColor(0xff004080);
        }

		joinedChannelCount = 0;

		Iterator<StreamChannel> iterator = channels.values().iterator();
		while(iterator.hasNext()){
			iterator.next().setExpired(true);
		}
    }

	public int getTotalChanNum(){
		return totalChannelNum;
	}

   	public void addRemoteChannel(int streamid, String displayName){
        // Stream id 0 is ignored and not counted.
        if(streamid == 0){
            return;
        }

		if(channels.containsKey(streamid)){
			StreamChannel channal = channels.get(streamid);
			channal.setExpired(false);
		}else{
			StreamChannel channal = new StreamChannel(streamid, displayName);
			channels.put(streamid, channal);
		}

		// This counts calls, not distinct streams, so re-adding the same stream also moves the
		// count toward totalChannelNum.
		joinedChannelCount++;
        if(joinedChannelCount == totalChannelNum){
			//remove expired channels from map
			Integer[] streamArray = channels.keySet().toArray(new Integer[0]);

			// Looping over a copy of the keys lets entries be removed from the map inside the
			// loop.
			for(int i = 0; i < streamArray.length; i++){
				int streamId = streamArray[i];

				StreamChannel videoChannal = channels.get(streamId);
				if(videoChannal.isExpired()){
					channels.remove(streamId);
				}
			}

			//display pictures
			StreamChannel[] channals = channels.values().toArray(new StreamChannel[0]);

			// Channels fill cells from 1 upward in HashMap iteration order, not join order; at
			// most nine fit, since cell indexes stop at 9.
			for(int i = 0; i < channals.length; i++){

				VideoCell newCell = cells.get(i + 1);

				streamCellIndex.put(channals[i].getStreamId(), newCell.getId());
				newCell.stopPlayer();

				((RemoteVideoView)newCell.getPlayer()).setStreamId(channals[i].getStreamId());
				newCell.getPlayer().setDisplayName(channals[i].getDisplayName2());
				newCell.setDisplayName(channals[i].getDisplayName2());

				newCell.startPlayer();
			}

            // One cell for local video plus one per channel, so the layout mode becomes
            // totalChannelNum + 1.
            setVisibleViews(totalChannelNum + 1);

			highlightActiveSpeaker(currentActiveStreamId, true);
        }
    }
	
	class StreamChannel{
		private int streamId;
		private String displayName = "Remote";
		private PLCM_MFW_WndSize resolution;
		private boolean expired = false;

		StreamChannel(int streamid, String displayName){
			setStreamId(streamid);
			// An empty name is replaced by "Remote".
			setDisplayName2(displayName.equals("")?"Remote":displayName);
			resolution = new PLCM_MFW_WndSize(0,0);			
			expired = false;
		}

		public int getStreamId() {
			return streamId;
		}

		public void setStreamId(int mStreamId) {
			this.streamId = mStreamId;
		}

		public String getDisplayName2() {
			return displayName;
		}

		public void setDisplayName2(String mDisplayName) {
			this.displayName = mDisplayName;
		}

		public boolean isExpired() {
			return expired;
		}

		public void setExpired(boolean mExpired) {
			this.expired = mExpired;
		}
	}

	public int getCurrentActiveStreamId(){
		return currentActiveStreamId;
	}

    public void setCallHandle(
            PLCM_MFW_CallHandle _callHandle)
    {
        this.callHandle = _callHandle;
        // All ten players get the same call handle.
        for(int i=0;i<10;i++) {
            VideoCell newCell = cells.get(i);
            newCell.getPlayer().setCallHandle(callHandle);
        }
    }

	/**
	 * The time in ms of the last ACTION_DOWN that was not taken as a double tap.
	 */
	long lastTouchTime = -1;
	boolean doubleTapPending = false;

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Returns true once after a double tap was flagged and clears the flag; otherwise the
		// event is reported as unhandled.
		if(doubleTapPending){
			doubleTapPending = false;
			return true;
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Outside a double tap the group intercepts every event, so children receive none. A
		// second down within 250 ms sets doubleTapPending and is passed on to the children
		// instead, and lastTouchTime is not updated then.
		if(!doubleTapPending){

			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				long thisTime = System.currentTimeMillis();
				// a second touch within 250 ms is treated as a double tap
				if(thisTime - lastTouchTime < 250){
					doubleTapPending = true;
					return false;
				}
				lastTouchTime = thisTime;
			}

			return true;
		}
		
		return false;
	}

}
