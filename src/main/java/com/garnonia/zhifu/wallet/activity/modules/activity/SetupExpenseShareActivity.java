/*
 * Lets the user split an expense evenly: they enter an activity name and a total, pick group
 * members in GroupMemberListSelectedActivity, and choose whether to count themselves. Every change
 * to the total, the checkbox or the member list recomputes the per-person amount and the enabled
 * state of the create button. submitCreate validates the form and sends a CreateActivityRequest,
 * carrying the per-person amount and the head count, through ActivityRequestManager.
 * requestListener parses the reply and posts it to messageHandler, which either returns the new
 * ActivityInfo to the caller and finishes or shows an error dialog. initData must run before
 * initListeners, because the listeners use the views and the handler it creates.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.ActivityDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupMemberListSelectedActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupExpenseShareActivity extends GeneralStructuralActivity implements View.OnClickListener{

	private InterceptLinearLayout backLayout;
	private TextView titleView;
    private LinearLayout memberContainer;
    private Button addMemberButton;
    private EditText activityNameInput;
    private Button createButton;
    private CheckBox includeSelfCheckBox;
    private EditText totalAmountInput;
    private TextView perPersonLabel;
    private TextView yuanLabel;

    private int memberTextColor;
    private float memberMargin;

    /**
     * Replaced as a whole in onActivityResult and sent back to the picker so it can preselect
     * these members. The current user is counted through the checkbox, not through this list.
     */
    private ArrayList<GroupMemberInfo> selectedMembers = new ArrayList<GroupMemberInfo>();
    /**
     * onActivityResult matches this code to accept the picker's result.
     */
    private final int selectMembersRequestCode = 1;
    private String groupId;
	/**
	 * One LayoutParams object is shared by every member chip; refreshMemberChips sets its margins
	 * before adding views.
	 */
	private LinearLayout.LayoutParams memberLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private String activityName;
    private int activityType;
    /**
     * Holds the last value from refreshPerPersonText, rounded to two decimals, and this is the
     * amount the create request sends. It keeps its old value whenever that method returns early.
     */
    private double perPersonAmount;
    /**
     * Reused across submissions: submitCreate clears and refills it, then hands it to the request
     * by reference.
     */
    private ArrayList<String> memberPhoneNums = new ArrayList<String>();
    private int memberCount;
    private String endDate;
    private ActivityInfo activityInfo;
    /**
     * Stops rapid taps from opening the member picker twice. onClick sets it, and it is cleared
     * when onMessage bails out and on every onResume.
     */
    private boolean addMemberPending = false;
    /**
     * Created in initData; requestListener posts results here instead of touching the views
     * itself.
     */
    Handler messageHandler;
    private ResultCallback requestListener;
	@Override
	public void onClick(View v) {
        switch (v.getId()){
            case R.id.checkbox_group_include_myself:
                // Toggling self changes the divisor, so the per-person label is recomputed right
                // after the icon changes.
                if(includeSelfCheckBox.isChecked()){
                    includeSelfCheckBox.setButtonDrawable(R.drawable.aa_include_me);
                }
                else{
                    includeSelfCheckBox.setButtonDrawable(R.drawable.aa_not_include_me);
                }

                refreshPerPersonText();
                break;
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            case R.id.button_addaamember:
                if(!addMemberPending) {
                    addMemberPending = true;
                    //选择群成员
                    onMessage(1206);
                }
                break;
            case R.id.button_create:
                submitCreate();
                break;
        }
	}
	
	@Override
	public void refreshState() {
	}
	
	@Override
	public void initListeners() {
		// Every view used here comes from initData, so this method depends on initData having run
		// first.
		backLayout.setOnClickListener(this);
        addMemberButton.setOnClickListener(this);
        includeSelfCheckBox.setOnClickListener(this);
        createButton.setOnClickListener(this);

        activityNameInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the name can change whether all three required inputs are present.
				setCreateEnabled(isFormFilled());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}});

        totalAmountInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                refreshPerPersonText();
                // Grey styling applies only to an empty total or exactly "0". Other zero forms
                // such as "0.00" get the pink styling.
                if(totalAmountInput.getText().toString().equals("0") || totalAmountInput.getText().toString().equals("")){
                    yuanLabel.setTextColor(getResources().getColor(R.color.input_login));
                    totalAmountInput.setTextColor(getResources().getColor(R.color.input_login));
                    perPersonLabel.setTextColor(getResources().getColor(R.color.input_login));
                }
                else{
                    yuanLabel.setTextColor(getResources().getColor(R.color.pink));
                    totalAmountInput.setTextColor(getResources().getColor(R.color.pink));
                    perPersonLabel.setTextColor(getResources().getColor(R.color.pink));
                }
                setCreateEnabled(isFormFilled());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }});

        totalAmountInput.addTextChangedListener(new AmountFormatWatcher());
        totalAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String strMoney = totalAmountInput.getText().toString();
                // A lone decimal point is replaced with "0" and a warning, whether or not the
                // field has focus. setText fires the watchers again, which refreshes the label and
                // the button.
                if(strMoney.equals(".")){
                    totalAmountInput.setText("0");
                    showMessageDialog(getString(R.string.input_valid_expense));
                }
                else if(!strMoney.equals("") && !hasFocus){
                    totalAmountInput.setText(String.format(Locale.US, "%.2f", Double.valueOf(strMoney)));
                }
            }
        });

        requestListener = new ResultCallback(){

            @Override
            public <T> void onResult(int responseCode, T result, int connId) {
                // Only connection 121, the code CreateActivityRequest uses, is handled; other
                // connIds are ignored.
                switch(connId){
                    case 121:
                        // A responseCode of 1000 is treated as success. The activityInfo object is
                        // parsed, posted to the handler as message 1, and then passed to
                        // ActivityDbManager together with groupId.
                        if(1000 == responseCode){
                            //请求成功，解析返回结果
                            JSONObject resultObject;
                            try {
                                resultObject = new JSONObject(result.toString());
                                JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");
                                activityInfo = new ActivityInfo(actInfoObj);

                                // UI work goes through messageHandler so that dialogs and finish() run
                                // on the thread that created it.
                                Message msg = messageHandler.obtainMessage();
                                msg.what = 1;
                                msg.obj = activityInfo;
                                messageHandler.sendMessage(msg);
                                ActivityDbManager.getInstance().saveActivity(activityInfo, groupId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            //请求失败
                            JSONObject resultObject;
                            try {
                                resultObject = new JSONObject(result.toString());
                                // optString returns an empty string for a missing key, so message
                                // 2 always carries non-null strings on this path.
                                String resultCode = resultObject.optString("resultCode");
                                String resultMsg = resultObject.optString("resultMsg");
                                Message msg = messageHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("resultCode", resultCode);
                                bundle.putString("resultMsg", resultMsg);
                                msg.what = 2;
                                msg.setData(bundle);
                                messageHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                // If the body is not JSON, message 2 carries an empty resultCode
                                // and no resultMsg, and the handler turns that into the generic
                                // failure text.
                                e.printStackTrace();
                                Message msg = messageHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("resultCode", "");
                                msg.what = 2;
                                msg.setData(bundle);
                                messageHandler.sendMessage(msg);
                            }
                        }
                        break;
                }
            }
        };
	}

    @Override
	public void onMessage(int message) {
		switch(message){
            //选择群成员
            case 1206:
                //检查网络连接
                if (!checkNetwork()) {
                    addMemberPending = false;
                    break;
                }

                //如果xmpp通信没有建立，则弹出提示
                if(!GroupManager.getInstance().isOnline()) {
                    showMessageDialog(getResources().getString(R.string.warnning_xmpp_failed));
                    addMemberPending = false;
                    break;
                }

                // The current selection goes out under already_selected_members, the same key
                // onActivityResult reads back. addMemberPending stays true until onResume clears
                // it.
                Intent toGroupContactIntent = new Intent(MyApp.getInstance(), GroupMemberListSelectedActivity.class);
                toGroupContactIntent.putExtra("already_selected_members", selectedMembers);
                toGroupContactIntent.putExtra("group_id", groupId);
                startActivityForResult(toGroupContactIntent, selectMembersRequestCode);
                break;
        }
	}
	
	@Override
	public void initView() {
        // groupId is used to open the picker, in the create request and when saving the result; it
        // is null if the extra is absent.
        this.groupId = getIntent().getStringExtra("group_id");
	}
	
	@Override
	public void initData() {
		setContentView(R.layout.activity_group_expenseshare_setup);
		
		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleView.setText(R.string.expense_share);
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);

        memberContainer = (LinearLayout)findViewById(R.id.linearlayout_group_members);
        addMemberButton = (Button)findViewById(R.id.button_addaamember);
        activityNameInput = (EditText)findViewById(R.id.edittext_activity_name);
        createButton = (Button)findViewById(R.id.button_create);
        // The button starts disabled; the watchers and onActivityResult enable it once
        // isFormFilled passes.
        setCreateEnabled(false);
        yuanLabel = (TextView)findViewById(R.id.textview_yuan);
        totalAmountInput = (EditText)findViewById(R.id.edittext_moneytotal);
        perPersonLabel = (TextView)findViewById(R.id.textview_moneyperperson);
        includeSelfCheckBox = (CheckBox)findViewById(R.id.checkbox_group_include_myself);
        includeSelfCheckBox.setEnabled(true);
        // Self is counted by default, so one selected member gives a divisor of 2.
        includeSelfCheckBox.setChecked(true);

        memberTextColor = getResources().getColor(R.color.groupmemberlightblue);
        memberMargin = getResources().getDimension(R.dimen.group_member_margin);
        // With the initially empty list, this only clears the container.
        refreshMemberChips();

        messageHandler = new Handler(){

			public void handleMessage(Message msg){
				switch(msg.what){
				// On success, the new ActivityInfo goes back to the caller under
				// result_ActivityInfo with RESULT_OK, and the screen closes.
				case 1:
                    showMessageDialog(getString(R.string.create_activity_success));
					Intent backIntent = new Intent();
					backIntent.putExtra("result_ActivityInfo", (ActivityInfo)msg.obj);
					setResult(RESULT_OK, backIntent);
					finish();
					break;
				case 2:
					String resultCode = msg.getData().getString("resultCode");
					String resultMsg = msg.getData().getString("resultMsg");
					// Only result code 1067 shows the server's own resultMsg. Any other code,
					// including the empty one from a parse failure, shows the generic failure
					// string.
					if(resultCode.equals("1067")){
						showMessageDialog(resultMsg);
					}
					else{
						showMessageDialog(getString(R.string.create_activity_failed));
					}
					break;
				}
				
			}
		};
	}
	
	private void refreshMemberChips() {
		// Rebuilds every chip from scratch. A member with a null nickname gets no chip but is
		// still counted in refreshPerPersonText and submitCreate.
		if (selectedMembers != null) {
			memberContainer.removeAllViews();
            memberLayoutParams.setMargins((int)memberMargin, 0, (int)memberMargin, 0);
			int memberSize = selectedMembers.size();
			for (int num = 0; num < memberSize; num++) {
				String nickNameStr = selectedMembers.get(num).getNickName();
				if (nickNameStr != null) {
					TextView nameTextView = new TextView(this);
					nameTextView.setBackgroundResource(R.drawable.group_teammember);
                    nameTextView.setTextColor(memberTextColor);
                    nameTextView.setGravity(Gravity.CENTER);
					nameTextView.setText(nickNameStr);
					nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    nameTextView.setSingleLine();
                    nameTextView.setPadding((int)memberMargin, 0, (int)memberMargin, 0);
                    memberContainer.addView(nameTextView, memberLayoutParams);
				}
			}
		} 
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == selectMembersRequestCode && resultCode == RESULT_OK) {
        	// The picker returns the whole selection, which replaces the old list rather than
        	// being added to it.
        	selectedMembers = (ArrayList<GroupMemberInfo>)returnIntent.getSerializableExtra("already_selected_members");
        	refreshMemberChips();
            refreshPerPersonText();
            if(selectedMembers.size() >= 1){
                includeSelfCheckBox.setEnabled(true);
                includeSelfCheckBox.setTextColor(getResources().getColor(R.color.realname));
            }
            // Member changes can complete or break the form, so the button state is re-evaluated
            // here.
            setCreateEnabled(isFormFilled());
        }
    }
    
    @Override
    public void onKeyboardHidden(){
    	finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the add-member button after returning from the picker, whether or not it
        // returned a result.
        addMemberPending = false;
    }

    private void refreshPerPersonText(){
        // personNum starts as the selected members only; self is added below when the box is
        // checked.
        int personNum = selectedMembers.size();
        String strMoney = totalAmountInput.getText().toString();

        // An empty total, "0" or "." shows zero per person and leaves perPersonAmount unchanged.
        if(strMoney.equals("0") || strMoney.equals("") || strMoney.equals(".")){
            perPersonLabel.setText("0" + getString(R.string.yuan));
            return;
        }

        // With no members selected, nothing is updated, so the label keeps its previous text.
        if(personNum > 0 && !strMoney.equals("")) {
            if (includeSelfCheckBox.isChecked()) {
                personNum++;
            }

            double totalExpense = Double.valueOf(strMoney);
            double perPersonExpense = totalExpense / personNum;
            // Rounds by formatting to two decimals and parsing the result back: 100 over 3 people
            // is 33.333…, stored as 33.33.
            perPersonExpense = Double.valueOf(String.format(Locale.US, "%.2f", perPersonExpense));
                perPersonAmount = perPersonExpense;
            // A whole-number total for one person is shown exactly as typed, e.g. "50". A decimal
            // point or more than one person shows two decimals, so 50 over 2 people shows "25.00".
            if (strMoney.contains(".") || personNum != 1) {
                perPersonLabel.setText(String.format(Locale.US, "%.2f", perPersonExpense) + getString(R.string.yuan));
            } else {
                perPersonLabel.setText(strMoney + getString(R.string.yuan));
            }
            perPersonLabel.setTextColor(getResources().getColor(R.color.pink));
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each with its own dialog:
     * network, messaging connection, name, total, per-person range, then member count.
     */
    private void submitCreate(){
        //检查网络连接
        if (!checkNetwork()) {
            return;
        }

        //如果xmpp通信没有建立，则弹出提示
        if(!GroupManager.getInstance().isOnline()) {
            showMessageDialog(getResources().getString(R.string.warnning_xmpp_failed));
            return;
        }

        activityName = activityNameInput.getText().toString();
        if(activityName.trim().equals("")){
            showMessageDialog(getString(R.string.warn_activity_name));
            return;
        }

        // Every activity created on this screen is sent with type 2.
        activityType = 2;

        if(totalAmountInput.getText().toString().equals("") || totalAmountInput.getText().toString().equals(".")){
            showMessageDialog(getString(R.string.warn_expense_total));
            return;
        }

        double perPersonExpense = 0;
        // Reads the per-person value back from the label, from the text before the yuan string. If
        // that string is missing, the value stays 0 and the next check rejects the form.
        int loc = perPersonLabel.getText().toString().indexOf(getString(R.string.yuan));
        if(loc != -1){
            perPersonExpense = Double.valueOf(perPersonLabel.getText().toString().substring(0, loc));
        }

        // The upper bound uses perPersonAmount and the lower bound uses the label. A total of 1000
        // for one member plus self gives 500.00 and passes, while 1000.02 gives 500.01 and is
        // rejected. A total of "0" leaves the label at 0 and fails the lower bound.
        if(perPersonAmount > 500 || perPersonExpense < 0.01){
            showMessageDialog(getString(R.string.warn_expense_per_person));
            return;
        }

        this.memberCount = selectedMembers.size();
		// Selected members plus self when checked; this is sent as activityMaxNum.
		if(this.memberCount >= 1){
            if (includeSelfCheckBox.isChecked()) {
                memberCount++;
            }
		}
		else{
			showMessageDialog(getResources().getString(R.string.warn_activity_needmorethanoneperson));
			return;
		}
		
		// The end date is set to seven days from now and formatted in the device's default locale
		// and time zone.
		Calendar currentTime = Calendar.getInstance();
		currentTime.add(Calendar.DAY_OF_MONTH, 7);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		endDate = sdf.format(currentTime.getTime());
		
		// The phone list holds only the selected members; the creator is identified by nickname
		// instead.
		memberPhoneNums.clear();
		for(int num = 0; num < selectedMembers.size(); num++){
        	memberPhoneNums.add(selectedMembers.get(num).getPhoneNum());
        }
		//构造创建AA活动的请求
        ActivityRequestManager.CreateActivityRequest createActReq = new ActivityRequestManager.CreateActivityRequest();
        createActReq.setGroupId(this.groupId);
        createActReq.setActivityName(this.activityName);
        createActReq.setActivityType(this.activityType);
        // The amount sent is the rounded per-person share, not the total that was typed.
        createActReq.setActivityAmount(this.perPersonAmount);
        createActReq.setActivityMaxNum(this.memberCount);
        createActReq.setEndDate(this.endDate);
		createActReq.setCreatorNickname(AppState.getInstance().getLoggedInUser().getNickname());
        createActReq.setAaPhoneNums(memberPhoneNums);

        // The reply arrives in requestListener under connId 121.
        ActivityRequestManager.getInstance().sendWithDialog(this, requestListener, createActReq, getString(R.string.create_activity_inprogress));
    }

    /**
     * Checks only that the inputs are non-empty, so a total of "0" or "." still enables the button
     * and is rejected later in submitCreate.
     */
    private boolean isFormFilled(){
        boolean flag = true;
        if(totalAmountInput.getText().toString().equals("")){
            flag = false;
        }
        if(activityNameInput.getText().toString().equals("")){
            flag = false;
        }
        if(selectedMembers.size() < 1){
            flag = false;
        }
        return flag;
    }

    /**
     * Keeps the enabled state and the look in step; each path that changes the form calls this
     * with the result of isFormFilled().
     */
    private void setCreateEnabled(boolean enabled){
        if(enabled){
            createButton.setEnabled(true);
            createButton.setBackgroundResource(R.drawable.normal_btn);
            createButton.setTextColor(getResources().getColor(R.color.white));
        }
        else{
            createButton.setBackgroundResource(R.drawable.graybtn);
            createButton.setTextColor(getResources().getColor(R.color.textgray));
            createButton.setEnabled(false);
        }
    }
}
