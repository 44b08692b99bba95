/*
 * Screen that looks up a user by phone number. A text watcher enables the next button only for
 * input that matches a mobile-number pattern. The button or the Enter key sends a user-info
 * request whose callback either opens ContactsInfoActivity directly, when the number is already in
 * the both-way roster, or first runs a roster query in a background task. ContactsInfoActivity is
 * started for result, and a result of 1 is passed back to this screen's caller before it closes.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneActivity extends GeneralStructuralActivity implements View.OnClickListener {

	private TextView titleView;

	EditText phoneEditText;

	Button nextButton;

	Context context;
	
	ImageView backImage;

	ResultCallback queryCallback;
	
	UserInfo userInfo;

	boolean isFriend = false;
	
	String jid = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchphone);
		context = this;
		// The views must be looked up in setUpViews before bindListeners attaches listeners to
		// them.
		setUpViews();
		bindListeners();

	}

	public void setUpViews() {
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		
		titleView.setText(R.string.str_searchphone);
		this.phoneEditText = (EditText) findViewById(R.id.edit_search_phone);
		
		phoneEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String phoneNumber = phoneEditText.getText().toString();
				// Accepts one or more three-digit groups starting with 13, 14, 15 or 18, followed
				// by eight digits. For 13812345678 the button becomes enabled, while 12812345678
				// or a ten-digit entry leaves it grey and disabled.
				if (phoneNumber.matches("(((13[0-9]{1})|(14[0-9]{1})|(15[0-9]{1})|(18[0-9]{1}))+[0-9]{8})")) {
					nextButton.setBackgroundResource(R.drawable.normal_btn);
					nextButton.setTextColor(getResources().getColor(
							R.color.white));
					nextButton.setEnabled(true);
				} else {
					nextButton.setBackgroundResource(R.drawable.graybtn);
					nextButton.setTextColor(getResources().getColor(
							R.color.textgray));
					nextButton.setEnabled(false);
				}
			}

		});

		// Starts disabled, so no query can be sent before the watcher has seen a matching number.
		this.nextButton = (Button) findViewById(R.id.button_searchphone_next);
		nextButton.setBackgroundResource(R.drawable.graybtn);
		nextButton.setTextColor(getResources().getColor(R.color.textgray));
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryUserInfo();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void bindListeners() {
		backImage.setOnClickListener(this);

		phoneEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter triggers a query only when the watcher has enabled the button. Returning
				// false lets the EditText handle the key as well.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
						&& nextButton.isEnabled()) {
					queryUserInfo();
				}
				return false;
			}
		});
		
		
		queryCallback = new ResultCallback() {

			@Override
			public <T> void onResult(int responseCode, T result, int connId) {
				// For 1000, the result's text is parsed as JSON and its userInfo object is read.
				// If parsing fails, jsonUserInfo stays null and the callback does nothing further.
				if (1000 == responseCode) {
					JSONObject jsonUserInfo = null;
					try {
						jsonUserInfo = (JSONObject) new JSONObject(result
								.toString()).get("userInfo");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonUserInfo != null) {
						userInfo = null;
						userInfo = new UserInfo(jsonUserInfo.toString());
						/*查看联系人列表是否已经有了这个人*/
						if (userInfo.getRealName() != null && userInfo.getPhoneNum() != null) {
							// isInRoster also stores the matching member's jid in the field, so
							// the jid passed on below is that member's. This step runs only when
							// both name and phone number are present.
							isFriend = isInRoster(userInfo.getRealName(), userInfo.getPhoneNum());
							if (!isFriend) {
								
								// When the number is not in the roster, the background task
								// queries by phone and opens the info screen from its own
								// callback.
								RosterSearchTask rosterSearchTask = new RosterSearchTask();
								rosterSearchTask.execute(new String[0]);
							}
							else {
								startContactsInfo(R.string.str_contactsinfo_info, userInfo.getRealName(),
												userInfo.getPhoneNum(), jid, userInfo.getHeadImageUrl());
							}
						}

					}
				} else if (1020 == responseCode) {
					// For 1020, the local address book is searched for the typed number. With no
					// match, the info screen opens with an empty name and photo, and jid is still
					// the empty value set by queryUserInfo.
					String phoneNum = phoneEditText.getText().toString().trim();
					//联系人list中无数据 ，查看联系人中是否有此号码
					ContactInfo contact = WalletHelper.findContactByPhone(phoneNum, context);
					if (contact == null) {
						startContactsInfo(R.string.str_contactsinfo_notuser_addfreind,
								"", phoneNum.toString(), jid, "");
					} else {
						startContactsInfo(R.string.str_contactsinfo_notuser_addfreind,
								contact.primaryName, phoneNum.toString(), jid, contact.photoUrl);
					}
					
					
				} 
			}
		};

	}
	
	/**
	 * 跳转到联系人信息界面
	 */
	void startContactsInfo(int title, String userName, String userPhoneNum,
			String userJid, String headImageUrl) {
		Intent intent_contactsinfo = new Intent(this, ContactsInfoActivity.class);
		intent_contactsinfo.putExtra("title", title);
		intent_contactsinfo.putExtra("contactsName", userName);
		intent_contactsinfo.putExtra("contactsNumber", userPhoneNum);
		intent_contactsinfo.putExtra("ContactsJid", userJid);
		// A null URL adds no extra, so the receiving screen finds the extra absent rather than
		// null.
		if (headImageUrl != null) {
			intent_contactsinfo.putExtra("ContactsPhotoUrl", headImageUrl);
		}

		// onActivityResult matches request code 9100 to handle this screen's result.
		startActivityForResult(intent_contactsinfo, 9100);
	}
	
	/**
	 * 根据用户手机号判断是否已经是联系人
	 */
	boolean isInRoster(String userName, String userPhoneNum) {
		boolean result = false;
		// Only the phone number is compared, and userName is not used. The first matching member
		// wins, and its jid is stored in the field before returning true.
		ArrayList<UserProfile> rosterMembers = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		if (rosterMembers.size() > 0) {
			for (int i = 0; i < rosterMembers.size(); i++) {
				if (userPhoneNum.equals(rosterMembers.get(i).getPhoneNum())) {
					jid = rosterMembers.get(i).getJid();
					return true;
				}
			}
		} 
		return result;
	}


	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {

	}

	@Override
	public void onMessage(int what) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backimage:
			goBack();
			break;
		default:
			break;
		}

	}
	

	/**
	 * The back key closes the screen, and every other key is reported as unhandled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			ret = false;
		}
		return ret;
	}

	private void goBack() {
		finish();
	}

	public void queryUserInfo() {
		try {
			// Reset before each query, so a jid from an earlier search is not passed to the next
			// info screen.
			jid = "";
			HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();
			queryUserInfoMap.put("clientId",
					AppUtils.getDeviceId(MyApp.getInstance()));
			queryUserInfoMap.put("operationType",
					"op_query_userinfo");
			queryUserInfoMap.put("sessionId", RandomIdUtil.generateRandomId());
			queryUserInfoMap.put("targetPhoneNum", phoneEditText.getText().toString());
			// Sent with a progress dialog showing the search message; queryCallback receives the
			// response.
			AppConfig
					.getInstance()
					.sendRequestWithDialog(
							this,
							queryCallback,
							110,
							queryUserInfoMap,
							getString(R.string.str_searchphone_dlgmes));

		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the info screen returns result 1, the same result is forwarded and this screen
		// closes too.
		if (requestCode == 9100 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	
	public class RosterSearchTask extends BaseAsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// queryRosterByPhone ignores these params and reads the number from userInfo instead.
			return queryRosterByPhone((String[]) params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected String queryRosterByPhone(String... params) {
			try {
				// Queries the roster with the key "mobilephone" and the found user's number, and
				// both callbacks open the info screen. A result opens it with the user's name,
				// number and photo; an error opens it with an empty name and photo.
				PacketRouter.getInstance().getConnectionListener().queryRosterInfo("mobilephone", userInfo.getPhoneNum(),
						new RosterManager.RosterQueryCallback() {
							@Override
							public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
								//不知道是好友
								startContactsInfo(R.string.str_contactsinfo_addfreind,
										userInfo.getRealName(), userInfo.getPhoneNum(), jid, userInfo.getHeadImageUrl());
							}

							@Override
							public void onError(Exception error) {
								//未找到这个联系人
								startContactsInfo(R.string.str_contactsinfo_notuser_addfreind, "",
										userInfo.getPhoneNum(), jid, "");
								
							}
						});
			} catch (Exception e) {
				// Only exceptions thrown while starting the query land here; errors reported later
				// arrive through onError.
				showMessageDialog(getString(R.string.str_addfriend_neterror));
			}
			
			return null;
		}
	}

}
