/*
 * Turns the children of a notification IQ into a NotificationIQ. parseIQ pulls parser events one
 * at a time, copies the text of id, apiKey, title, message and uri elements into the matching
 * setters, and stops at the closing notification tag.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A template parser for message notification.
 */
public class IqNotificationProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser)throws Exception {
		boolean done = false;
		NotificationIQ notification = new NotificationIQ();

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				// nextText reads up to this element's end tag, so the next call to next starts
				// after it. Elements with other names are skipped, and their fields stay unset.
				if ("id".equals(parser.getName())) {
					notification.setId(parser.nextText());
				} else if ("apiKey".equals(parser.getName())) {
					notification.setApiKey(parser.nextText());
				} else if ("title".equals(parser.getName())) {
					notification.setTitle(parser.nextText());
				} else if ("message".equals(parser.getName())) {
					notification.setMessage(parser.nextText());
				} else if ("uri".equals(parser.getName())) {
					notification.setUri(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("notification".equals(parser.getName())) {
					done = true;
				}
			}
		}
		return notification;
	}
}
