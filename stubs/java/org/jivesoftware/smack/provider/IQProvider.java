package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the modified smack client library: builds an IQ from its child element. The
 * parser stands on the child's start tag and the provider reads up to its end tag.
 */
public interface IQProvider {
    IQ parseIQ(XmlPullParser parser) throws Exception;
}
