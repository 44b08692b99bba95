/*
 * Starts one of three animation screens for a result from a calling activity and passes the
 * options as intent extras. One lazily created launcher is shared, and it holds no other state, so
 * each method works only from its arguments.
 */
package com.garnonia.zhifu.wallet.activity.modules.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

@SuppressLint("ShowToast")
public class AnimationLauncher
{
	private static AnimationLauncher instance = null;

	private AnimationLauncher()
	{

	}

	public static AnimationLauncher getInstance()
	{
		if (instance == null)
		{
			instance = new AnimationLauncher();
		}
		return instance;
	}

	public void startRedBagPersonal(Activity activity,
			boolean isWithButton,
			String contentString)
	{
		Intent intent = new Intent();
		intent.setClass(activity, RedBagPersonalAnimationActivity.class);
		Bundle bundle = new Bundle();
		// These keys must match the keys the target activity reads in its initView: "content" and
		// "isWithButton" here, plus "transferAnimation" for the transfer screen.
		bundle.putString("content", contentString);
		bundle.putBoolean("isWithButton", isWithButton);
		intent.putExtras(bundle);
		// Request code 20 identifies this screen in the caller's onActivityResult, and its cancel
		// button sets result 300.
		activity.startActivityForResult(intent, 20);
	}

	public void startTransferMoney(Activity activity,
			boolean isWithButton,
			int transgerAnimaionType)
	{
		Intent intent = new Intent();
		intent.setClass(activity, TransferMoneyAnimationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isWithButton", isWithButton);
		bundle.putInt("transferAnimation", transgerAnimaionType);
		intent.putExtras(bundle);
		// Request code 30; the transfer screen sets 100 for select and 200 for cancel, and sets no
		// result when closed with back.
		activity.startActivityForResult(intent, 30);
	}

	public void startRedBagMa(Activity activity,
			boolean isWithButton,
			String contentString)
	{
		Intent intent = new Intent();
		intent.setClass(activity, RedBagMaAnimationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isWithButton", isWithButton);
		bundle.putString("content", contentString);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 301);
	}

}
