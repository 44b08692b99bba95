/*
 * Looks up a user by mobile number over XMPP and, when exactly one match with a user name comes
 * back, sends a roster add request and waits for the IQ reply. Control runs from doInBackground
 * into the roster query callback and ends in a one-shot packet filter. Outcomes reach the caller's
 * Handler as message 1, 2 or 3, not through the task result, which is always null.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.os.Handler;

import com.garnonia.zhifu.wallet.activity.net.xmpp.IqPacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PacketFilter;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class AddFriendTask extends BaseAsyncTask {
	/**
	 * Delay in milliseconds before queryRoster posts message 3; public so a caller can change it
	 * before execute.
	 */
	public int timeoutMillis = 15000;// 超时时间设置15s
	private String phoneNumber = "";
	/**
	 * Must be set before execute, since every path in queryRoster and addFriend sends to it
	 * without a null check.
	 */
	private Handler handler;
	/**
	 * Kept in a field so the anonymous filter can remove itself once its reply arrives.
	 */
	private PacketFilter friendCallback;

	@Override
	protected Object doInBackground(Object... params) {
		return queryRoster((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onFriendResult((String) result);
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setHandler(Handler infoHandler) {
		handler = infoHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String queryRoster(String... params) {
		// Posts the timeout signal first; the same code 3 is also sent on query, roster and send
		// errors.
		handler.sendEmptyMessageDelayed(3, timeoutMillis);
		try {
			PacketRouter.getInstance().getConnectionListener().queryRosterInfo("mobilephone", phoneNumber, new RosterManager.RosterQueryCallback() {

				@Override
				public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
					// Zero or several matches both count as no usable result and send 2.
					if (rosterMemberInfos.size() != 1) {
						handler.sendEmptyMessage(2);
						return;
					}
					String userName = rosterMemberInfos.get(0).getUserName();
					String name;
					// A non-empty nickname wins; otherwise the real name is used, which may itself
					// be null.
					if (rosterMemberInfos.get(0).getNickName() != null && rosterMemberInfos.get(0).getNickName().length() > 0) {
						name = rosterMemberInfos.get(0).getNickName();
					} else {
						name = rosterMemberInfos.get(0).getRealName();
					}
					if (userName != null && userName.length() > 0) {
						 addFriend(userName, name);
					} else {
						handler.sendEmptyMessage(2);
					}
				}

				@Override
				public void onError(Exception e) {
					handler.sendEmptyMessage(3);
				}

			});

		} catch (Exception e) {
			handler.sendEmptyMessage(3);
		}
		return null;
	}

	/**
	 * Empty hook for subclasses; onPostExecute passes it queryRoster's result, which is null.
	 */
	protected void onFriendResult(String result) {

	}

	private void addFriend(final String userName, final String realname) {
		XmppConnectionManager mXmppManager = XmppConnectionManager.getInstance((NotificationService) null);
		// If the manager or its connection is null, nothing is sent and no message goes out here,
		// leaving only the delayed timeout.
		if (mXmppManager != null) {
			XMPPConnection mXMPPConnection = mXmppManager.getConnection();
			if (mXMPPConnection != null) {
				Roster roster = null;
				try {
					roster = new Roster(mXMPPConnection);
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
					return;
				}

				final RosterPacket packet = new RosterPacket();
				friendCallback = new PacketFilter(packet.getPacketID()) {

					@Override
					public void handlePacket(Packet packet) {
						IQ resultIQ = (IQ) packet;
						IqPacketListener.removeFilter(friendCallback);
						IQ.Type type = resultIQ.getType();
						if (type == IQ.Type.RESULT) {
							handler.sendEmptyMessage(1);
							PacketRouter.getInstance().getGroupListener().notifyAddSend(userName, realname);
						} else if (type == IQ.Type.ERROR) {
							handler.sendEmptyMessage(2);
						}
					}
				};
				// Registered before createEntry sends the packet, so a fast reply carrying this
				// packet ID is not missed.
				IqPacketListener.addFilter(friendCallback);
				String[] strGroup = { "friends" };
				try {
					roster.createEntry(packet, userName, realname, strGroup);
				} catch (XMPPException e) {
					IqPacketListener.removeFilter(friendCallback);
					handler.sendEmptyMessage(3);
				}
			}
		}

	}

}
