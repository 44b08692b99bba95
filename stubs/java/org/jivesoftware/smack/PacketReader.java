package org.jivesoftware.smack;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.ContactIQPacket;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PublicIQ;
import org.jivesoftware.smack.packet.RequestTokenIQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.VideoTalkIQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the modified smack client library: reads the server's stream on its own thread,
 * one stanza at a time, and turns each into the tree's packet classes: the paic:* IQs into
 * LoginPacket, RosterPacket (with RosterInfo), GroupIQPacket, PublicIQ, RequestTokenIQ,
 * VideoTalkIQ and ContactIQPacket, muc#user presences into GroupPresence, and messages with their
 * properties and room note. IQs the app registered a provider for go to that provider.
 */
class PacketReader {
    private static final Pattern FROM = Pattern.compile("\\sfrom=[\"']([^\"']*)[\"']");

    private final XMPPConnection connection;
    private final Reader in;

    PacketReader(XMPPConnection connection, Reader in) {
        this.connection = connection;
        this.in = in;
    }

    /** Waits for the server's stream header and returns the domain it names. */
    String readStreamHeader() throws IOException {
        String header = nextElement();
        if (header == null || !header.startsWith("<stream:stream")) {
            throw new IOException("No stream from the server");
        }
        Matcher m = FROM.matcher(header);
        return m.find() ? m.group(1) : null;
    }

    void start() {
        Thread thread = new Thread("Smack Packet Reader") {
            public void run() {
                Exception error = null;
                try {
                    String xml;
                    while ((xml = nextElement()) != null) {
                        if (xml.startsWith("<stream:error")) {
                            error = new XMPPException("Stream error: " + xml);
                            break;
                        }
                        // Other stream-level elements, stream:features among them, are skipped, so
                        // nothing is negotiated; Smack acts on the features it reads.
                        if (xml.startsWith("<stream:")) {
                            continue;
                        }
                        connection.log("RCV", xml);
                        Packet packet;
                        try {
                            packet = parse(xml);
                        } catch (Exception e) {
                            connection.log("BAD", e.toString());
                            continue;
                        }
                        if (packet instanceof VideoTalkIQ && ((VideoTalkIQ) packet).getByeItem() != null) {
                            // the call is over: its heartbeat ends
                            connection.packetWriter
                                    .stopVideoHeartBeatProcess(((VideoTalkIQ) packet).getByeItem().getSession());
                        }
                        if (packet != null) {
                            connection.processPacket(packet);
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                connection.readerStopped(error);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The next whole element at the top of the stream, the stream's own start tag, or null when
     * the stream ends. Text between stanzas (the keep-alive spaces) is dropped.
     */
    private String nextElement() throws IOException {
        StringBuilder buf = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            if (c != '<') {
                if (depth > 0) {
                    buf.append((char) c);
                }
                continue;
            }
            String tag = readTag();
            if (tag.startsWith("<?") || tag.startsWith("<!")) {
                continue;
            }
            if (tag.startsWith("<stream:stream")) {
                return tag;
            }
            if (tag.startsWith("</stream:stream")) {
                return null;
            }
            buf.append(tag);
            if (tag.startsWith("</")) {
                depth--;
            } else if (!tag.endsWith("/>")) {
                depth++;
            }
            if (depth == 0) {
                return buf.toString();
            }
        }
    }

    private String readTag() throws IOException {
        StringBuilder tag = new StringBuilder("<");
        char quote = 0;
        int c;
        while ((c = in.read()) >= 0) {
            tag.append((char) c);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '>') {
                return tag.toString();
            }
        }
        throw new EOFException("Stream ended inside a tag");
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    static Packet parse(String xml) throws Exception {
        El stanza = El.read(parser(xml));
        Packet packet;
        if (stanza.name.equals("message")) {
            packet = parseMessage(stanza);
        } else if (stanza.name.equals("presence")) {
            packet = parsePresence(stanza);
        } else if (stanza.name.equals("iq")) {
            packet = parseIQ(stanza, xml);
        } else {
            return null;
        }
        String id = stanza.attr("id");
        packet.setPacketID(id == null ? "ID_NOT_AVAILABLE" : id);
        packet.setTo(stanza.attr("to"));
        packet.setFrom(stanza.attr("from"));
        El error = stanza.child("error");
        if (error != null) {
            String condition = error.children.isEmpty() ? null : error.children.get(0).name;
            String code = error.attr("code");
            packet.setError(new XMPPError(code == null ? 0 : Integer.parseInt(code), error.attr("type"), condition));
        }
        El properties = stanza.child("properties");
        if (properties != null) {
            for (El property : properties.children("property")) {
                El value = property.child("value");
                packet.setProperty(property.text("name"), value == null ? null : propertyValue(value.attr("type"), value.text));
            }
        }
        return packet;
    }

    private static Object propertyValue(String type, String text) {
        if ("integer".equals(type)) {
            return Integer.valueOf(text);
        } else if ("long".equals(type)) {
            return Long.valueOf(text);
        } else if ("boolean".equals(type)) {
            return Boolean.valueOf(text);
        } else if ("double".equals(type)) {
            return Double.valueOf(text);
        } else if ("float".equals(type)) {
            return Float.valueOf(text);
        }
        // A value typed java-object stays as its raw text here; Smack deserializes it into a Java
        // object.
        return text;
    }

    private static Message parseMessage(El stanza) {
        Message message = new Message();
        String type = stanza.attr("type");
        // Message.Type.valueOf throws for a type outside the enum, so such a message is dropped in
        // this stub; Smack's Message.Type.fromString falls back to normal.
        message.setType(type == null ? Message.Type.normal : Message.Type.valueOf(type));
        message.setBody(stanza.text("body"));
        message.setThread(stanza.text("thread"));
        El note = stanza.child("note");
        if (note != null) {
            message.setNoteExtension(new Message.NoteExtension(note.text("command"), note.text("content"),
                    note.text("newroomname")));
        }
        return message;
    }

    private static Presence parsePresence(El stanza) {
        String typeName = stanza.attr("type");
        Presence.Type type = typeName == null ? Presence.Type.available : Presence.Type.valueOf(typeName);
        El x = stanza.child("x", "http://jabber.org/protocol/muc#user");
        if (x == null) {
            return new Presence(type);
        }
        GroupPresence presence = new GroupPresence(type);
        for (El item : x.children("item")) {
            presence.addxItem(new GroupPresence.Item(item.attr("jid"), item.attr("affiliation"), item.attr("role")));
        }
        El status = x.child("status");
        if (status != null) {
            presence.setxStatus(new GroupPresence.Status(status.attr("code")));
        }
        return presence;
    }

    private static IQ parseIQ(El stanza, String xml) throws Exception {
        El q = null;
        for (El child : stanza.children) {
            if (!child.name.equals("error")) {
                q = child;
                break;
            }
        }
        String ns = q == null ? "" : q.ns;
        IQ iq;
        IQProvider provider = q == null ? null : ProviderManager.getInstance().getIQProvider(q.name, ns);
        if (provider != null) {
            XmlPullParser parser = parser(xml);
            while (parser.next() != XmlPullParser.START_TAG || parser.getDepth() != 2
                    || !q.name.equals(parser.getName()) || !ns.equals(parser.getNamespace())) {
                // move to the child the provider reads
            }
            iq = provider.parseIQ(parser);
        } else if (ns.equals("paic:iq:login")) {
            LoginPacket login = new LoginPacket();
            login.setJid(q.text("jid"));
            login.setCode(q.text("code"));
            login.setMessage(q.text("message"));
            login.setToken(q.text("accesstoken"));
            iq = login;
        } else if (ns.equals("jabber:iq:roster")) {
            RosterPacket roster = new RosterPacket();
            for (El e : q.children("item")) {
                RosterPacket.Item item = new RosterPacket.Item(e.attr("jid"), e.attr("name"));
                String subscription = e.attr("subscription");
                item.setItemType(RosterPacket.ItemType.valueOf(subscription == null ? "none" : subscription));
                if ("subscribe".equals(e.attr("ask"))) {
                    item.setItemStatus(RosterPacket.ItemStatus.subscribe);
                }
                for (El group : e.children("group")) {
                    item.addGroupName(group.text);
                }
                roster.addRosterItem(item);
            }
            iq = roster;
        } else if (ns.equals("paic:iq:userinfo")) {
            RosterPacket roster = new RosterPacket();
            roster.setRpType(RosterPacket.RosterPacketType.QUERYUSER);
            roster.setQuery(q.text("type"), q.text("value"));
            if (!"error".equals(stanza.attr("type"))) {
                List<RosterPacket.RosterInfo> infos = new ArrayList<RosterPacket.RosterInfo>();
                for (El u : q.children("user")) {
                    infos.add(new RosterPacket.RosterInfo(u.text("username"), u.text("nickname"), u.text("realname"),
                            u.text("mobilephone"), u.text("albumurl"), u.text("email"), u.text("customid")));
                }
                roster.setRosterInfo(infos);
            }
            iq = roster;
        } else if (ns.equals("paic:iq:muclistquery")) {
            GroupIQPacket group = new GroupIQPacket();
            group.setGPType(GroupIQPacket.GroupPacketType.GETGROUPLIST);
            for (El m : q.children("MucItem")) {
                group.addMucItem(new GroupIQPacket.MucItem(m.text("MucID"), m.text("MucName"), m.text("MucAlbumUrl"),
                        m.text("MucType")));
            }
            iq = group;
        } else if (ns.equals("paic:iq:mucinfoquery")) {
            GroupIQPacket group = new GroupIQPacket();
            group.setGPType(GroupIQPacket.GroupPacketType.GETGROUPMEMBER);
            String mucId = q.text("MucID");
            if (mucId != null) {
                GroupIQPacket.MucItem muc = new GroupIQPacket.MucItem(mucId, q.text("MucName"), q.text("MucAlbumUrl"),
                        q.text("MucType"));
                group.setMucItemForQuery(muc);
                for (El m : q.children("Member")) {
                    group.addMucMemberItem(muc.getMucId(), new GroupIQPacket.MemberItem(m.text("MemberID"),
                            m.text("NickName"), m.text("Role"), m.text("MobilePhone"), m.text("AlbumUrl"),
                            m.text("Name"), m.text("RealName")));
                }
            }
            iq = group;
        } else if (ns.equals("paic:iq:nodeRequest")) {
            GroupIQPacket group = new GroupIQPacket();
            group.setGPType(GroupIQPacket.GroupPacketType.BEFORECREATEGROUP);
            group.setNodeItem(new GroupIQPacket.NodeRequestItem(q.text("roomType"), q.text("nodeName")));
            iq = group;
        } else if (ns.equals("paic:iq:publiclist")) {
            PublicIQ list = new PublicIQ();
            list.setpType(PublicIQ.PublicIQType.GETLIST);
            for (El p : q.children("item")) {
                list.addPublicItem(new PublicIQ.PublicItem(p.text("PublicAccID"), p.text("PublicAccName"),
                        p.text("PublicAccDesc"), p.text("PublicAccAlbumUrl"), p.text("Menu"), p.text("HeartID"),
                        p.text("VerificationType"), p.text("VerificationContent")));
            }
            iq = list;
        } else if (ns.equals("paic:iq:requesttoken")) {
            RequestTokenIQ token = new RequestTokenIQ();
            if (q.text("Token") != null) {
                token.setItem(new RequestTokenIQ.TokenItem(q.text("Token"), q.text("Etc")));
            }
            iq = token;
        } else if (ns.equals("paic:iq:videotalk")) {
            iq = parseVideoTalk(q);
        } else if (ns.equals("paic:iq:phonecontact")) {
            ContactIQPacket contacts = new ContactIQPacket();
            for (El c : q.children("contact")) {
                String isRoster = c.text("isRoster");
                contacts.addContactItems(new ContactIQPacket.ContactItem(c.text("uid"), c.text("phone"), c.text("nick"),
                        isRoster == null ? "N" : isRoster));
            }
            iq = contacts;
        } else {
            final String child = q == null ? null : xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf("</iq>"));
            iq = new IQ() {
                public String getChildElementXML() {
                    return child;
                }
            };
        }
        String type = stanza.attr("type");
        iq.setType(type == null ? IQ.Type.GET : IQ.Type.valueOf(type.toUpperCase()));
        return iq;
    }

    private static VideoTalkIQ parseVideoTalk(El q) {
        VideoTalkIQ talk = new VideoTalkIQ();
        String action = q.text("action");
        try {
            talk.setActionType(action);
        } catch (RuntimeException e) {
            talk.setActionType(VideoTalkIQ.ActionType.notype);
        }
        switch (talk.getActionType()) {
            case ask:
                talk.setAskItem(new VideoTalkIQ.AskItem(q.text("type")));
                break;
            case agree:
                talk.setAgreeItem(new VideoTalkIQ.AgreeItem(q.text("oppositeuser")));
                break;
            case bye:
                talk.setByeItem(new VideoTalkIQ.ByeItem(q.text("session"), q.text("oppositeuser")));
                break;
            case assign:
                VideoTalkIQ.AssignItem a = new VideoTalkIQ.AssignItem();
                a.setOppositeuser(q.text("oppositeuser"));
                a.setServerType(q.text("serverType"));
                a.setProxyServer(q.text("proxyServer"));
                a.setTransport(q.text("transport"));
                a.setSipNumber(q.text("sipNumber"));
                a.setAuthorizationName(q.text("authorizationName"));
                a.setPassword(q.text("password"));
                a.setDomain(q.text("domain"));
                a.setCallRate(q.text("callRate"));
                a.setSession(q.text("session"));
                a.setOppositeSip(q.text("oppositeSip"));
                talk.setAssignItem(a);
                break;
            default:
                break;
        }
        return talk;
    }

    /** One parsed element: name, namespace, attributes, child elements and its own text. */
    private static class El {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<El> children = new ArrayList<El>();
        String text = "";

        El(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        static El read(XmlPullParser p) throws Exception {
            El e = new El(p.getName(), p.getNamespace());
            for (int i = 0; i < p.getAttributeCount(); i++) {
                e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            while (true) {
                int event = p.next();
                if (event == XmlPullParser.START_TAG) {
                    e.children.add(read(p));
                } else if (event == XmlPullParser.TEXT) {
                    text.append(p.getText());
                } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                    e.text = text.toString();
                    return e;
                }
            }
        }

        String attr(String name) {
            return attrs.get(name);
        }

        El child(String name) {
            for (El c : children) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        El child(String name, String ns) {
            for (El c : children) {
                if (c.name.equals(name) && c.ns.equals(ns)) {
                    return c;
                }
            }
            return null;
        }

        List<El> children(String name) {
            List<El> list = new ArrayList<El>();
            for (El c : children) {
                if (c.name.equals(name)) {
                    list.add(c);
                }
            }
            return list;
        }

        /** The text of the first child of that name, or null when there is none. */
        String text(String childName) {
            El c = child(childName);
            return c == null ? null : c.text;
        }
    }
}
