/*
 * Test screen that only shows the activity_apply_join_header layout when created.
 */
package com.renronia.demo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.garnonia.zhifu.wallet.activity.R;

public class TestAcitivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_join_header);
	}
}
