/*
 * Binds one remote video stream to a surface by its stream id through the call handle, and unbinds
 * it. Both attach and detach do nothing while the surface is gone or the id is still 0.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.util.Log;

import com.rallavex.mfw.sdk.PLCM_MFW_StreamInfo;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

public class RemoteVideoView extends VideoViewBase  {
	private  int streamId ;
	
	public RemoteVideoView() {
		displayName = "Remote";
		this.windowSize = new PLCM_MFW_WndSize(480, 640);
		streamId = 0;
	}

	@Override
	public void attach() {
		if( surfaceHolder != null  && streamId != 0){
			// Remote stream
			PLCM_MFW_StreamInfo info = new PLCM_MFW_StreamInfo(2, streamId);
			if (this.callHandle != null)
			this.callHandle.SetStreamWnd(info, surfaceHolder, windowSize);
			Log.d("mfwsample", "[mfwRemoteView] startView " + streamId);
		}
	}

	@Override
	public void detach() {
		if( surfaceHolder != null  && streamId != 0 ){
			PLCM_MFW_StreamInfo info = new PLCM_MFW_StreamInfo(2, streamId);
			if (this.callHandle != null) 
				this.callHandle.DetachStreamWnd(info);
			Log.d("mfwsample", "[mfwRemoteView] stopView " + streamId);
		}
	}
	
	
	/**
	 * Only stores the id. The stream is bound on the next attach, for example at the next surface
	 * change.
	 */
	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}
	public int getStreamId() {
		return this.streamId;
	}
}
