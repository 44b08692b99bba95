/*
 * Builds a full-width popup with three buttons: take photo, select from phone and cancel. All
 * three share the single click listener passed in, so that listener must tell them apart by view
 * id. The constructor only configures the window and never shows it. A touch listener on the whole
 * content view dismisses the popup when a touch ends above the button panel.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.garnonia.zhifu.wallet.activity.R;

public class SelectPicPopupWindow extends PopupWindow {
	
	private Button cancelButton, selectFromPhoneButton, takePhotoButton;		 
	private View contentView;		 
		 
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) { 
		super(context);		 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		contentView = inflater.inflate(R.layout.selct_pic_bottom_btns, null);		 
		
		takePhotoButton = (Button) contentView.findViewById(R.id.btn_takephoto);
		selectFromPhoneButton = (Button) contentView.findViewById(R.id.btn_selectFromPhone);
		cancelButton = (Button) contentView.findViewById(R.id.btn_selic_cancel);		 

		// Setting the listener is the only thing done with each button, so every button's action,
		// including the cancel button's, comes from the caller.
		cancelButton.setOnClickListener(itemsOnClick); 
		selectFromPhoneButton.setOnClickListener(itemsOnClick);		 
		takePhotoButton.setOnClickListener(itemsOnClick);		 

		setContentView(contentView); 
		setWidth(LayoutParams.FILL_PARENT); 
		setHeight(LayoutParams.WRAP_CONTENT); 
		// Focusable lets the popup take key events such as back while it is open.
		setFocusable(true); 
		setAnimationStyle(R.style.AnimBottom); 
		// A transparent background means only the inflated layout is visible.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		// dismiss when the touch is released above the button panel
		contentView.setOnTouchListener(new View.OnTouchListener() {		 
		 
		@Override 
		public boolean onTouch(View v, MotionEvent event) {			  
			// The panel's top is taken within its parent view and compared with the touch y, which
			// is measured within contentView.
			int height = contentView.findViewById(R.id.ll_select_pic_btns).getTop(); 
			int y=(int) event.getY();			 
			if(event.getAction()==MotionEvent.ACTION_UP){ 
				if(y<height){ 
					dismiss();				 
				} 
			}				 
			// Every touch on the content view is consumed, not only the release that dismisses.
			return true; 
		}	 
		}); 
	} 
}
