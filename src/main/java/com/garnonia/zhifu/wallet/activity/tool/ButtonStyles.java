/*
 * Gives a button one of two looks by setting its background drawable and a text color read from
 * app resources.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.widget.Button;

import com.garnonia.zhifu.wallet.activity.R;

public class ButtonStyles {

	public static void applyPrimaryStyle(Button b){
		b.setBackgroundResource(R.drawable.normal_btn2);
		b.setTextColor(MyApp.getInstance().getResources()
				.getColor(R.color.textwrite));
	}
	
	public static void applyNormalStyle(Button b){
		b.setBackgroundResource(R.drawable.normal_btn);
		b.setTextColor(MyApp.getInstance().getResources()
				.getColor(R.color.textred));
	}
}
