/*
 * Wraps a popup window whose content view must contain a text view with id key_text; the
 * constructor looks that view up once so callers can set the preview text through getKeyText.
 */
package com.garnonia.zhifu.wallet.activity.keyboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.db.R;

/**
 * The popup window to show a preview text of a key
 */
public class KeyPreviewPopup extends PopupWindow {

	private TextView keyText;
	
	public TextView getKeyText() {
		return keyText;
	}

	public KeyPreviewPopup(View contentView, int width, int height) {
		super(contentView, width, height);
		bindViews();
	}
	
	private void bindViews() {
		 ViewGroup container = (ViewGroup) getContentView();
		 keyText = (TextView)container.findViewById(R.id.key_text);
	}
}
