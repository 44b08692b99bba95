/*
 * Offers two password recovery entries: one opens FindPayPassword and the other opens
 * FindPassword, while the header back image closes the screen. initData sets the layout, title and
 * views, and initListeners attaches click handlers to those views, so it needs initData to have
 * run first.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;

public class PasswordManager extends GeneralStructuralActivity{
	
	
	TextView titleView;
	
	ImageView backImage;
	RelativeLayout payEntry;
	RelativeLayout loginEntry;

	@Override
	public void onMessage(int what) {

	}

	@Override
	public void initView() {


	}

	@Override
	public void initData() {

		setContentView(R.layout.password_manager);

		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleView.setText(getString(R.string.title_findpassword));
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		// The header's back image is made visible here before initListeners gives it its click
		// handler.
		backImage.setVisibility(View.VISIBLE);
		
		payEntry = (RelativeLayout) findViewById(R.id.pay_findpassword);
		loginEntry = (RelativeLayout) findViewById(R.id.login_findpassword);
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Each entry starts its activity without extras and leaves this screen open beneath it.
		payEntry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PasswordManager.this,FindPayPassword.class);
				startActivity(intent);
			}
		});
		
		loginEntry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PasswordManager.this , FindPassword.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onKeyboardHidden() {
		// Finishes the screen, the same as the back image does.
		finish();
	}
	
}
