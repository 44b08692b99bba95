/*
 * Builds wallet request maps and sends them to the server through AppConfig under numeric
 * operation codes. It also provides helpers for phone contacts, chat navigation, display names,
 * bitmap encoding and device checks. Transfer and activity payments are each wrapped in a
 * RequestData with status "Send in" and registered with AppState before they are sent, keyed by
 * their clientPaymentId. Recharge and public-key queries send their map directly. Chat navigation
 * and naming read recent sessions and groups from WalletDbManager, and read roster members through
 * PacketRouter.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.RequestData;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.contacts.NewFriendActivity;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupUtils;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class WalletHelper {
	public static String RECORD_ID_KEY = "record_id";

	/**
	 * 充值
	 * 
	 * @param activity
	 * @param listener
	 * @param bankCardId
	 * @param rechargeAmount
	 * @param payPassword
	 */
	public static void recharge(Activity activity, ResultCallback listener, String bankCardId, String rechargeAmount, String payPassword) {
		HashMap<String, String> recharge = new HashMap<String, String>();
		// The device id comes from the application instance, not from the passed activity, so
		// every request from one device carries the same clientId.
		recharge.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		// The operation name is looked up from the same code 113 that is passed to sendRequest, so
		// the two must change together.
		recharge.put("operationType", AppConfig.getOperationName(113));
		recharge.put("bankCardId", bankCardId);
		recharge.put("rechargeAmount", rechargeAmount);
		recharge.put("payPassword", payPassword);
		// A fresh nonce is made on each call, so calling recharge again sends a new payment id
		// rather than repeating the old one.
		recharge.put("clientPaymentId", AppUtils.generateNonce());
		AppConfig.getInstance().sendRequest(activity, listener, 113, recharge);
	}

	/**
	 * 转账
	 * 
	 * @param activity
	 * @param listener
	 * @param payeeUserInfo
	 * @param money
	 * @param password
	 * @param isPayAgain
	 * @param scenes
	 */
	public static void transferMoney(Activity activity, ResultCallback listener, UserInfo payeeUserInfo, String money, String password, boolean isPayAgain, int scenes, String remark,
			String paymentId) {
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_pay");
		requestMap.put("paymentScenes", scenes + "");
		// The three payee fields are sent only when the payee has a non-empty real name; otherwise
		// the request carries none of them.
		if (!TextUtils.isEmpty(payeeUserInfo.getRealName())) {
			requestMap.put("targetRealName", payeeUserInfo.getRealName());
			requestMap.put("targetId", payeeUserInfo.getAccount());
			requestMap.put("targetPhoneNum", payeeUserInfo.getPhoneNum());
		}
		// A null or empty remark leaves extraMsg out of the map entirely.
		if (remark != null && !"".equals(remark))
			requestMap.put("extraMsg", remark);
		requestMap.put("payAmount", money);
		requestMap.put("payPassword", password);
		// Unlike recharge and payActivity, the payment id is supplied by the caller, and it also
		// becomes the request id of the RequestData below.
		requestMap.put("clientPaymentId", paymentId);
		RequestData newRequestInfo = new RequestData();
		newRequestInfo.setStatus("Send in");
		newRequestInfo.setRequestId(requestMap.get("clientPaymentId"));
		newRequestInfo.setRequestMap(requestMap);

		// The request is registered with AppState before it is sent, keyed by its clientPaymentId.
		AppState.getInstance().addPayRequest(newRequestInfo);

		sendTransferRequest(activity, newRequestInfo, listener, isPayAgain);
	}

	private static void sendTransferRequest(Activity activity, RequestData requestInfo, ResultCallback listener, boolean isPayAgain) {
		AppConfig.getInstance().sendRequest(activity, listener, 116, requestInfo.getRequestMap());
	}

	/**
	 * 活动支付接口
	 * 
	 * @param activity
	 * @param listener
	 * @param activityId
	 * @param password
	 */
	public static void payActivity(Activity activity, ResultCallback listener, String activityId, String password) {
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType", "op_pay_activity");
		requestMap.put("activityId", activityId);
		requestMap.put("paymentPassword", password);
		// This reads the logged-in user's nickname, so it throws if no user is logged in.
		requestMap.put("participentNickname", AppState.getInstance().getLoggedInUser().getNickname());
		requestMap.put("clientPaymentId", AppUtils.generateNonce());
		RequestData newRequestInfo = new RequestData();
		newRequestInfo.setStatus("Send in");
		newRequestInfo.setRequestId(requestMap.get("clientPaymentId"));
		newRequestInfo.setRequestMap(requestMap);
		AppState.getInstance().addPayRequest(newRequestInfo);
		sendPayActivityRequest(activity, newRequestInfo, listener);
	}

	private static void sendPayActivityRequest(Activity activity, RequestData requestInfo, ResultCallback listener) {
		AppConfig.getInstance().sendRequest(activity, listener, 124, requestInfo.getRequestMap());
	}

	public static void queryPublicKey(Activity activity, ResultCallback listener) {
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		keymap.put("operationType", "op_query_public_key");
		// sessionId carries the device id, the same value as clientId.
		keymap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
		AppConfig.getInstance().sendRequest(activity, listener, 120, keymap);
	}

	/**
	 * 根据手机号查找联系人
	 * 
	 * @param phone
	 * @param context
	 * @return
	 */
	public static ContactInfo findContactByPhone(String phone, Context context) {

		ContactInfo contactInfo = null;
		if (TextUtils.isEmpty(phone))
			return null;
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = null;
		try {
			// The query has no selection, so it reads every phone row and compares in Java;
			// columns 0 to 3 follow the projection order.
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, null, null, null);
			if (cursor != null) {
				// the last matching entry wins
				while (cursor.moveToNext()) {
					// Spaces are removed from the stored number, but the argument is only trimmed.
					// For example, a stored "555 0100" becomes "5550100" and matches the argument
					// " 5550100 ", provided AppUtils.isValidPhone accepts it; the argument "555
					// 0100" never matches.
					String pnumber = cursor.getString(1).replace(" ", "").trim();
					if (TextUtils.isEmpty(pnumber) || !AppUtils.isValidPhone(pnumber))
						continue;

					if (phone.trim().equals(pnumber)) {
						String name = cursor.getString(0);
						Long contactid = cursor.getLong(3);
						Long photoid = cursor.getLong(2);
						contactInfo = new ContactInfo();
						contactInfo.primaryName = name;
						contactInfo.secondaryName = pnumber;
						// The contact id, as text, is stored as the jid.
						contactInfo.setJid(String.valueOf(contactid));
						contactInfo.setPhotoId(photoid.longValue());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception discards a match already found and makes the method return null.
			contactInfo = null;
		} finally {
			// The cursor is closed in finally, so it is released even when reading fails.
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

		}

		return contactInfo;
	}

	public static Intent getChatIntent(long id, boolean isShowToast) {
		// The session must exist in the database; a null session throws at the switch. Session
		// types other than 3 and 4, and content types that have no case, return null.
		RecentSession session = WalletDbManager.getInstance().getRecentSessionById(id);
		Intent intent = null;
		switch (session.getSessionType()) {
			case 3:
				switch (session.getContentType()) {
					case 0:
					case 1:
					case 5:
						GroupInfo group = WalletDbManager.getInstance().getGroup(session.getSessionRecordId());
						// When no group is stored, or its name is empty, a placeholder group is
						// built from the session's record id and name.
						if (group == null || group.getGroupName().equals("")) {
							group = new GroupInfo();
							group.setGroupId(session.getSessionRecordId());
							group.setGroupName(session.getGroupOrUserName());

						}
						// The toast is only a warning: the intent is still built and returned even
						// when the name is empty or is the unknown-group text.
						if ((group.getGroupName() == null || group.getGroupName().equals("") || group.getGroupName().equals(MyApp.getInstance().getString(R.string.str_unknowgroup))) && isShowToast) {
							AppState.getInstance().showToast("群名信息有误，请稍后再试...").show();
						}
						intent = GroupChatActivity.getJumpIntent(MyApp.getInstance(), group);
						// The group goes both into getJumpIntent and into the "group_info" extra.
						intent.putExtra("group_info", group);
						break;
					case 3:
						intent = new Intent(MyApp.getInstance(), NewFriendActivity.class);
						break;
				}
				// This break ends the type 3 case, so it does not fall into the type 4 handling.
				break;
			case 4:
				switch (session.getContentType()) {
					case 0:
						// Records whose id contains the public-account prefix open
						// PublicAccountActivity; all others open ChatActivity.
						if (session.getSessionRecordId().contains(MyApp.getInstance().getString(R.string.str_publicAccount_prefix))) {
							intent = new Intent(MyApp.getInstance(), PublicAccountActivity.class);
							intent.putExtra("chatTo", session.getSessionRecordId());
						} else {
							intent = ChatActivity.createChatIntent(MyApp.getInstance(), session.getSessionRecordId());
							intent.putExtra("chatTo", session.getSessionRecordId());
						}
						break;
					case 1:
						intent = new Intent(MyApp.getInstance(), ChatActivity.class);
						// For content type 1, chatTo is left out when the record id is null or
						// empty.
						if (session.getSessionRecordId() != null && !"".equals(session.getSessionRecordId())) {
							intent.putExtra("chatTo", session.getSessionRecordId());
						}
						break;
					case 3:
						intent = new Intent(MyApp.getInstance(), NewFriendActivity.class);
						break;
					case 4:
						intent = new Intent(MyApp.getInstance(), ChatActivity.class);
						intent.putExtra("chatTo", session.getSessionRecordId());
						break;
					case 5:
						intent = new Intent(MyApp.getInstance(), ChatActivity.class);
						intent.putExtra("chatTo", session.getSessionRecordId());
						break;
				}
		}
		return intent;

	}

	/**
	 * A non-blank nickname wins. A nickname that is present but blank falls back to the real name,
	 * and to "" when that is null.
	 */
	public static String chooseDisplayName(String nickName, String realName) {

		// Tabs, carriage returns and newlines are removed, but other spaces stay. For example, the
		// nickname " Ann\n" yields " Ann".
		String name = "";
		if (nickName == null) {
			if (realName == null)
				name = "";
			else {
				if (realName.trim().length() != 0)
					name = realName.replaceAll("\n|\r|\t", "");
				else
					name = "";
			}
		} else {
			if (nickName.trim().length() != 0)
				name = nickName.replaceAll("\n|\r|\t", "");
			else if (realName != null)
				name = realName.replaceAll("\n|\r|\t", "");

		}
		return name;

	}

	/**
	 * Unlike chooseDisplayName, a blank real name also yields "". For example, the nickname "  "
	 * with the real name "Bo\t" yields "Bo", and two blank inputs yield "".
	 */
	public static String pickDisplayName(String nickName, String realName) {

		String name = "";

		if (nickName != null && nickName.trim().length() > 0)
			name = nickName.replaceAll("\n|\r|\t", "");
		else if (realName != null && realName.trim().length() > 0)
			name = realName.replaceAll("\n|\r|\t", "");
		else
			name = "";

		return name;

	}

	public static String getMemberName(UserProfile member) {
		String name = "";

		if (member == null)
			return "";
		String nickName = member.getName();
		// Only an exactly empty name falls back to the real name. A name of " " is chosen and then
		// trims to "", so it never reaches the real name.
		if (nickName == null || nickName.equals("")) {
			nickName = member.getRealName();
			if (nickName == null || nickName.equals("")) {
				name = "";
			} else {
				name = nickName.trim().replaceAll("\n|\r|\t", "");
			}
		} else {
			name = nickName.trim().replaceAll("\n|\r|\t", "");
		}
		return name;
	}

	/**
	 * Lookups happen only when the session has no stored name. Type 3 sessions use the stored
	 * group, and all other types use the roster member.
	 */
	public static String getEntityName(RecentSession entity) {
		String name = entity.getGroupOrUserName();
		if (name == null || name.length() == 0) {
			if (entity.getSessionType() == 3) {
				GroupInfo group = WalletDbManager.getInstance().getGroup(entity.getSessionRecordId());
				if (group != null) {
					name = group.getGroupName();
				}
			} else {
				UserProfile member = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(entity.getSessionRecordId(), null);

				name = WalletHelper.getMemberName(member);

			}

			// This fallback also covers a group that was found but has a null or empty name.
			if (TextUtils.isEmpty(name)) {
				name = MyApp.getInstance().getString(R.string.str_unknowcontacts);
			}
		}

		return name;
	}

	public static boolean shouldShowSession(RecentSession rsr) {
		// Only type 4, content 1 sessions can be hidden, and only when the id is neither a public
		// account nor a friend jid.
		if (rsr.getSessionType() == 4 && rsr.getContentType() == 1 && !rsr.getSessionRecordId().contains(MyApp.getInstance().getString(R.string.str_publicAccount_prefix))
				&& !GroupUtils.isFriendJid(rsr.getSessionRecordId()))
			return false;
		else
			return true;
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored. Base64.DEFAULT adds line breaks
		// to the encoded text.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Models are compared against Build.MODEL without regard to case.
	 */
	static private final String[] blockedModels = { "Lenovo K900" };

	public static boolean isSupportedDevice() {
		boolean supported = false;
		// Devices at or below FROYO are unsupported, and their model is never checked.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			String model = Build.MODEL;
			for (int i = 0; i < blockedModels.length; i++) {
				if (blockedModels[i].equalsIgnoreCase(model)) return false;
			}
			supported = true;
		}
		return supported;

	}
}
