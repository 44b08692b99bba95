/*
 * IQ packet for group-chat operations whose XML payload depends on gptype. The caller sets the
 * type, which defaults to GETGROUPLIST, along with the input that type reads, and
 * getChildElementXML serializes only that input. Results travel the other way: addMucItem and
 * addMucMemberItem fill collections created on first use, and getMucItems and getMucMembers return
 * them as read-only copies, or null if nothing was added. The nested item classes hold group,
 * member and request fields and build their own XML fragments.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class GroupIQPacket extends IQ {

    /**
     * Selects what getChildElementXML builds; CREATEGROUP has no case there, so it yields an empty
     * payload.
     */
    public static enum GroupPacketType {
        GETGROUPLIST, GETGROUPMEMBER, BEFORECREATEGROUP, CREATEGROUP, GETSETTING, SETSETTING, KICKOUT, SETPORTRAIT, GETPORTRAIT,
    };

    /**
     * A packet whose type is never set asks for the group list.
     */
    private GroupPacketType gptype = GroupPacketType.GETGROUPLIST;

    private MucItem mucItemForQuery;

    private NodeRequestItem nodeItem;

    private KickItem kickItem;

    private MucPortraitItem portraitItem;

    private String gidForQuery;

    /**
     * Stays null until the first addMucItem, so getMucItems returns null until then.
     */
    private List<MucItem> mucItems = null;

    /**
     * Keyed by group id, with each set holding that group's members; null until the first
     * addMucMemberItem.
     */
    private Map<String, Set<MemberItem>> mucMemberItems = null;

    /**
     * Inserted verbatim inside the jabber:x:data submit form for SETSETTING, so it must already be
     * XML.
     */
    private String groupSetting;

    public GroupPacketType getGPType() {
        return gptype;
    }

    public void setGPType(GroupPacketType type) {
        gptype = type;
    }

    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MucItem getMucItemForQuery() {
        return mucItemForQuery;
    }

    public void setMucItemForQuery(MucItem mucItemForQuery) {
        this.mucItemForQuery = mucItemForQuery;
    }

    public void setNodeItem(NodeRequestItem item) {
        nodeItem = item;
    }

    public NodeRequestItem getNodeItem() {
        return nodeItem;
    }

    public void setKickItem(KickItem kickItem) {
        this.kickItem = kickItem;
    }

    public void setPortraitItem(MucPortraitItem portraitItem) {
        this.portraitItem = portraitItem;
    }

    public void setGidForQuery(String gidForQuery) {
        this.gidForQuery = gidForQuery;
    }

    /**
     * Synchronized on the packet, so two first calls cannot each create a list.
     */
    public synchronized void addMucItem(MucItem item) {
        if (mucItems == null) {
            mucItems = new ArrayList<MucItem>();
        }

        mucItems.add(item);
    }

    /**
     * Groups members by mucID, and the first member of a group creates its set. MemberItem keeps
     * Object equality, so the same instance added twice is stored once, while separate instances
     * with equal fields are all kept.
     */
    public synchronized void addMucMemberItem(String mucID, MemberItem mem) {
        if (mucMemberItems == null) {
            mucMemberItems = new HashMap<String, Set<MemberItem>>();
        }
        if (mucMemberItems.containsKey(mucID)) {
            mucMemberItems.get(mucID).add(mem);
        } else {
            Set<MemberItem> set = new HashSet<MemberItem>();
            set.add(mem);
            mucMemberItems.put(mucID, set);
        }
    }

    /**
     * Returns null if nothing was added; otherwise returns an unmodifiable snapshot that later
     * additions do not change.
     */
    public Collection<MucItem> getMucItems() {
        if (mucItems == null) {
            return null;
        } else {
            synchronized (mucItems) {
                return Collections.unmodifiableList(new ArrayList<MucItem>(mucItems));
            }
        }
    }

    /**
     * The copy is shallow: the map is new and read-only, but its member sets are the same sets
     * that addMucMemberItem adds to.
     */
    public Map<String, Set<MemberItem>> getMucMembers() {
        if (mucMemberItems == null) {
            return null;
        } else {
            synchronized (mucMemberItems) {
                return Collections.unmodifiableMap(new HashMap<String, Set<MemberItem>>(
                        mucMemberItems));
            }
        }
    }

    public void setGroupSetting(String groupSetting) {
        this.groupSetting = groupSetting;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // Each case writes only its own element. GETGROUPMEMBER, BEFORECREATEGROUP, SETPORTRAIT
        // and GETPORTRAIT produce an empty string when their input is null, while KICKOUT and
        // SETSETTING still emit their wrappers.
        switch (gptype) {
            case GETGROUPLIST:
                buf.append("<MucListQuery xmlns=\"paic:iq:muclistquery\">");
                // Without a userId, an empty MucListQuery element is sent.
                if (userId != null) {
                    buf.append("<UserID>");
                    buf.append(StringUtils.escapeForXML(userId));
                    buf.append("</UserID>");
                }
                buf.append("</MucListQuery>");
                break;
            case GETGROUPMEMBER:
                if (mucItemForQuery != null) {
                    buf.append("<MucInfoQuery xmlns=\"paic:iq:mucinfoquery\">");
                    buf.append(mucItemForQuery.toXml());
                    buf.append("</MucInfoQuery>");
                }
                break;
            case BEFORECREATEGROUP:
                if (nodeItem != null) {
                    buf.append("<nodeRequest xmlns=\"paic:iq:nodeRequest\">");
                    buf.append(nodeItem.toXml());
                    buf.append("</nodeRequest>");
                }
                break;
            case GETSETTING:
                // GETSETTING sends an empty owner query.
                buf.append("<query xmlns=\"http://jabber.org/protocol/muc#owner\">");
                buf.append("</query>");
                break;
            case SETSETTING:
                buf.append("<query xmlns=\"http://jabber.org/protocol/muc#owner\">");
                buf.append("<x xmlns=\"jabber:x:data\" type=\"submit\">");
                if (groupSetting != null) {
                    buf.append(groupSetting);
                }
                buf.append("</x>");
                buf.append("</query>");
                break;
            case KICKOUT:
                buf.append("<query xmlns=\"http://jabber.org/protocol/muc#admin\">");
                if (kickItem != null) {
                    buf.append(kickItem.toXml());
                }
                buf.append("</query>");
                break;
            case SETPORTRAIT:
                if (portraitItem != null) {
                    buf.append("<MUCPortrait xmlns=\"paic:iq:uploadmucportrait\">");
                    buf.append(portraitItem.toXml());
                    buf.append("</MUCPortrait>");
                }
                break;
            case GETPORTRAIT:
                // Only the group id is needed, and it is sent as roomId in the download namespace.
                if (gidForQuery != null) {
                    buf.append("<MUCPortrait xmlns=\"paic:iq:downloadmucportrait\">");
                    buf.append("<roomId>");
                    buf.append(StringUtils.escapeForXML(gidForQuery));
                    buf.append("</roomId>");
                    buf.append("</MUCPortrait>");
                }
                break;
            default:
                break;
        }

        return buf.toString();
    }

    /**
     * Group entry used both as query input, with id and ext, and as a list result, with id, name,
     * album and type.
     */
    public static class MucItem {
        // muc id
        String mucId;

        // muc ext
        String mucExt;

        // muc name
        String mucName;

        // muc album url
        String mucAlbumUrl;

        // muc type
        String mucType;

        public MucItem(String id, String ext) {
            // Ids are lower-cased on entry, so "Room1" and "room1" name the same group; a null id
            // throws NullPointerException.
            mucId = id.toLowerCase();
            mucExt = ext;
        }

        public MucItem(String id, String name, String mucAlbum, String mucType) {
            mucId = id.toLowerCase();
            mucName = name;
            mucAlbumUrl = mucAlbum;
            this.mucType = mucType;
        }

        public String getMucId() {
            return mucId;
        }

        public String getMucExt() {
            return mucExt;
        }

        public String getMucName() {
            return mucName;
        }

        public String getMucAlbumUrl() {
            return mucAlbumUrl;
        }

        public String getMucType() {
            return mucType;
        }

        /**
         * The id is escaped, but mucExt is written as given, so it can hold nested XML. For
         * example, id "g1" with no ext gives "<MucID>g1</MucID>".
         */
        String toXml() {
            StringBuilder buf = new StringBuilder();
            buf.append("<MucID>");
            buf.append(StringUtils.escapeForXML(mucId));
            buf.append("</MucID>");
            if (mucExt != null) {
                buf.append("<MucExt>");
                buf.append(mucExt);
                buf.append("</MucExt>");
            }
            return buf.toString();
        }
    }

    /**
     * Member record kept in the per-group sets of mucMemberItems.
     */
    public static class MemberItem {
        String memberId;

        String memberNickName;

        String memberRole;

        String mobilePhone;

        String albumUrl;

        String memberName;

        String memberRealName;

        public MemberItem(String id, String nickName, String role, String phone, String album,
                String name, String realName) {
            memberId = id;
            memberNickName = nickName;
            memberRole = role;
            mobilePhone = phone;
            albumUrl = album;
            memberName = name;
            memberRealName = realName;
        }

        public String getMemberId() {
            return memberId;
        }

        public String getMemberNickName() {
            return memberNickName;
        }

        public String getMemberRole() {
            return memberRole;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getAlbumUrl() {
            return albumUrl;
        }

        public String getMemberName() {
            return memberName;
        }

        public String getMemberRealName() {
            return memberRealName;
        }
    }

    public static class NodeRequestItem {
        /**
         * muc type
         */
        String roomType;

        String nodeName;

        public NodeRequestItem(String type, String name) {
            this.roomType = type;
            this.nodeName = name;
        }

        public String getRoomType() {
            return roomType;
        }

        public String getNodeName() {
            return nodeName;
        }

        /**
         * Writes roomType and then nodeName as sibling elements inside the nodeRequest wrapper.
         */
        public String toXml() {
            return "<roomType>" + StringUtils.escapeForXML(roomType) + "</roomType><nodeName>"
                    + StringUtils.escapeForXML(nodeName) + "</nodeName>";
        }
    }

    public static class KickItem {

        String nickName;

        String role;

        String kickReason;

        public KickItem(String nickname, String role, String reason) {
            this.nickName = nickname;
            this.role = role;
            this.kickReason = reason;
        }

        public String getNickName() {
            return nickName;
        }

        public String getRole() {
            return role;
        }

        public String getKickReason() {
            return kickReason;
        }

        /**
         * The nick and role become attributes and the reason becomes a child element, all escaped.
         * For example, nick "amy", role "none" and reason "spam" give an item with those
         * attributes wrapping "<reason>spam</reason>".
         */
        public String toXml() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item nick=\"").append(StringUtils.escapeForXML(nickName)).append("\"").append(" role=\"")
                    .append(StringUtils.escapeForXML(role)).append("\"").append(">");
            buf.append("<reason>").append(StringUtils.escapeForXML(kickReason)).append("</reason>");
            buf.append("</item>");

            return buf.toString();
        }
    }

    public static class MucPortraitItem {
        String roomId;

        String thumbnail;

        String portraitUrl;

        /**
         * @param id 群id
         * @param thumnail 群组头像缩略图
         * @param url 群头像原图地址
         */
        public MucPortraitItem(String id, String thumnail, String url) {
            this.roomId = id;
            this.thumbnail = thumnail;
            this.portraitUrl = url;

        }

        /**
         * 群id
         */
        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        /**
         * 缩略图信息
         */
        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        /**
         * 原图地址
         */
        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        /**
         * thumbnail is optional and left out when null, while roomId and portraitUrl are always
         * written.
         */
        String toXml() {
            StringBuffer buf = new StringBuffer();
            buf.append("<roomId>").append(StringUtils.escapeForXML(roomId)).append("</roomId>");
            if (thumbnail != null) {
                buf.append("<thumbnail>").append(StringUtils.escapeForXML(thumbnail)).append(
                        "</thumbnail>");
            }
            buf.append("<portraitUrl>").append(StringUtils.escapeForXML(portraitUrl)).append("</portraitUrl>");
            return buf.toString();
        }
    }
}
