package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the modified smack client library: a message stanza. Besides body and thread it
 * carries the fork's room note (NoteExtension), which the server adds to the normal messages that
 * tell a group's members of joins, exits and renames.
 */
public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, error
    }

    private Type type = Type.normal;
    private String body;
    private String thread;
    private NoteExtension noteExtension;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public NoteExtension getNoteExtension() {
        return noteExtension;
    }

    public void setNoteExtension(NoteExtension noteExtension) {
        this.noteExtension = noteExtension;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<message").append(attributesXML());
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append('"');
        }
        buf.append('>');
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        if (thread != null) {
            buf.append("<thread>").append(StringUtils.escapeForXML(thread)).append("</thread>");
        }
        if (noteExtension != null) {
            buf.append(noteExtension.toXML());
        }
        return buf.append(extensionsXML()).append("</message>").toString();
    }

    /**
     * A room note: command JOIN_ROOM, LEAVE_ROOM or UPDATE_ROOMNAME, the text to show, and for a
     * rename the new name. Wire form: note xmlns="paic:x:note" with command, content and
     * newroomname children.
     */
    public static class NoteExtension {
        private final String command;
        private final String content;
        private final String newRoomName;

        public NoteExtension(String command, String content, String newRoomName) {
            this.command = command;
            this.content = content;
            this.newRoomName = newRoomName;
        }

        public String getCommand() {
            return command;
        }

        public String getContent() {
            return content;
        }

        public String getNewRoomName() {
            return newRoomName;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<note xmlns=\"paic:x:note\">");
            buf.append("<command>").append(StringUtils.escapeForXML(command)).append("</command>");
            if (content != null) {
                buf.append("<content>").append(StringUtils.escapeForXML(content)).append("</content>");
            }
            if (newRoomName != null) {
                buf.append("<newroomname>").append(StringUtils.escapeForXML(newRoomName)).append("</newroomname>");
            }
            return buf.append("</note>").toString();
        }
    }
}
