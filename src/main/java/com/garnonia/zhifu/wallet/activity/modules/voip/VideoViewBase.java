/*
 * Base for views that bind a call's video stream to an Android surface. Surface callbacks keep the
 * current holder and trigger attach, while subclasses decide which stream to bind using the shared
 * window size and call handle.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.view.SurfaceHolder;

import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

public abstract class VideoViewBase implements SurfaceHolder.Callback {
	// The window size of the video stream
	protected PLCM_MFW_WndSize windowSize;
	// The call handle
	protected PLCM_MFW_CallHandle callHandle;
	
	protected String displayName;
	// The current surface holder, null while the surface is destroyed
	protected SurfaceHolder surfaceHolder = null;

	public abstract void attach();
	
	public abstract void detach();

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The holder is stored before attach because subclasses skip binding while it is null.
		// Every size or format change binds again.
		this.surfaceHolder = holder;
		attach();
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		this.surfaceHolder = null;
	}

	public void setWindowSize(PLCM_MFW_WndSize size) {
		this.windowSize = size;
	}
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setCallHandle(PLCM_MFW_CallHandle callHandle) {
		this.callHandle = callHandle;
	}
}
