/*
 * Lets the user rename an existing group that is passed in through the intent's "group_info"
 * extra. initView reads the group and its current name. initData builds the screen and fills the
 * edit text. afterTextChanged keeps the name within a width budget of 20, where wide characters
 * count as 2. A save click checks the name, disables the controls and sends a room configuration
 * form through GroupManager. resultReceiver is registered only between onResume and onPause; it
 * re-enables the controls and, on success, returns the new name to the caller and updates
 * GroupCache.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

/**
 * [群组修改名称界面类]
 */
public class GroupModifyNameActivity extends GeneralStructuralActivity
implements TextWatcher, OnClickListener {
	//back parent layout
	private InterceptLinearLayout backLayout;
	//next parent layout
	private LinearLayout nextLayout;
	//title text display
	private TextView titleText;
	//save text view
	private TextView saveTextView;
	//new group name edit text
	private EditText nameEditText;
	
	//old group name
	private String oldGroupName;
	//group info
	private GroupInfo groupInfo;
	
	/**
	 * Holds the three result actions that resultReceiver handles. It is built in initData and used
	 * by onResume, so initData has to run before the first onResume.
	 */
	private IntentFilter intentFilter;
	@Override
	public void initView() {
		oldGroupName = "";
		Intent intent = getIntent();
		// The caller must supply the "group_info" extra. oldGroupName, read from it, must be set
		// here before initData copies it into the edit text.
		groupInfo = (GroupInfo)intent.getSerializableExtra("group_info");
		oldGroupName = groupInfo.getGroupName();
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_group_modifygroupname);
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		nextLayout = (LinearLayout)findViewById(R.id.headtitleplus_nextParentLayout);
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.textview_group_modifygroupname_name);
		//inflate the text view on the right of the title bar
		ViewStub stubV = (ViewStub)findViewById(R.id.headtitleplus_right_textview_viewstub);
		stubV.inflate();
		saveTextView = (TextView)findViewById(R.id.layout_headtitle_plus_textview);
		saveTextView.setText(getResources().getString(R.string.group_save_newgroupname));
		nameEditText = (EditText)findViewById(R.id.edittext_group_modifygroupname);
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
		{nameEditText.setGravity(Gravity.RIGHT);}
		// The watcher is attached before setText, so afterTextChanged also runs on the initial
		// name and trims it if it is over the width budget. oldGroupName keeps the untrimmed
		// value.
		nameEditText.addTextChangedListener(this);
		nameEditText.setText(oldGroupName);
		// Selecting the whole name lets the first keystroke replace it.
		nameEditText.selectAll();
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("setup_group_successfully");
		intentFilter.addAction("setup_group_failed");
		intentFilter.addAction("setup_group_server_error");
	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		backLayout.setOnClickListener(this);
		nextLayout.setOnClickListener(this);
	}

	@Override
	public void onMessage(int what) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	/**
	 * As an inner class it reads the activity's fields directly, and it only runs while
	 * registered, between onResume and onPause.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each of the three actions ends the request, so the controls disabled in onClick are
			// re-enabled before the action is checked.
			nextLayout.setClickable(true);
			nameEditText.setEnabled(true);
			String intentStr = intent.getAction();
			
			if(intentStr.equals("setup_group_successfully")){
				showMessageDialog(getResources().getString(R.string.warnning_group_modifyname_successfully));
				// Hands the name back to the starting activity as RESULT_OK with a "group_name"
				// extra, before the cache update below.
				returnNewName();
				// The edit text was disabled during the request, so it still holds the name that
				// was sent. finish() does not stop this method, so the cache is still updated
				// after returnNewName.
				groupInfo.setGroupName(nameEditText.getText().toString());
				GroupCache.getInstance().saveGroup(groupInfo);
				}
			if(intentStr.equals("setup_group_failed")){
				showMessageDialog(getResources().getString(R.string.warnning_group_modifyname_failed));
				}
			if(intentStr.equals("setup_group_server_error")){
				showMessageDialog(getResources().getString(R.string.warnning_group_server_response_error));
				}
		}
		
	};
	
	//room config form part before the group name
	private final String formPrefix = "<field var=\"FORM_TYPE\" type=\"hidden\"><value>http://jabber.org/protocol/muc#roomconfig </value></field><field var=\"muc#roomconfig_roomname\" type=\"text-single\"><value>";
	//room config form part after the group name
	private final String formSuffix = "</value></field><field var=\"muc#roomconfig_publicroom\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"> <value>1</value></field><field var=\"muc#roomconfig_membersonly\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_allowinvites\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_canchangenick\" type=\"boolean\"><value>1</value></field>";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.headtitleplus_nextParentLayout:
			String groupNewName = nameEditText.getText().toString();
			// A name made only of whitespace is rejected. The check trims, but the name that is
			// sent keeps its spaces.
			if(groupNewName.trim().equals(""))
			{
				showAlert(getResources().getString(R.string.warnning_group_modifyname_nameerrorb));
				return;
			}
			// The comparison is exact, so a name that differs from the current one only in spaces
			// or case counts as a change.
			if(oldGroupName.equals(groupNewName))
			{
				showAlert(getResources().getString(R.string.warnning_group_modifyname_nameerrora));
				return;
			}
			// Width count: each character adds 1, plus 1 more if PinyinUtil.isWideChar reports it
			// wide. 10 wide characters give 20 and pass; 10 wide plus one narrow give 21 and are
			// rejected.
			int charsNum = 0;
			char[] chars = groupNewName.toCharArray();
			for(char character : chars){
				if (PinyinUtil.isWideChar(character)){
					charsNum++;
				}		
				charsNum++;
			}
			if(charsNum > 20)
			{
				showAlert(getResources().getString(R.string.warnning_group_modifyname_nameerrorc));
				return;
			}
			// The controls stay disabled until resultReceiver gets one of the three result
			// actions.
			if(checkNetwork())
			{
			nextLayout.setClickable(false);
			nameEditText.setEnabled(false);
			// The two group types send the same form except for the publicroom field: type 1 sends
			// 1 and type 0 sends 0. htmlEncode escapes characters such as < and & in the name so
			// they cannot break the form markup.
			if(groupInfo.getGroupType()==1)
				GroupManager.getInstance().configGroup(groupInfo.getGroupId(), formPrefix + TextUtils.htmlEncode(groupNewName) + formSuffix);
			//type 0 groups are not public
			if(groupInfo.getGroupType()==0)
				GroupManager.getInstance().configGroup(groupInfo.getGroupId(), formPrefix + TextUtils.htmlEncode(groupNewName) + "</value></field><field var=\"muc#roomconfig_publicroom\" type=\"boolean\"><value>0</value></field><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"> <value>1</value></field><field var=\"muc#roomconfig_membersonly\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_allowinvites\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_canchangenick\" type=\"boolean\"><value>1</value></field>");
			}
			break;
		}
	}
	/**
	 * Reads the name from the edit text, so it must run before anything changes that field. The
	 * result goes to the activity that started this one for a result.
	 */
	private void returnNewName()
	{
		Intent goBackNewNameIntent = new Intent();
		String groupNewName = nameEditText.getText().toString();
		goBackNewNameIntent.putExtra("group_name", groupNewName);
		setResult(RESULT_OK, goBackNewNameIntent);
		finish();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	@Override
	public void afterTextChanged(Editable editable) {
		// Blank input only resets the gravity. Non-blank input is measured with the same width
		// count that onClick uses.
		if(!editable.toString().trim().equals(""))
		{
			nameEditText.setGravity(Gravity.RIGHT);
			int charsNum = 0;
			String contentStr = editable.toString();
			char[] chars = contentStr.toCharArray();
			for(char character : chars){
				if (PinyinUtil.isWideChar(character)){
					charsNum++;
				}		
				charsNum++;
			}
			if(charsNum > 20)
			{
				charsNum = 0;
				// Trims to the longest prefix within 20. With 11 wide characters the count is 20
				// after index 9 and 22 at index 10, so substring(0, 10) keeps 10 characters.
				for(int i=0,length=chars.length;i<length;i++){
					if (PinyinUtil.isWideChar(chars[i])){
						charsNum=charsNum+1;
					}		
					charsNum=charsNum+1;
					if (charsNum > 20){
						contentStr= contentStr.substring(0, i);
						break;
					}
				}
				// setText fires afterTextChanged again, but the trimmed text counts at most 20, so
				// that nested call returns without changing it. The cursor is then moved to the
				// end.
				nameEditText.setText(contentStr);
				nameEditText.setSelection(nameEditText.getText().length());
				nameEditText.requestFocus();
				return;
			}
			else
				return;
		}else{
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
			{nameEditText.setGravity(Gravity.RIGHT);}
			else
			{nameEditText.setGravity(Gravity.LEFT);}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(
				GroupModifyNameActivity.this)
				.registerReceiver(resultReceiver, intentFilter);
	}
	@Override
	public void onPause() {
		// Once unregistered, a result that arrives while the screen is paused is not delivered to
		// resultReceiver.
		LocalBroadcastManager.getInstance(GroupModifyNameActivity.this)
				.unregisterReceiver(resultReceiver);
		super.onPause();
	}

}
