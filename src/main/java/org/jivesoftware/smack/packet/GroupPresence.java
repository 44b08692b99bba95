/*
 * Builds a presence stanza whose muc#user extension carries only an optional leave-room action
 * chosen by gpType. Item and Status objects can be attached and read back, but toXML writes
 * neither of them. It emits the presence attributes, then an x element that is empty unless the
 * flag is LEAVEROOM.
 */
package org.jivesoftware.smack.packet;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class GroupPresence extends Presence {

	public enum GroupPresenceType {
		DEFAULT, LEAVEROOM,
	}

	/**
	 * Defaults to DEFAULT, which makes toXML write an empty x element.
	 */
	private GroupPresenceType gpType = GroupPresenceType.DEFAULT;

	/**
	 * Item does not override equals or hashCode, so the set treats two items with equal fields as
	 * distinct entries.
	 */
	public static class Item {
		String jid;
		String affiliation;
		String role;
		String content;

		public String getJid() {
			return jid;
		}

		public String getAffiliation() {
			return affiliation;
		}

		public String getRole() {
			return role;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public Item(String jid, String aff, String role) {
			this.jid = jid;
			this.affiliation = aff;
			this.role = role;
		}
	}

	/**
	 * <code>item</code> 信息
	 */
	private Set<Item> xItems = new HashSet<GroupPresence.Item>();

	public Set<Item> getxItems() {
		return xItems;
	}

	/**
	 * getxItems returns this same live set, so items can also be added or removed through it.
	 */
	public void addxItem(Item xItem) {
		xItems.add(xItem);
	}

	public static class Status {
		String code;

		public Status(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	private Status xStatus;

	public Status getxStatus() {
		return xStatus;
	}

	public void setxStatus(Status xStatus) {
		this.xStatus = xStatus;
	}

	public GroupPresenceType getGpType() {
		return gpType;
	}

	public void setGpType(GroupPresenceType gpType) {
		this.gpType = gpType;
	}

	public GroupPresence(Presence.Type type) {
		super(type);
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence");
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
		// Add the presence type
		if (getType() != Presence.Type.available) {
			buf.append(" type=\"").append(getType()).append("\"");
		}
		buf.append(">");

		buf.append("<x xmlns=\"http://jabber.org/protocol/muc#user\">");
		// LEAVEROOM yields <action>leaveRoom</action> inside x; every other case adds nothing.
		switch (gpType) {
		case LEAVEROOM:
			buf.append("<action>");
			buf.append("leaveRoom");
			buf.append("</action>");
			break;
		case DEFAULT:
			break;

		default:
			break;
		}
		buf.append("</x>");
		buf.append("</presence>");
		return buf.toString();
	}

}
