/*
 * Callback contract for reporting a slip button's new checked state.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings.util;

import android.view.View;

public interface OnSlipChangeListener {
	
	public void onChanged(boolean checked, View slipButton);
}
