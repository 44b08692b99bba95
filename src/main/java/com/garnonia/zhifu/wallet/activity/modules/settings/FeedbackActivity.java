/*
 * Feedback form that sends free text to the server as request 127 with operation type op_feedback.
 * A TextWatcher re-evaluates the input after every edit: non-blank text sets inputValid and the
 * active button style, blank text restores the grey style and blocks submit. Submit shows a
 * progress dialog, sends the request and writes a business log with the logged-in user's id.
 * requestCallback closes the dialog and finishes the page only on status 1000.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.elrelix.common.AutoTrackUtil;

import java.util.HashMap;

/**
 * 功能：意见反馈界面
 * 
 * */
public class FeedbackActivity extends GeneralStructuralActivity {
	private EditText feedbackInput; // 意见或评价输入框控件

	private Button submitButton; // 提交按钮控件
	private Button quitButton; // 退出按钮控件
	/**
	 * Set only by updateSubmitButton after each text change. Submit does nothing while it is false.
	 */
	private boolean inputValid = false;
	private boolean isSubmitting;
	private boolean isReady;

	private HeadTitleBar titleBar; // 统一头部标题栏
	private ExtendedResultCallback requestCallback; // 网络访问回调监听
	private Context pageContext;
	/**
	 * Read once in initData; the submit handler calls getUserId on it.
	 */
	private User loggedInUser = null;
	private HashMap<String, String> requestParams;


	private final int maxLength = 200;

	@Override
	public void initData() {
		// loggedInUser is read once here. Its user id is used in the feedback business log.
		loggedInUser = AppState.getInstance().getLoggedInUser();
	}

	@Override
	public void initView() {
		// 设置页面布局
		setContentView(R.layout.activity_install_mark);
		pageContext = this;
		// 构建标题栏
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		// 显示标题栏上的文字
		titleBar.setTitle(getString(R.string.txt_setting_idea));

		submitButton = (Button) findViewById(R.id.button_register_blank);
		// The grey starting style matches inputValid starting as false.
		submitButton.setBackgroundResource(R.drawable.graybtn);
		submitButton.setTextColor(getResources().getColor(R.color.textgray));
		isSubmitting = false;
		isReady = false;
		quitButton = (Button) findViewById(R.id.button_quit);
		// Hidden, though its finish listener is still attached in initListeners.
		quitButton.setVisibility(android.view.View.GONE);

		feedbackInput = (EditText) findViewById(R.id.editText_install_mark_input_content);

	}

	@Override
	public void initCallbacks() {
		// 请求结束后回调函数
		requestCallback = new ExtendedResultCallback() {
			
			@Override
			public void onComplete() {
				
			}

			@Override
			public void onMessage(int statusCode, int errorCode, String errorReason) {
				dismissProgressDialog();
				showMessageDialog(errorReason);
			}

			@Override
			public <T> void onResult(int statusCode, T obj, int connId) {
				dismissProgressDialog();
				// Only status 1000 counts as success: the success text is shown and the page
				// finishes. Other statuses keep the page open with a generic error and do not use
				// the server's message.
				if (1000 == statusCode) {
					showMessageDialog(getString(R.string.button_feedback_success));
					finish();
				} else {
					showMessageDialog(getString(R.string.str_normal_error_message));
				}
			}
		};

	}

	@Override
	public void initListeners() {
		// 标题栏返回按钮事件监听设置
		titleBar.setBackClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// 提交按钮事件监听设置
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Taps while inputValid is false are ignored silently. The text is sent untrimmed,
				// so "  hi " keeps its spaces even though validity was judged on the trimmed
				// value.
				if (inputValid) {
					requestParams = new HashMap<String, String>();
					requestParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					requestParams.put("operationType", "op_feedback");
					requestParams.put("sessionId", AppUtils.currentUserName);
					requestParams.put("feedback", feedbackInput.getText().toString());

					showProgressDialog(FeedbackActivity.this);
					AppConfig.getInstance().sendRequest(FeedbackActivity.this, requestCallback,
							127, requestParams);
					// Written right after dispatch, before any reply, and reads the input field
					// again for the logged text.
					AutoTrackUtil.getInstance().writeBusinessLog(FeedbackActivity.this, "feedback", loggedInUser.getUserId(), feedbackInput.getText().toString());
				}
			}
		});


		// 退出按钮事件监听设置
		quitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// Until the first edit fires this watcher, inputValid stays false even if the field
		// already holds text.
		feedbackInput.addTextChangedListener(textWatcher);
	}
	/**
	 * Only afterTextChanged does any work; the other two callbacks are empty.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSubmitButton();
		}
	};

	private void updateSubmitButton() {

		// For example, "   " trims to "" and gives the grey style with inputValid false, while " a
		// " counts as input.
		if (hasInputText()) {
			submitButton.setBackgroundResource(R.drawable.normal_btn);
			submitButton.setTextColor(getResources().getColor(R.color.white));
			inputValid = true;
		} else {
			submitButton.setBackgroundResource(R.drawable.graybtn);
			submitButton.setTextColor(getResources().getColor(R.color.textgray));
			inputValid = false;
		}

	}
	
	private boolean hasInputText() {
		// The null check runs before trim, and only whitespace-only or empty text counts as no
		// input.
		return (feedbackInput.getText() != null && !"".equals(feedbackInput
				.getText().toString().trim())) ;
	}

	@Override
	public void onMessage(int what) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
}
