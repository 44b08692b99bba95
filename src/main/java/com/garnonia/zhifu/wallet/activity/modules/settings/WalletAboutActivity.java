/*
 * Shows the About screen: the app's version name, an optional build tag line, and a link to the
 * agreement screen. initData fills the views, and initListeners attaches the back and agreement
 * handlers to them, so it needs initData to have run first.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.modules.register.WalletAgreementActivity;

/**
 * 关于页面
 * 
 */
public class WalletAboutActivity extends GeneralStructuralActivity {
    HeadTitleBar titleBar;

    // 版本名称
    String versionName;
    TextView versionView;
    TextView detailView;
    TextView agreementView;

    @Override
    public void onMessage(int what) {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_install_about);
        titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
        titleBar.setTitle(getString(R.string.txt_settings_about));

        versionView = (TextView) findViewById(R.id.install_about_version_text);
        detailView = (TextView) findViewById(R.id.install_about_detail_text);
        agreementView = (TextView) findViewById(R.id.txt_about_yiqianbao);

        try {
			// The version is read from this app's own package. If that lookup throws
			// NameNotFoundException, the label falls back to 1.0.0.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;  
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "1.0.0";
		}
        versionView.setText(getString(R.string.text_about_version) + versionName);
        
        // The build tag is shown only when AppConfig.showBuildInfo is true, buildTag is non-empty,
        // and the help URL is set and not equal to "2". For example, showBuildInfo true with a
        // help URL of "2" still hides the tag.
        if (!AppConfig.showBuildInfo || AppConfig.buildTag == null || AppConfig.buildTag.equals("")) {
        	// 未开启或没有buildTag时不显示
        	detailView.setVisibility(View.GONE);
        } else if (AppConfig.getInstance().getHelpUrl() == null || AppConfig.getInstance().getHelpUrl().equals("2")) {
			detailView.setVisibility(View.GONE);
		} else {
			detailView.setText(AppConfig.buildTag);
			detailView.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initListeners() {
        titleBar.setBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        agreementView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens WalletAgreementActivity without extras and keeps this screen beneath it.
				Intent intent = new Intent(WalletAboutActivity.this, WalletAgreementActivity.class);
				startActivity(intent);
			}
		});

    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

}
