/*
 * IQ packet for a phone-contact lookup. Query items added by the caller are serialized as contact
 * elements under a query whose optype is "query". Contact results are kept in a separate list that
 * never reaches the XML; it is filled through addContactItems and read through getContactItems.
 * Each list is locked on itself when items are added, and queryItems is also locked while it is
 * serialized.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ContactIQPacket extends IQ {

    private final List<QueryItem> queryItems = new ArrayList<QueryItem>();

    private List<ContactItem> contactItems = new ArrayList<ContactItem>();

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"paic:iq:phonecontact\">").append("<optype>")
                .append("query").append("</optype>");

        // Uses the same lock as addQueryItems, so a concurrent add cannot break this loop.
        synchronized (queryItems) {
            for (QueryItem item : queryItems) {
                buf.append(item.toXML());
            }

        }

        buf.append("</query>");

        return buf.toString();
    }

    public void addQueryItems(QueryItem item) {
        synchronized (queryItems) {
            queryItems.add(item);
        }
    }

    public void addContactItems(ContactItem item) {
        synchronized (contactItems) {
            contactItems.add(item);
        }
    }

    public List<ContactItem> getContactItems() {
        return contactItems;
    }

    public static class QueryItem {
        private String mPhone;

        private String mName;

        public QueryItem(String phone, String name) {
            mPhone = phone;
            mName = name;
        }

        /**
         * Null fields are left out. Phone "123" with a null name gives
         * "<contact><phone>123</phone></contact>", and both null give an empty contact element.
         */
        public String toXML() {
            StringBuilder buf = new StringBuilder();

            buf.append("<contact>");
            if (mPhone != null) {
                buf.append("<phone>").append(StringUtils.escapeForXML(mPhone)).append("</phone>");
            }

            if (mName != null) {
                buf.append("<name>").append(StringUtils.escapeForXML(mName)).append("</name>");
            }

            buf.append("</contact>");

            return buf.toString();
        }

    }

    public static class ContactItem {

        String userId;

        String phone;

        String nickName;

        boolean isRoster;

        public ContactItem(String uid, String phone, String nick, String isRoster) {
            this.userId = uid;
            this.phone = phone;
            this.nickName = nick;
            // Only "Y", in either case, marks a roster contact; a null flag throws
            // NullPointerException.
            this.isRoster = isRoster.equalsIgnoreCase("Y") ? true : false;
        }

        public String getUserId() {
            return userId;
        }

        public String getPhone() {
            return phone;
        }

        public String getNickName() {
            return nickName;
        }

        public boolean isRoster() {
            return isRoster;
        }
    }
}
