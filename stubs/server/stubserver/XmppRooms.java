package stubserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import static stubserver.XmppXml.attr;
import static stubserver.XmppXml.child;
import static stubserver.XmppXml.children;
import static stubserver.XmppXml.el;
import static stubserver.XmppXml.esc;
import static stubserver.XmppXml.text;

/**
 * Stand-in XMPP server (see XmppServer): the groups on its conference service. A node request
 * makes a group owned by the asker, who enters it with a muc#user presence; the owner's form
 * (muc#owner) names it; members invite users (a muc#user invite message), who enter with their
 * own presence; a member's unavailable presence leaves it. Membership lasts, so group messages
 * reach every member, stored for those offline. Joins, exits and renames are told to the other
 * members with a room note (paic:x:note) and, to those online, a muc#user presence.
 */
final class XmppRooms {
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    private final XmppServer server;
    private final Map<String, Room> rooms = new HashMap<String, Room>();
    private long counter;

    XmppRooms(XmppServer server) {
        this.server = server;
    }

    String service() {
        return "conference." + server.domain();
    }

    private Room room(String jid) {
        return jid == null ? null : rooms.get(XmppServer.bare(jid).toLowerCase());
    }

    /** Handles the group IQs; false when the namespace is not one of them. */
    boolean iq(XmppServer.Session s, Element iq, Element q, String ns, String type) {
        if (ns.equals("paic:iq:nodeRequest") && "set".equals(type)) {
            Room r = new Room("group" + (++counter) + Long.toString(System.currentTimeMillis(), 36) + "@" + service(),
                    text(q, "nodeName"), s.bare);
            r.type = text(q, "roomType");
            rooms.put(r.jid, r);
            server.result(s, iq, "<nodeRequest xmlns=\"paic:iq:nodeRequest\">" + el("roomType", r.type)
                    + el("nodeName", r.jid) + "</nodeRequest>");
        } else if (ns.equals("paic:iq:muclistquery")) {
            StringBuilder list = new StringBuilder("<MucListQuery xmlns=\"paic:iq:muclistquery\">");
            for (Room r : rooms.values()) {
                if (r.members.containsKey(s.bare)) {
                    list.append("<MucItem>").append(el("MucID", r.jid)).append(el("MucName", r.name))
                            .append(el("MucType", r.type)).append("</MucItem>");
                }
            }
            server.result(s, iq, list.append("</MucListQuery>").toString());
        } else if (ns.equals("paic:iq:mucinfoquery")) {
            Room r = room(text(q, "MucID") != null ? text(q, "MucID") : attr(iq, "to"));
            if (r == null) {
                server.error(s, iq, 404, "cancel", "item-not-found");
            } else if (!r.members.containsKey(s.bare)) {
                server.error(s, iq, 403, "auth", "forbidden");
            } else {
                server.result(s, iq, members(r, text(q, "MucExt")));
            }
        } else if (ns.equals("http://jabber.org/protocol/muc#owner") && "set".equals(type)) {
            Room r = room(attr(iq, "to"));
            if (r == null) {
                server.error(s, iq, 404, "cancel", "item-not-found");
            } else if (!r.owner.equals(s.bare)) {
                server.error(s, iq, 403, "auth", "forbidden");
            } else {
                configure(r, child(q, "x"), s.bare);
                server.result(s, iq, null);
            }
        } else {
            return false;
        }
        return true;
    }

    private String members(Room r, String ext) {
        Set<String> fields = new HashSet<String>();
        for (String f : (ext == null ? "" : ext).split(";")) {
            fields.add(f.trim());
        }
        StringBuilder out = new StringBuilder("<MucInfoQuery xmlns=\"paic:iq:mucinfoquery\">");
        out.append(el("MucID", r.jid)).append(el("MucName", r.name));
        for (Map.Entry<String, String> m : r.members.entrySet()) {
            XmppServer.User u = server.user(m.getKey());
            out.append("<Member>").append(el("MemberID", m.getKey())).append(el("NickName", m.getValue()))
                    .append(el("Role", r.owner.equals(m.getKey()) ? "owner" : "member"));
            if (u != null) {
                out.append(fields.contains("MobilePhone") ? el("MobilePhone", u.phone) : "")
                        .append(fields.contains("AlbumUrl") ? el("AlbumUrl", u.albumUrl) : "")
                        .append(fields.contains("Name") ? el("Name", u.nickname) : "")
                        .append(fields.contains("RealName") ? el("RealName", u.realName) : "");
            }
            out.append("</Member>");
        }
        return out.append("</MucInfoQuery>").toString();
    }

    /** Takes the room name from the form; a later new name is a rename told to the other members. */
    private void configure(Room r, Element form, String owner) {
        for (Element field : children(form, "field")) {
            String name = text(field, "value");
            if ("muc#roomconfig_roomname".equals(attr(field, "var")) && name != null && !name.equals(r.name)) {
                boolean rename = r.configured;
                r.name = name;
                if (rename) {
                    note(r, owner, "UPDATE_ROOMNAME", "群名称已改为" + name, name);
                }
            }
        }
        r.configured = true;
    }

    void presence(XmppServer.Session s, Element p) {
        Room r = room(attr(p, "to"));
        if (r == null) {
            server.error(s, p, 404, "cancel", "item-not-found");
            return;
        }
        String to = attr(p, "to");
        String nick = to.indexOf('/') < 0 ? s.bare.substring(0, s.bare.indexOf('@')) : to.substring(to.indexOf('/') + 1);
        boolean member = r.members.containsKey(s.bare);
        String affiliation = r.owner.equals(s.bare) ? "owner" : "member";
        String role = r.owner.equals(s.bare) ? "moderator" : "participant";
        if ("unavailable".equals(attr(p, "type"))) {
            r.members.remove(s.bare);
            s.send(presence(attr(p, "id"), r.jid + "/" + nick, s.jid, "unavailable", item(s.bare, "none", "none")));
            if (member) {
                tell(r, s.bare, nick, "unavailable", item(s.bare, "none", "none"));
                note(r, s.bare, "LEAVE_ROOM", server.display(s.bare) + "退出了群聊", null);
                if (r.members.isEmpty()) {
                    rooms.remove(r.jid);
                } else if (r.owner.equals(s.bare)) {
                    r.owner = r.members.keySet().iterator().next();
                }
            }
        } else if (attr(p, "type") == null) {
            if (!member && !r.owner.equals(s.bare) && !r.invited.contains(s.bare)) {
                server.error(s, p, 407, "auth", "registration-required");
                return;
            }
            r.invited.remove(s.bare);
            r.members.put(s.bare, nick);
            s.send(presence(attr(p, "id"), r.jid + "/" + nick, s.jid, null,
                    item(s.bare, affiliation, role) + "<status code=\"110\"/>"));
            if (!member) {
                tell(r, s.bare, nick, null, item(s.bare, affiliation, role));
                note(r, s.bare, "JOIN_ROOM", server.display(s.bare) + "加入了群聊", null);
            }
        }
    }

    /** A member's presence change, to the other members online. */
    private void tell(Room r, String who, String nick, String type, String item) {
        for (String m : r.members.keySet()) {
            if (!m.equals(who)) {
                server.deliver(m, presence(server.nextId(), r.jid + "/" + nick, m, type, item), false);
            }
        }
    }

    private static String presence(String id, String from, String to, String type, String x) {
        return "<presence id=\"" + esc(id) + "\" from=\"" + esc(from) + "\" to=\"" + esc(to) + "\""
                + (type == null ? "" : " type=\"" + type + "\"") + "><x xmlns=\"" + MUC_USER + "\">" + x + "</x></presence>";
    }

    private static String item(String jid, String affiliation, String role) {
        return "<item jid=\"" + esc(jid) + "\" affiliation=\"" + affiliation + "\" role=\"" + role + "\"/>";
    }

    /** A room note to every member but one. */
    private void note(Room r, String who, String command, String content, String newName) {
        for (String m : r.members.keySet()) {
            if (!m.equals(who)) {
                server.deliver(m, "<message id=\"" + server.nextId() + "\" from=\"" + esc(r.jid) + "\" to=\"" + esc(m)
                        + "\"><note xmlns=\"paic:x:note\">" + el("command", command) + el("content", content)
                        + el("newroomname", newName) + "</note></message>", true);
            }
        }
    }

    /** A group message from the group itself to every member, kept for those who are away. */
    void notice(String jid, String content) {
        Room r = room(jid);
        if (r == null) {
            return;
        }
        for (String m : r.members.keySet()) {
            server.deliver(m, "<message id=\"" + server.nextId() + "\" from=\"" + esc(r.jid) + "\" to=\"" + esc(m)
                    + "\" type=\"groupchat\">" + content + "</message>", true);
        }
    }

    void message(XmppServer.Session s, Element m) {
        Room r = room(attr(m, "to"));
        Element x = null;
        for (Element c : children(m, "x")) {
            if (MUC_USER.equals(c.getNamespaceURI())) {
                x = c;
            }
        }
        if (r == null) {
            server.error(s, m, 404, "cancel", "item-not-found");
        } else if (!r.members.containsKey(s.bare)) {
            server.error(s, m, 403, "auth", "forbidden");
        } else if (x != null) {
            invite(s, r, x);
        } else if ("groupchat".equals(attr(m, "type"))) {
            String time = String.valueOf(System.currentTimeMillis());
            XmppServer.stampCreateCST(m, time);
            sender(m, s.bare);
            for (String member : r.members.keySet()) {
                if (!member.equals(s.bare)) {
                    Element copy = (Element) m.cloneNode(true);
                    copy.setAttribute("from", r.jid + "/" + r.members.get(s.bare));
                    copy.setAttribute("to", member);
                    server.deliver(member, XmppXml.write(copy), true);
                }
            }
            server.receipt(s, m, time);
        }
    }

    /** Names the sender (bare jid) in the message's msgFrom property, which the members' apps read. */
    private static void sender(Element m, String bare) {
        String ns = XmppServer.PROPERTIES_NS;
        Element props = child(m, "properties"), property = m.getOwnerDocument().createElementNS(ns, "property");
        if (props == null) {
            props = (Element) m.appendChild(m.getOwnerDocument().createElementNS(ns, "properties"));
        }
        Element value = m.getOwnerDocument().createElementNS(ns, "value");
        value.setAttribute("type", "string");
        value.setTextContent(bare);
        property.appendChild(m.getOwnerDocument().createElementNS(ns, "name")).setTextContent("msgFrom");
        property.appendChild(value);
        props.appendChild(property);
    }

    /** Each invitee may then enter; the invitation is a normal message whose body is the invite's XML. */
    private void invite(XmppServer.Session s, Room r, Element x) {
        for (Element invite : children(x, "invite")) {
            String to = attr(invite, "to");
            if (to == null) {
                continue;
            }
            String invitee = XmppServer.bare(server.qualify(to));
            r.invited.add(invitee);
            String body = "<x xmlns=\"" + MUC_USER + "\" from=\"" + esc(s.bare) + "\"><invite from=\"" + esc(s.bare)
                    + "\">" + el("reason", text(invite, "reason")) + "</invite>" + el("mucname", r.name) + "</x>";
            server.deliver(invitee, "<message id=\"" + server.nextId() + "\" from=\"" + esc(r.jid) + "\" to=\""
                    + esc(invitee) + "\">" + el("body", body) + "</message>", true);
        }
    }

    private static final class Room {
        final String jid;
        String name;
        String owner;
        /** The roomType it was created with, answered to every member. */
        String type;
        boolean configured;
        /** Member's bare jid to their name in the group. */
        final Map<String, String> members = new LinkedHashMap<String, String>();
        final Set<String> invited = new HashSet<String>();

        Room(String jid, String name, String owner) {
            this.jid = jid.toLowerCase();
            this.name = name;
            this.owner = owner;
        }
    }
}
