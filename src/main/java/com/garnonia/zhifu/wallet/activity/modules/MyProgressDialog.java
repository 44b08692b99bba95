/*
 * Builds a full-screen, untitled progress dialog using the processDialogTheme style and the
 * d_dialog layout, with a text view for the message.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;

public class MyProgressDialog extends Dialog {

	WindowManager.LayoutParams params = null;
	TextView messageView;
	
	public MyProgressDialog(Context context) {

		super(context, R.style.processDialogTheme);
		
		// The no-title feature is requested before the content view is set, because Android
		// rejects such requests afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(  
	               WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	               WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Window window = getWindow();
		window.setContentView(R.layout.d_dialog);
		
		messageView = (TextView) findViewById(R.id.myprogressdialog_text);
		// The window's layout attribute object is kept in params once the content has been set.
		params = window.getAttributes();
		
	}
	
}
