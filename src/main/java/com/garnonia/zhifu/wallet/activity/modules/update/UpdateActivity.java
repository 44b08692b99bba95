/*
 * Shows version information passed in through the launching intent, plus an update button that
 * opens the download dialog when a newer version is flagged. initView only reads the intent extras
 * into fields, initData builds the layout from those fields, and initListeners wires clicks to
 * views found in initData, so the three must run in that order. Both the back control and a hidden
 * keyboard close the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.update;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class UpdateActivity extends GeneralStructuralActivity implements OnClickListener{
    
    private TextView titleText;
    private InterceptLinearLayout backLayout;

    private TextView versionText;
    private TextView tipsText;
    private TextView descText;
    private Button updateButton;

    private String version;
    private String desc;
    private boolean hasNewVersion;
    
    @Override
    public void initView() {
        // 获取更新信息
        version = getIntent().getStringExtra("version");
        desc = getIntent().getStringExtra("desc");
        // Defaults to false when the extra is absent, which shows the tips text instead of the
        // update button.
        hasNewVersion = getIntent().getBooleanExtra("hasNewVersion",false);
    }

    @Override
    public void initData() {
        // The layout is set here rather than in initView, so no view lookup is valid before this
        // call.
        setContentView(R.layout.update_activity);
        
        // 获取标题栏控件并设置标题
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(R.string.version_update);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        // 获取控件
        versionText = (TextView) findViewById(R.id.txt_version);
        tipsText = (TextView) findViewById(R.id.txt_tips);
        descText = (TextView) findViewById(R.id.txt_desc);
        updateButton = (Button) findViewById(R.id.btn_update);
        
        // 给控件赋值
        versionText.setText(getString(R.string.version_code)+version);
        descText.setText(desc);
        // Only one of the update button and the tips text is visible at a time.
        if (hasNewVersion) { // 如果有新版本，则显示“更新”按钮
            updateButton.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.GONE);
        } else { // 如果没有新版本，则显示提示
            updateButton.setVisibility(View.GONE);
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshState() {
            
    }

    @Override
    public void initListeners() {
        backLayout.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void onMessage(int message) {
        
    }
    
    @Override
    public void onKeyboardHidden() {
        // Closing the screen when the keyboard hides follows the same path as the back control.
        finish();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            case R.id.btn_update:
                // Hands the download off to the shared AppUpdater instance; this screen itself
                // stays open.
                AppUpdater.getInstance().showDownloadDialog();
                break;
            default:
                break;
        }
    }
}
