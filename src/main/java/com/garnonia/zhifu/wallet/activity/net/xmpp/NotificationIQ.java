/*
 * A plain holder for the five fields, set one by one through its setters. It serialises them back
 * into the notification child element.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A push notification as IqNotificationProvider reads it from an androidpn:iq:notification IQ.
 */
public class NotificationIQ extends IQ {

	private String id;

	private String apiKey;

	private String title;

	private String message;

	private String uri;

	public void setId(String id) {
		this.id = id;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getChildElementXML() {
		// The two arrays are matched by index, and each element name pairs with its field.
		String[] names = { "id", "apiKey", "title", "message", "uri" };
		String[] values = { id, apiKey, title, message, uri };
		StringBuilder buf = new StringBuilder("<notification xmlns=\"androidpn:iq:notification\">");
		for (int i = 0; i < names.length; i++) {
			// Null fields are left out entirely. For example, with only the title "A&B" set, the
			// output is the notification element holding only <title>A&amp;B</title>.
			if (values[i] != null) {
				buf.append("<").append(names[i]).append(">").append(StringUtils.escapeForXML(values[i]))
						.append("</").append(names[i]).append(">");
			}
		}
		return buf.append("</notification>").toString();
	}
}
