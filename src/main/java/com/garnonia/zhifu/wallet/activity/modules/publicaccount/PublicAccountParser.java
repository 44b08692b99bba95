/*
 * Turns an XML string into a LinkList of LinkItem records by walking it with a pull parser, one
 * item per link element holding its desc, url, album and title text. Null or empty input yields
 * null, and any other input yields a list that may be empty.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

import android.util.Xml;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PublicAccountParser {

	public static LinkList parseXml(String xml) {
		LinkList linkArticles = null;
		if (null != xml && xml.length() != 0) {
			WalletLogger.logDebug("parserXML : " + xml);
			XmlPullParser parser = Xml.newPullParser();
			LinkItem linkItem = null;
			linkArticles = new LinkList();
			int num = 0;
			try {
				// Escaping happens before setInput so that bare ampersands in text
				// don't stop the pull parser. An entity already in the input, such as "&amp;",
				// comes back as literal text.
				xml = xml.replace("&", "&amp;");

				parser.setInput(new StringReader(xml));
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
						.next()) {
					switch (event) {
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						// Tag names match case-insensitively. Each link tag starts a new item, and
						// the desc, url, album and title tags after it fill that item, so they
						// must come after a link tag. Tags with other names are passed over.
						if (tagName.equalsIgnoreCase("link")) {
							num++;
							WalletLogger.logDebug("PAData Number : " + num);
							linkItem = new LinkItem();
							linkArticles.links.add(linkItem);
						} else if (tagName.equalsIgnoreCase("desc")) {
							linkItem.desc = parser.nextText();
						} else if (tagName.equalsIgnoreCase("url")) {
							linkItem.url = parser.nextText();
						} else if (tagName.equalsIgnoreCase("album")) {
							linkItem.album = parser.nextText();
						} else if (tagName.equalsIgnoreCase("title")) {
							linkItem.title = parser.nextText();
						}
						break;
					}
				}
			} catch (Exception e) {
				// Any parse or read error ends the walk, and the items gathered up to that point
				// are still returned.
				e.printStackTrace();
			}
		}

		return linkArticles;
	}

	public static class LinkList {
		public ArrayList<LinkItem> links;

		public LinkList() {
			links = new ArrayList<LinkItem>();
		}
	}

	public static class LinkItem {
		public String desc;
		public String album;
		public String url;
		public String title;
	}
}
