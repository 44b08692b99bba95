/*
 * Makes a LinearLayout that shows a fixed safety-reminder dialog when clicked. Each constructor
 * calls setEvent, which builds one non-cancelable AlertDialog per layout and installs the click
 * listener that shows it; the dialog's only button dismisses it.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garnonia.zhifu.wallet.activity.R;

/**
 * 安全提醒布局<br>
 */
public class SafeReminderLinearLayout extends LinearLayout {
	private AlertDialog alertDialog;

	/**
	 * 构造方法<br>
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SafeReminderLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setEvent(context);
	}

	/**
	 * 构造方法<br>
	 * 
	 * @param context
	 * @param attrs
	 */
	public SafeReminderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEvent(context);
	}

	/**
	 * 构造方法<br>
	 * 
	 * @param context
	 */
	public SafeReminderLinearLayout(Context context) {
		super(context);
		setEvent(context);
	}

	/**
	 * 
	 * 设置事件
	 */
	private void setEvent(Context context) {
		alertDialog = new AlertDialog.Builder(context)
				.setMessage(
						context.getString(R.string.alert_safe_reminder_message))
				.setPositiveButton(
						context.getString(R.string.alert_safe_reminder_okbtn),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The listener reads the field, which is assigned before any click
								// can reach it.
								if (alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
							}
						}).create();
		// Not cancelable, so a back press or an outside touch cannot close it; only the button
		// can.
		alertDialog.setCancelable(false);
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same dialog instance is shown again on every click.
				alertDialog.show();
			}
		});
	}
}
