/*
 * An EditText that shows a clear icon in its right compound-drawable slot and empties the field
 * when a touch lifts over that icon. The view registers itself as its own touch and focus
 * listener. The public setters are overridden so outside listeners are stored and called from
 * onTouch and onFocusChange instead of replacing it. The icon is the right drawable given in
 * layout if there is one, otherwise a default drawable resource.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garnonia.zhifu.wallet.activity.R;

@SuppressLint("NewApi")
public   class EditTextWithClear extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {

	private Drawable clearIcon;
	/**
	 * Caller's touch listener; it is only consulted for touches outside the icon area.
	 */
	private OnTouchListener touchListener;
	private OnFocusChangeListener focusListener;
	
	public EditTextWithClear(Context context) {
		super(context);
		initClearIcon();
	}

	public EditTextWithClear(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClearIcon();
	}
	
	public EditTextWithClear(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClearIcon();
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		// Stores the listener instead of registering it, so this view stays the listener installed
		// in initClearIcon.
		this.touchListener = listener;
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
		this.focusListener = l;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = true;
		// Slot 2 is the right drawable, non-null only while the icon is shown. The hit area starts
		// at width minus right padding minus icon width: width 300, padding 10 and icon 40 put it
		// past x = 250.
		if (getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
			// Every event in the icon area is consumed, but the text is cleared only on ACTION_UP.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
			}
        } else {
            handled = touchListener != null ? touchListener.onTouch(v, event) : false;
        }
		return handled;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// On gaining focus the icon appears only if there is text; losing focus always hides
			// it.
			setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
        	setClearIconVisible(false);
        }
		if(focusListener != null) {
			focusListener.onFocusChange(v, hasFocus);
		}
	}
	private void initClearIcon() {
		// Slot 2 is the right drawable. Bounds are set explicitly because setCompoundDrawables
		// draws with the drawable's current bounds.
		clearIcon = getCompoundDrawables()[2];
		if(clearIcon == null) {
			clearIcon = getResources().getDrawable(getDefaultClearIconId());
		}
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed on every edit, so the icon follows emptiness of the text whether or
				// not the field has focus.
				setClearIconVisible(!TextUtils.isEmpty(getText()));
			}
			
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		// Calling super bypasses the overridden setters that only store callers' listeners.
		super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
	}
	
	private int getDefaultClearIconId() {
		return R.drawable.delete;
	}
	
	protected void setClearIconVisible(boolean visible) {
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], visible ? clearIcon : null, getCompoundDrawables()[3]);
    }
}
