/*
 * Builds a message stanza whose muc#user extension holds either invite entries or one decline
 * entry, chosen by gmType. Callers set the flag and the matching item, then toXML writes the
 * message attributes and lets only the matching item fill the x element. The other item is ignored
 * even if set.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class GroupMessage extends Message {

	/**
	 * 发起人操作种类
	 */
	public enum GroupMessageType {
		INVITE, RESUSEJOIN,
	}

	/**
	 * Defaults to INVITE, so a new instance serializes inviteItem unless the flag is changed.
	 */
	private GroupMessageType gmType = GroupMessageType.INVITE;

	public GroupMessageType getGmType() {
		return gmType;
	}

	public void setGmType(GroupMessageType gmType) {
		this.gmType = gmType;
	}

	/**
	 * 邀请消息
	 */
	public static class InviteItem {
		String[] inviteTo;
		String reason;

		/**
		 * The varargs array is stored by reference, so later changes the caller makes to it show
		 * up in toXml.
		 */
		public InviteItem(String reason, String... to) {
			this.inviteTo = to;
			this.reason = reason;
		}

		public String[] getInviteTo() {
			return inviteTo;
		}

		public String getReason() {
			return reason;
		}

		/**
		 * Writes one invite element per recipient, each repeating the same reason; recipients a
		 * and b give two invite elements with identical reason children, and zero recipients give
		 * an empty string.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			for (String to : inviteTo) {
				buf.append("<invite to=\"").append(StringUtils.escapeForXML(to)).append("\">");
				buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
				buf.append("</invite>");
			}
			return buf.toString();
		}
	}

	private InviteItem inviteItem;

	public InviteItem getInviteItem() {
		return inviteItem;
	}

	public void setInviteItem(InviteItem inviteItem) {
		this.inviteItem = inviteItem;
	}

	/**
	 * 拒绝用户加入消息
	 */
	public static class DeclineItem {
		String to;
		String reason;

		public DeclineItem(String to, String reason) {
			this.to = to;
			this.reason = reason;
		}

		public String getTo() {
			return to;
		}

		public String getReason() {
			return reason;
		}

		String toXml() {
			StringBuffer buf = new StringBuffer();
			buf.append("<decline to=\"").append(StringUtils.escapeForXML(to)).append("\">");
			buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
			buf.append("</decline>");
			return buf.toString();
		}
	}

	private DeclineItem declineItem;

	public DeclineItem getDeclineItem() {
		return declineItem;
	}

	public void setDeclineItem(DeclineItem declineItem) {
		this.declineItem = declineItem;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		if (getXmlns() != null) {
			buf.append(" xmlns=\"").append(getXmlns()).append("\"");
		}
		if (getPacketID() != null) {
			buf.append(" id=\"").append(getPacketID()).append("\"");
		}
		// To
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
		}
		// From
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
		}
		// Add the message type if it isn't normal
		if (getType() != Message.Type.normal) {
			buf.append(" type=\"").append(getType()).append("\"");
		}
		buf.append(">");

		buf.append("<x xmlns=\"http://jabber.org/protocol/muc#user\">");

		// With gmType RESUSEJOIN and both items set, only the decline element appears; a null
		// matching item leaves x empty.
		switch (gmType) {
		case INVITE:
			if (inviteItem != null) {
				buf.append(inviteItem.toXml());
			}
			break;
		case RESUSEJOIN:
			if (declineItem != null) {
				buf.append(declineItem.toXml());
			}
			break;

		default:
			break;
		}
		buf.append("</x>");
		buf.append("</message>");
		return buf.toString();
	}

}
