/*
 * Plays one of six gifs, chosen by an integer type from the intent extras. When buttons are
 * requested, it offers select and cancel, which finish with result 100 or 200. Without buttons,
 * tapping the gif closes the screen; the back key and a hidden keyboard close it in both modes
 * without setting a result.
 */
package com.garnonia.zhifu.wallet.activity.modules.animation;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.GifMovieView;

public class TransferMoneyAnimationActivity extends GeneralStructuralActivity
{
	private int animationType = 0;

	private GifMovieView gifView;
	private Button selectButton = null;
	private Button cancelButton = null;
	boolean withButton;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back is consumed and finishes with no result set, which the caller receives as canceled;
		// other keys go to the default dispatch.
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			finish();
			flag = true;
		}
		else
		{
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public void initView()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		withButton = bundle.getBoolean("isWithButton");
		animationType = bundle.getInt("transferAnimation");
	}

	@Override
	public void initData()
	{
		setContentView(R.layout.transfer_animation);
		selectButton = (Button)findViewById(R.id.btn_select);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		// Depends on withButton from initView, so initView must run before initData.
		setupButtons();
		gifView = (GifMovieView)findViewById(R.id.gifview);
		// Types 31 to 36 each pick a gif; any other value sets no movie resource here.
		switch (animationType)
		{
			case 31 :
				gifView.setMovieResource(R.drawable.anim_baby);
				break;
			case 32 :
				gifView.setMovieResource(R.drawable.anim_birthday);
				break;
			case 33 :
				gifView.setMovieResource(R.drawable.anim_paymoney);
				break;
			case 34 :
				gifView.setMovieResource(R.drawable.anim_redbag);
				break;
			case 35 :
				gifView.setMovieResource(R.drawable.anim_wedding);
				break;
			case 36 :
				gifView.setMovieResource(R.drawable.anim_workhard);
				break;
			default :
				break;
		}
		gifView.setPlayTurn(3);
		gifView.restart();
	}

	@Override
	public void refreshState()
	{
	}

	@Override
	public void initListeners()
	{
	}

	public void onGifClick(View view)
	{
		// Closes only when launched without buttons; with buttons, the user leaves through select,
		// cancel or back.
		if (!withButton)
		{
			finish();
		}
	}

	@Override
	public void onMessage(int id)
	{

	}

	@Override
	public void onKeyboardHidden()
	{
		finish();
	}

	private void setupButtons()
	{
		if (withButton)
		{
			selectButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			selectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Results 100 and 200 let the caller, under request code 30, tell select from
					// cancel.
					TransferMoneyAnimationActivity.this.setResult(100);
					finish();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TransferMoneyAnimationActivity.this.setResult(200);
					finish();
				}
			});
		}
		else
		{
			selectButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
	}
}
