/*
 * Runs an in-memory IM server over plain TCP on the loopback address, with one daemon thread per
 * connection that reads stanzas and passes each to handle under the server's lock, so users,
 * rosters, offline queues, public accounts and calls change only under that lock. Until a session
 * logs in, only the paic:iq:login IQ is processed. After login, IQs, messages and presences are
 * routed by their target: to a group service, to a public account's inbox, or to another user's
 * session. When that user has sent no available presence, the stanza is queued until their next
 * one. start must run before getPort reports a port the system chose, and stop closes the listener
 * and every client socket.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

import static stubserver.XmppXml.attr;
import static stubserver.XmppXml.child;
import static stubserver.XmppXml.children;
import static stubserver.XmppXml.el;
import static stubserver.XmppXml.esc;
import static stubserver.XmppXml.text;

/**
 * Stand-in for the wallet's IM server (a modified XMPP server), on 127.0.0.1. It speaks what the
 * smack stand-in in stubs/java writes, over plain TCP, and keeps its state in memory: the
 * paic:iq:login login (the IM token is checked with the wallet server through ImBackend; 653 when
 * it does not hold), rosters and subscription presences, user profiles (paic:iq:userinfo by
 * username, pay, heartid or mobilephone; paic:iq:changeuserinfo), 1:1 messages with the server
 * receipt (same id, from the domain, with the server's createCST) and offline delivery on the
 * next presence, groups (XmppRooms), the public-account list, upload and download tokens (from
 * ImBackend), and the video-call signalling (relay, assign on agree, bye, heartbeat). A user's jid
 * is their customer id, lower-cased, at the domain. A second login of the same user takes the
 * session over: the first gets an IQ error 409 and its stream is closed.
 */
public class XmppServer {
    public static final int DEFAULT_PORT = 15222;
    static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    private final int port;
    private final ImBackend backend;
    private final String domain = "wallet.local";
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final AtomicLong ids = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket serverSocket;

    // the state below is guarded by this
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Map<String, RosterItem>> rosters = new HashMap<String, Map<String, RosterItem>>();
    private final Map<String, List<String>> offline = new HashMap<String, List<String>>();
    private final List<String[]> publicAccounts = new ArrayList<String[]>();
    /** What users sent each public account, for its operator. */
    public final Map<String, List<String>> publicInbox = new HashMap<String, List<String>>();
    private final Map<String, String[]> calls = new HashMap<String, String[]>();
    private final XmppRooms rooms = new XmppRooms(this);
    private int sipCounter = 8000;

    public XmppServer(int port, ImBackend backend) {
        this.port = port;
        this.backend = backend;
        backend.setNotifier(new ImBackend.Notifier() {
            public void notify(String customId, String peerCustomId, String json) {
                notice(customId, peerCustomId, json);
            }

            public void notifyGroup(String groupJid, int contentType, String json) {
                groupNotice(groupJid, contentType, json);
            }
        });
    }

    /**
     * The wallet's notice to a user, as its public account 10003 sends it: the JSON as the body in
     * Base64, the peer it concerns as actionuser; kept until the user's next presence if offline.
     */
    synchronized void notice(String customId, String peerCustomId, String json) {
        String to = qualify(customId);
        deliver(to, "<message id=\"" + nextId() + "\" from=\"10003@" + domain + "\" to=\"" + esc(to) + "\" type=\"chat\">"
                + walletNotice(json, property("actionuser", "string", qualify(peerCustomId)), 8) + "</message>", true);
    }

    /**
     * The wallet's notice to a group (an activity made or closed in it), as 10003 sends it: a group
     * message from the group itself to each member, the JSON as the body in Base64, with the chat's
     * content type for it (20 an activity made, 21 one closed).
     */
    synchronized void groupNotice(String groupJid, int contentType, String json) {
        rooms.notice(groupJid, walletNotice(json, "", contentType));
    }

    /** A wallet notice's body and properties: the JSON in Base64, public 10003, the extra properties, the content type. */
    private static String walletNotice(String json, String extraProperties, int contentType) {
        return "<body>" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "</body><properties xmlns=\""
                + PROPERTIES_NS + "\">" + property("public", "string", "10003") + extraProperties
                + property("contentType", "integer", String.valueOf(contentType))
                + property("createCST", "string", String.valueOf(System.currentTimeMillis())) + "</properties>";
    }

    private static String property(String name, String type, String value) {
        return "<property><name>" + name + "</name><value type=\"" + type + "\">" + esc(value) + "</value></property>";
    }

    /** Runs the server alone: XmppServer [port] [customId=token ...], the only IM tokens it takes. */
    public static void main(String[] args) throws IOException, InterruptedException {
        final Map<String, String> tokens = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            tokens.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        XmppServer server = new XmppServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, new ImBackend() {
            public boolean checkImToken(String customId, String token) {
                return token != null && token.equals(tokens.get(customId));
            }

            public String uploadToken(String key) {
                return null;
            }

            public String downloadUrl(String key) {
                return null;
            }
        });
        server.start();
        System.out.println("XMPP stand-in on 127.0.0.1:" + server.getPort() + ", domain " + server.getDomain());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread("xmpp-accept") {
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(listening.accept());
                        sessions.add(session);
                        Thread t = new Thread(session, "xmpp-session");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // closed already
        }
        dropConnections();
    }

    /** The port it listens on (the one given, or the one the system chose for 0). */
    public int getPort() {
        return serverSocket == null ? port : serverSocket.getLocalPort();
    }

    public String getDomain() {
        return domain;
    }

    /** Closes every client socket at once, without ending the streams, as a broken network would. */
    public void dropConnections() {
        for (Session s : sessions) {
            s.close();
        }
    }

    /** Whether the user (customer id, jid local part or jid) has a logged-in session. */
    public boolean isOnline(String user) {
        String bare = bare(user.contains("@") ? user : user.toLowerCase(Locale.ROOT) + "@" + domain);
        for (Session s : sessions) {
            if (bare.equals(s.bare) && s.jid != null) {
                return true;
            }
        }
        return false;
    }

    /** Adds an account to the public-account list every user gets (once per id). */
    public synchronized void addPublicAccount(String id, String name, String description, String albumUrl) {
        if (!publicInbox.containsKey(id)) {
            publicAccounts.add(new String[] {id, name, description, albumUrl});
            publicInbox.put(id, new ArrayList<String>());
        }
    }

    /** A public account's articles (link elements of title, desc, url, album) sent to a user, as its operator publishes them. */
    public synchronized void publish(String accountId, String user, String links) {
        deliver(user, "<message id=\"" + nextId() + "\" from=\"" + esc(accountId) + "\" to=\"" + esc(user) + "\" type=\"chat\"><body>"
                + esc(links) + "</body><properties xmlns=\"" + PROPERTIES_NS + "\">" + property("contentType", "integer", "7")
                + property("createCST", "string", String.valueOf(System.currentTimeMillis())) + "</properties></message>", true);
    }

    // ---- helpers for this class and XmppRooms; all called with the lock held

    String domain() {
        return domain;
    }

    String nextId() {
        return "srv" + ids.incrementAndGet();
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** A bare name gets the domain. */
    String qualify(String jid) {
        return jid.contains("@") ? jid : jid + "@" + domain;
    }

    /** The name a user shows to others: nickname, else real name, else the jid's local part. */
    public String display(String bareJid) {
        User u = users.get(bareJid.substring(0, bareJid.indexOf('@')));
        if (u != null && u.nickname != null && u.nickname.length() > 0) {
            return u.nickname;
        }
        if (u != null && u.realName != null && u.realName.length() > 0) {
            return u.realName;
        }
        return bareJid.substring(0, bareJid.indexOf('@'));
    }

    User user(String bareJid) {
        return users.get(bareJid.substring(0, bareJid.indexOf('@')));
    }

    /** The session of a user that has sent its presence, or null. */
    Session online(String bareJid) {
        for (Session s : sessions) {
            if (bareJid.equals(s.bare) && s.jid != null && s.available) {
                return s;
            }
        }
        return null;
    }

    /** Sends to the user's session, or keeps it until the user's next presence when store is set. */
    void deliver(String bareJid, String xml, boolean store) {
        Session s = online(bareJid);
        if (s != null) {
            s.send(xml);
        } else if (store) {
            List<String> queue = offline.get(bareJid);
            if (queue == null) {
                queue = new ArrayList<String>();
                offline.put(bareJid, queue);
            }
            queue.add(xml);
        }
    }

    void result(Session s, Element iq, String childXml) {
        String from = attr(iq, "to");
        s.send("<iq type=\"result\" id=\"" + esc(attr(iq, "id")) + "\" from=\"" + esc(from == null ? domain : from)
                + "\" to=\"" + esc(s.jid) + "\">" + (childXml == null ? "" : childXml) + "</iq>");
    }

    /** Answers a stanza with an error: the stanza itself back, type error, with the error element. */
    void error(Session s, Element stanza, int code, String type, String condition) {
        Element e = (Element) stanza.cloneNode(true);
        String to = attr(stanza, "to");
        e.setAttribute("from", to == null ? domain : to);
        if (s.jid != null) {
            e.setAttribute("to", s.jid);
        } else {
            e.removeAttribute("to");
        }
        e.setAttribute("type", "error");
        Element error = e.getOwnerDocument().createElement("error");
        error.setAttribute("code", String.valueOf(code));
        error.setAttribute("type", type);
        error.appendChild(e.getOwnerDocument().createElementNS("urn:ietf:params:xml:ns:xmpp-stanzas", condition));
        e.appendChild(error);
        s.send(XmppXml.write(e));
    }

    /** Puts the server's time in the message's createCST property, when it has one. */
    static void stampCreateCST(Element message, String time) {
        for (Element properties : children(message, "properties")) {
            for (Element property : children(properties, "property")) {
                Element value = child(property, "value");
                if ("createCST".equals(text(property, "name")) && value != null) {
                    value.setAttribute("type", "string");
                    value.setTextContent(time);
                }
            }
        }
    }

    /** The server receipt: same id, from the domain, with the server's createCST. */
    void receipt(Session s, Element message, String time) {
        s.send("<message id=\"" + esc(attr(message, "id")) + "\" from=\"" + domain + "\" to=\"" + esc(s.jid)
                + "\" type=\"" + esc(attr(message, "type")) + "\"><properties xmlns=\"" + PROPERTIES_NS
                + "\"><property><name>createCST</name><value type=\"string\">" + time
                + "</value></property></properties></message>");
    }

    // ---- stanzas

    private synchronized void handle(Session s, Element stanza) {
        String name = stanza.getLocalName();
        if (s.jid == null) {
            Element q = firstChild(stanza);
            if ("iq".equals(name) && q != null && "paic:iq:login".equals(q.getNamespaceURI())) {
                login(s, stanza, q);
            } else if ("iq".equals(name)) {
                error(s, stanza, 401, "auth", "not-authorized");
            }
            return;
        }
        stanza.setAttribute("from", s.jid);
        if ("iq".equals(name)) {
            iq(s, stanza);
        } else if ("message".equals(name)) {
            message(s, stanza);
        } else if ("presence".equals(name)) {
            presence(s, stanza);
        }
    }

    private static Element firstChild(Element stanza) {
        for (Element c : children(stanza, null)) {
            if (!"error".equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    private void login(Session s, Element iq, Element q) {
        String customId = text(q, "customid");
        if (customId == null || customId.length() == 0 || !backend.checkImToken(customId, text(q, "token"))) {
            error(s, iq, 653, "auth", "not-authorized");
            return;
        }
        User u = absorb(backend.findCustomer(customId), customId);
        u.customId = customId;
        String phone = text(q, "phone");
        if (phone != null && phone.length() > 0) {
            u.phone = phone;
        }
        String resource = text(q, "resource");
        if (resource == null || resource.length() == 0) {
            resource = "android";
        }
        String bareJid = u.local + "@" + domain;
        for (Session other : sessions) {
            if (other != s && bareJid.equals(other.bare)) {
                other.send("<iq type=\"error\" id=\"" + nextId() + "\" from=\"" + domain + "\" to=\"" + esc(other.jid)
                        + "\"><error code=\"409\" type=\"cancel\"><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                        + "</error></iq></stream:stream>");
                other.close();
            }
        }
        s.bare = bareJid;
        s.jid = bareJid + "/" + resource;
        s.available = false;
        s.send("<iq type=\"result\" id=\"" + esc(attr(iq, "id")) + "\" from=\"" + domain + "\" to=\"" + esc(s.jid)
                + "\"><query xmlns=\"paic:iq:login\">" + el("jid", s.jid) + el("code", "0") + el("message", "ok")
                + el("resource", resource) + "</query></iq>");
    }

    /** The directory entry for a customer the wallet server described (created when new). */
    private User absorb(Map<String, String> customer, String customId) {
        String id = customer != null && customer.get("customId") != null ? customer.get("customId") : customId;
        String local = id.toLowerCase(Locale.ROOT);
        User u = users.get(local);
        if (u == null) {
            u = new User(local);
            u.customId = id;
            users.put(local, u);
        }
        if (customer != null) {
            u.phone = pick(customer.get("mobilePhone"), u.phone);
            u.nickname = pick(u.nickname, customer.get("nickName"));
            u.realName = pick(customer.get("realName"), u.realName);
            u.albumUrl = pick(customer.get("albumUrl"), u.albumUrl);
            u.email = pick(customer.get("email"), u.email);
        }
        return u;
    }

    private static String pick(String first, String second) {
        return first != null && first.length() > 0 ? first : second;
    }

    /** Finds a user by username, pay or heartid (the jid's local part) or by mobilephone. */
    private User lookup(String type, String value) {
        boolean byPhone = "mobilephone".equals(type);
        for (User u : users.values()) {
            if (byPhone ? value.equals(u.phone) : value.equalsIgnoreCase(u.local)) {
                return u;
            }
        }
        Map<String, String> customer = backend.findCustomer(value);
        if (customer == null || customer.get("customId") == null
                || (byPhone ? !value.equals(customer.get("mobilePhone")) : !value.equalsIgnoreCase(customer.get("customId")))) {
            return null;
        }
        return absorb(customer, customer.get("customId"));
    }

    private void iq(Session s, Element iq) {
        String type = attr(iq, "type");
        String to = attr(iq, "to");
        Element q = firstChild(iq);
        boolean request = "get".equals(type) || "set".equals(type);
        if (to != null && to.contains("@") && bare(to).endsWith("@" + domain)) {
            Session target = online(bare(to));
            if (target != null) {
                iq.setAttribute("to", target.jid);
                target.send(XmppXml.write(iq));
            } else if (request) {
                error(s, iq, 503, "cancel", "service-unavailable");
            }
            return;
        }
        if (!request) {
            return;
        }
        String ns = q == null || q.getNamespaceURI() == null ? "" : q.getNamespaceURI();
        if (ns.equals("jabber:iq:roster")) {
            roster(s, iq, q);
        } else if (ns.equals("paic:iq:userinfo")) {
            StringBuilder found = new StringBuilder();
            Set<User> seen = new LinkedHashSet<User>();
            String value = text(q, "value");
            for (String v : (value == null ? "" : value).split(";")) {
                User u = v.trim().length() == 0 ? null : lookup(text(q, "type"), v.trim());
                if (u != null && seen.add(u)) {
                    found.append(u.toXML());
                }
            }
            result(s, iq, "<query xmlns=\"paic:iq:userinfo\">" + el("type", text(q, "type")) + el("value", value)
                    + found + "</query>");
        } else if (ns.equals("paic:iq:changeuserinfo") && "set".equals(type)) {
            String name = text(q, "name");
            if (name != null) {
                user(s.bare).nickname = name;
            }
            result(s, iq, null);
        } else if (ns.equals("paic:iq:publiclist")) {
            StringBuilder list = new StringBuilder("<query xmlns=\"paic:iq:publiclist\">");
            for (String[] a : publicAccounts) {
                list.append("<item>").append(el("PublicAccID", a[0])).append(el("PublicAccName", a[1]))
                        .append(el("PublicAccDesc", a[2])).append(el("PublicAccAlbumUrl", a[3])).append("</item>");
            }
            result(s, iq, list.append("</query>").toString());
        } else if (ns.equals("paic:iq:requesttoken")) {
            token(s, iq, q);
        } else if (ns.equals("paic:iq:videotalk") && "set".equals(type)) {
            videoTalk(s, iq, q);
        } else if (!rooms.iq(s, iq, q, ns, type)) {
            error(s, iq, 501, "cancel", "feature-not-implemented");
        }
    }

    private Map<String, RosterItem> rosterOf(String bareJid) {
        Map<String, RosterItem> roster = rosters.get(bareJid);
        if (roster == null) {
            roster = new LinkedHashMap<String, RosterItem>();
            rosters.put(bareJid, roster);
        }
        return roster;
    }

    private RosterItem item(String owner, String contact) {
        Map<String, RosterItem> roster = rosterOf(owner);
        RosterItem item = roster.get(contact);
        if (item == null) {
            item = new RosterItem(contact);
            roster.put(contact, item);
        }
        return item;
    }

    /** Tells the owner's sessions of a changed roster item. */
    private void push(String owner, RosterItem item) {
        for (Session s : sessions) {
            if (owner.equals(s.bare) && s.jid != null) {
                s.send("<iq type=\"set\" id=\"" + nextId() + "\" to=\"" + esc(s.jid)
                        + "\"><query xmlns=\"jabber:iq:roster\">" + item.toXML() + "</query></iq>");
            }
        }
    }

    private void roster(Session s, Element iq, Element q) {
        if ("get".equals(attr(iq, "type"))) {
            StringBuilder items = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
            for (RosterItem item : rosterOf(s.bare).values()) {
                items.append(item.toXML());
            }
            result(s, iq, items.append("</query>").toString());
            return;
        }
        List<RosterItem> changed = new ArrayList<RosterItem>();
        for (Element e : children(q, "item")) {
            RosterItem item = item(s.bare, bare(qualify(attr(e, "jid"))));
            item.name = attr(e, "name");
            item.groups.clear();
            for (Element group : children(e, "group")) {
                item.groups.add(group.getTextContent());
            }
            changed.add(item);
        }
        result(s, iq, null);
        for (RosterItem item : changed) {
            push(s.bare, item);
        }
    }

    private void presence(Session s, Element p) {
        String to = attr(p, "to");
        String type = attr(p, "type");
        if (to == null) {
            if (type == null) {
                s.available = true;
                List<String> stored = offline.remove(s.bare);
                if (stored != null) {
                    for (String xml : stored) {
                        s.send(xml);
                    }
                }
            } else if ("unavailable".equals(type)) {
                s.available = false;
            }
            return;
        }
        if (bare(to).endsWith("@" + rooms.service())) {
            rooms.presence(s, p);
            return;
        }
        String target = bare(to);
        if (!target.endsWith("@" + domain) || user(target) == null) {
            error(s, p, 404, "cancel", "item-not-found");
            return;
        }
        RosterItem theirs = rosterOf(target).get(s.bare);
        if ("subscribe".equals(type)) {
            RosterItem mine = item(s.bare, target);
            if (mine.to) {
                return;
            }
            mine.ask = true;
            push(s.bare, mine);
        } else if ("subscribed".equals(type)) {
            theirs = item(target, s.bare);
            if (theirs.to) {
                return;
            }
            theirs.to = true;
            theirs.ask = false;
            RosterItem mine = item(s.bare, target);
            mine.from = true;
            push(target, theirs);
            push(s.bare, mine);
        } else if ("unsubscribed".equals(type)) {
            if (theirs == null || (!theirs.to && !theirs.ask)) {
                return;
            }
            theirs.to = false;
            theirs.ask = false;
            push(target, theirs);
            RosterItem mine = rosterOf(s.bare).get(target);
            if (mine != null) {
                mine.from = false;
                push(s.bare, mine);
            }
        } else {
            return;
        }
        deliver(target, "<presence id=\"" + esc(attr(p, "id")) + "\" from=\"" + esc(s.bare) + "\" to=\"" + esc(target)
                + "\" type=\"" + type + "\"/>", true);
    }

    private void message(Session s, Element m) {
        String to = attr(m, "to");
        if (to == null) {
            return;
        }
        String target = bare(to);
        if (target.endsWith("@" + rooms.service())) {
            rooms.message(s, m);
            return;
        }
        String account = target.replace("@" + domain, ""); // the client names a public account in the domain
        if (publicInbox.containsKey(account)) {
            publicInbox.get(account).add(text(m, "body"));
            receipt(s, m, String.valueOf(System.currentTimeMillis()));
            return;
        }
        if (!target.endsWith("@" + domain) || user(target) == null) {
            error(s, m, 503, "cancel", "service-unavailable");
            return;
        }
        String time = String.valueOf(System.currentTimeMillis());
        stampCreateCST(m, time);
        m.setAttribute("to", target);
        deliver(target, XmppXml.write(m), true);
        String type = attr(m, "type");
        if ("chat".equals(type)) {
            receipt(s, m, time);
        }
    }

    private void token(Session s, Element iq, Element q) {
        String key = text(q, "key");
        String token;
        if ("1".equals(text(q, "OpType"))) {
            if (key == null || key.length() == 0) {
                error(s, iq, 400, "modify", "bad-request");
                return;
            }
            token = backend.downloadUrl(key);
        } else {
            if (key == null || key.length() == 0) {
                key = "im" + System.currentTimeMillis() + nextId();
            }
            token = backend.uploadToken(key);
        }
        if (token == null) {
            error(s, iq, 503, "cancel", "service-unavailable");
            return;
        }
        result(s, iq, "<ReqToken xmlns=\"paic:iq:requesttoken\">"
                + el("Token", URLEncoder.encode(token, StandardCharsets.UTF_8)) + el("Etc", key) + "</ReqToken>");
    }

    /**
     * agree: both sides get an assign with the call's session, naming this machine (the server's
     * own address) as the SIP proxy; bye goes to the other side.
     */
    private void videoTalk(Session s, Element iq, Element q) {
        String action = text(q, "action");
        if ("agree".equals(action) && text(q, "oppositeuser") != null) {
            Session caller = online(bare(qualify(text(q, "oppositeuser"))));
            if (caller == null) {
                error(s, iq, 503, "cancel", "service-unavailable");
                return;
            }
            String session = "call" + nextId();
            calls.put(session, new String[] {caller.bare, s.bare});
            result(s, iq, null);
            caller.send(assign(caller, s, session));
            s.send(assign(s, caller, session));
        } else if ("bye".equals(action) && text(q, "oppositeuser") != null) {
            String session = text(q, "session");
            calls.remove(session);
            result(s, iq, null);
            Session other = online(bare(qualify(text(q, "oppositeuser"))));
            if (other != null) {
                other.send("<iq type=\"set\" id=\"" + nextId() + "\" from=\"" + esc(s.jid) + "\" to=\"" + esc(other.jid)
                        + "\"><query xmlns=\"paic:iq:videotalk\"><action>bye</action>" + el("session", session)
                        + el("oppositeuser", s.bare) + "</query></iq>");
            }
        } else if ("heartbeat".equals(action)) {
            if (calls.containsKey(text(q, "session"))) {
                result(s, iq, null);
            } else {
                error(s, iq, 861, "cancel", "item-not-found");
            }
        } else {
            error(s, iq, 400, "modify", "bad-request");
        }
    }

    private String assign(Session to, Session opposite, String session) {
        String sip = sip(user(to.bare));
        return "<iq type=\"set\" id=\"" + nextId() + "\" from=\"" + domain + "\" to=\"" + esc(to.jid)
                + "\"><query xmlns=\"paic:iq:videotalk\"><action>assign</action>" + el("oppositeuser", opposite.jid)
                + el("serverType", "sip") + el("proxyServer", serverSocket.getInetAddress().getHostAddress())
                + el("transport", "udp") + el("sipNumber", sip)
                + el("authorizationName", sip) + el("password", Long.toHexString(random.nextLong()))
                + el("domain", domain) + el("callRate", "384") + el("session", session)
                + el("oppositeSip", sip(user(opposite.bare)) + "@" + domain) + "</query></iq>";
    }

    private String sip(User u) {
        if (u.sip == null) {
            u.sip = String.valueOf(++sipCounter);
        }
        return u.sip;
    }

    private synchronized void ended(Session s) {
        sessions.remove(s);
        s.available = false;
    }

    /** One client connection; its thread reads the client's stanzas. */
    final class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        /** Full and bare jid once logged in. */
        volatile String jid;
        volatile String bare;
        /** Set by the client's first presence after login, cleared by its unavailable presence. */
        volatile boolean available;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }

        public void run() {
            try {
                Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                }
                String header = XmppXml.next(in);
                if (header == null || !header.startsWith("<stream:stream")) {
                    return;
                }
                send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\""
                        + nextId() + "\" from=\"" + domain + "\" version=\"1.0\"><stream:features/>");
                String xml;
                while ((xml = XmppXml.next(in)) != null) {
                    if (xml.startsWith("<stream:")) {
                        continue;
                    }
                    Element stanza;
                    try {
                        stanza = XmppXml.parse(xml);
                    } catch (Exception e) {
                        continue;
                    }
                    handle(this, stanza);
                }
                send("</stream:stream>");
            } catch (IOException e) {
                // the client went away
            } finally {
                ended(this);
                close();
            }
        }
    }

    /** A directory entry; local is the jid's local part, the customer id lower-cased. */
    static final class User {
        final String local;
        String customId;
        String phone;
        String nickname;
        String realName;
        String albumUrl;
        String email;
        String sip;

        User(String local) {
            this.local = local;
        }

        String toXML() {
            return "<user>" + el("username", local) + el("nickname", nickname) + el("realname", realName)
                    + el("mobilephone", phone) + el("albumurl", albumUrl) + el("email", email)
                    + el("customid", customId) + "</user>";
        }
    }

    /** One contact on a user's roster: to = the user sees the contact, from = the contact sees the user. */
    static final class RosterItem {
        final String jid;
        String name;
        final Set<String> groups = new LinkedHashSet<String>();
        boolean to;
        boolean from;
        boolean ask;

        RosterItem(String jid) {
            this.jid = jid;
        }

        String toXML() {
            String subscription = to && from ? "both" : to ? "to" : from ? "from" : "none";
            StringBuilder buf = new StringBuilder("<item jid=\"").append(esc(jid)).append('"');
            if (name != null) {
                buf.append(" name=\"").append(esc(name)).append('"');
            }
            buf.append(" subscription=\"").append(subscription).append('"');
            if (ask) {
                buf.append(" ask=\"subscribe\"");
            }
            buf.append('>');
            for (String group : groups) {
                buf.append(el("group", group));
            }
            return buf.append("</item>").toString();
        }
    }
}
