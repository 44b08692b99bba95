/*
 * initData sets the layout, builds the title bar, finds the views and fills in the invitation.
 * initListeners then wires back and SMS, so it must run after initData, whose fields it uses.
 * Hiding the keyboard also closes the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;

/**
 * 推荐给好友: shows the invitation with the download address and hands it to the SMS app.
 */
public class ReferFriendActivity extends GeneralStructuralActivity {
	HeadTitleBar titleBar;
	TextView inviteText;
	Button smsButton;

	@Override
	public void onMessage(int what) {
	}

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_refer_friend);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.str_refer_friend_title));
		inviteText = (TextView) findViewById(R.id.text_refer_friend);
		smsButton = (Button) findViewById(R.id.btn_refer_friend_sms);
		// The invitation string gets AppConfig's youqian URL as its format argument.
		inviteText.setText(getString(R.string.str_invitefriend, AppConfig.getInstance().getYouqianUrl()));
	}

	@Override
	public void initListeners() {
		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The user picks the recipients in the messaging app.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				// The body is read from the text view at tap time, so the SMS matches exactly what
				// is displayed.
				intent.putExtra("sms_body", inviteText.getText().toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onKeyboardHidden() {
		// Losing the soft keyboard finishes the activity just as the back button does.
		finish();
	}
}
