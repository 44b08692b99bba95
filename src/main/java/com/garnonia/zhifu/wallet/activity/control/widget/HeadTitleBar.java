/*
 * Wraps the title bar views that the activity's layout must contain. The constructor finds them by
 * id, hides the back area for NOBACK and calls setDoIntercept(true) on it; setTitle shows null as
 * empty text, and setBackClickListener sets the back area's click handler.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;

public class HeadTitleBar  {
	//标题栏定制
	RelativeLayout rootLayout;
	InterceptLinearLayout backLayout;
	TextView titleText;
	public HeadTitleBar(Activity activity,TitleStyle type)
	{
		rootLayout =(RelativeLayout)activity.findViewById(R.id.headtitleplus_rootLayout);
		backLayout=(InterceptLinearLayout) activity.findViewById(R.id.headtitleplus_backParentLayout);
		titleText = (TextView) activity.findViewById(R.id.headtitleplus_titleText);
		// NOBACK also clears the title's padding; every other style shows the back area.
		switch(type){
		case NOBACK:
			titleText.setPadding(0, 0, 0, 0);
			backLayout.setVisibility(View.INVISIBLE);
			break;
		default :
			backLayout.setVisibility(View.VISIBLE);
			break;
		}		
		backLayout.setDoIntercept(true);
	}
	
	public void setTitle(String title)
	{
	    titleText.setText(title == null ? "" : title);
	}
	
	public void setBackClickListener(View.OnClickListener listener)
	{
		backLayout.setOnClickListener(listener);
	}
	
	public enum TitleStyle{
		NORMAL,
		NOBACK,
	}
}
