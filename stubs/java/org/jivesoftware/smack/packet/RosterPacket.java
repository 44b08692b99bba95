/*
 * Serializes an IQ child element in one of three shapes chosen by rpType, which defaults to
 * ROSTER. The shapes are a jabber:iq:roster query listing each Item, a paic:iq:userinfo query
 * carrying the optional type, value and RosterInfo profiles, or a paic:iq:changeuserinfo query
 * that wraps the userInfoXML string as given, without escaping. Item and RosterInfo write their
 * own elements, each skipping attributes or fields that are null, and getChildElementXML puts them
 * inside the query. Roster items and the child XML are guarded by the packet's lock, while the
 * profile list and the query fields are set without it.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the modified smack client library: the roster IQ and the fork's user-profile IQs.
 * ROSTER is the roster itself (jabber:iq:roster items); QUERYUSER asks for profiles by username,
 * pay, heartid or mobilephone (paic:iq:userinfo, values joined by ';') and its answer carries
 * RosterInfo entries; CHANGEUSER sets the user's own profile fields (paic:iq:changeuserinfo).
 */
public class RosterPacket extends IQ {

    public enum RosterPacketType {
        ROSTER, QUERYUSER, CHANGEUSER
    }

    public enum ItemType {
        none, to, from, both
    }

    public enum ItemStatus {
        subscribe
    }

    private RosterPacketType rpType = RosterPacketType.ROSTER;
    private final List<Item> rosterItems = new ArrayList<Item>();
    private List<RosterInfo> rosterInfo;
    private String queryType;
    private String queryValue;
    private String userInfoXML;

    public RosterPacketType getRpType() {
        return rpType;
    }

    public void setRpType(RosterPacketType rpType) {
        this.rpType = rpType;
    }

    public synchronized void addRosterItem(Item item) {
        rosterItems.add(item);
    }

    public synchronized Collection<Item> getRosterItems() {
        return Collections.unmodifiableList(new ArrayList<Item>(rosterItems));
    }

    public synchronized int getRosterItemCount() {
        return rosterItems.size();
    }

    /** The profiles of a QUERYUSER answer; null on any other packet. */
    public List<RosterInfo> getRosterInfo() {
        return rosterInfo;
    }

    public void setRosterInfo(List<RosterInfo> rosterInfo) {
        this.rosterInfo = rosterInfo;
    }

    public void setQuery(String type, String value) {
        this.queryType = type;
        this.queryValue = value;
    }

    /** Profile fields, already XML, for a CHANGEUSER request. */
    public void setUserInfoXML(String xml) {
        this.userInfoXML = xml;
    }

    public synchronized String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        switch (rpType) {
            case QUERYUSER:
                buf.append("<query xmlns=\"paic:iq:userinfo\">");
                if (queryType != null) {
                    buf.append("<type>").append(StringUtils.escapeForXML(queryType)).append("</type>");
                }
                if (queryValue != null) {
                    buf.append("<value>").append(StringUtils.escapeForXML(queryValue)).append("</value>");
                }
                if (rosterInfo != null) {
                    for (RosterInfo info : rosterInfo) {
                        buf.append(info.toXML());
                    }
                }
                break;
            case CHANGEUSER:
                buf.append("<query xmlns=\"paic:iq:changeuserinfo\">");
                if (userInfoXML != null) {
                    buf.append(userInfoXML);
                }
                break;
            default:
                buf.append("<query xmlns=\"jabber:iq:roster\">");
                for (Item item : rosterItems) {
                    buf.append(item.toXML());
                }
        }
        return buf.append("</query>").toString();
    }

    /** One roster entry: the contact's jid, name, groups and subscription state. */
    public static class Item {
        private final String user;
        private final String name;
        private ItemType itemType;
        private ItemStatus itemStatus;
        private final Set<String> groupNames = new LinkedHashSet<String>();

        public Item(String user, String name) {
            this.user = user;
            this.name = name;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        public Set<String> getGroupNames() {
            return Collections.unmodifiableSet(groupNames);
        }

        public void addGroupName(String groupName) {
            groupNames.add(groupName);
        }

        String toXML() {
            StringBuilder buf = new StringBuilder("<item jid=\"").append(StringUtils.escapeForXML(user)).append('"');
            if (name != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append('"');
            }
            if (itemType != null) {
                buf.append(" subscription=\"").append(itemType).append('"');
            }
            if (itemStatus != null) {
                buf.append(" ask=\"").append(itemStatus).append('"');
            }
            buf.append('>');
            for (String group : groupNames) {
                buf.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
            }
            return buf.append("</item>").toString();
        }
    }

    /** One user's profile as a QUERYUSER answer gives it; userName is the jid's local part. */
    public static class RosterInfo {
        private final String userName;
        private final String nickName;
        private final String realName;
        private final String mobilePhone;
        private final String albumUrl;
        private final String email;
        private final String customid;

        public RosterInfo(String userName, String nickName, String realName, String mobilePhone,
                String albumUrl, String email, String customid) {
            this.userName = userName;
            this.nickName = nickName;
            this.realName = realName;
            this.mobilePhone = mobilePhone;
            this.albumUrl = albumUrl;
            this.email = email;
            this.customid = customid;
        }

        public String getUserName() {
            return userName;
        }

        public String getNickName() {
            return nickName;
        }

        public String getRealName() {
            return realName;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getAlbumUrl() {
            return albumUrl;
        }

        public String getEmail() {
            return email;
        }

        public String getCustomid() {
            return customid;
        }

        String toXML() {
            String[] names = {"username", "nickname", "realname", "mobilephone", "albumurl", "email", "customid"};
            String[] values = {userName, nickName, realName, mobilePhone, albumUrl, email, customid};
            StringBuilder buf = new StringBuilder("<user>");
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    buf.append('<').append(names[i]).append('>').append(StringUtils.escapeForXML(values[i]))
                            .append("</").append(names[i]).append('>');
                }
            }
            return buf.append("</user>").toString();
        }
    }
}
