package org.jivesoftware.smack.util;

/**
 * Stand-in for the modified smack client library (the tree holds only its own part of it): the
 * text helpers its packets call.
 */
public class StringUtils {

    /** Escapes the five XML special characters; null stays null. */
    public static String escapeForXML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
