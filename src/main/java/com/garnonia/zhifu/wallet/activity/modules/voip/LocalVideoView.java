/*
 * Binds the local video stream, described by stream info (1, 0), to a surface through the call
 * handle and unbinds it again. Binding happens when VideoViewBase calls attach after a surface
 * holder is known.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rallavex.mfw.sdk.PLCM_MFW_StreamInfo;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

public class LocalVideoView extends VideoViewBase {

	public LocalVideoView(SurfaceView svLocalVideo) {
		displayName = "Local";
		this.windowSize = new PLCM_MFW_WndSize(40,30);
		SurfaceHolder sh = svLocalVideo.getHolder();
		sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	@Override
	public void attach() {
		if(surfaceHolder != null){
			// Local preview stream
			PLCM_MFW_StreamInfo info = new PLCM_MFW_StreamInfo(1, 0);
			if(callHandle != null){
				callHandle.SetStreamWnd(info, surfaceHolder, this.windowSize);
			}
		}

	}

	@Override
	public void detach() {
		// Builds the same (1, 0) info as attach, so the same stream is detached. Unlike attach,
		// this needs no surface.
		PLCM_MFW_StreamInfo info = new PLCM_MFW_StreamInfo(1, 0);
		if(callHandle != null){
			callHandle.DetachStreamWnd(info);
		}

	}

}
