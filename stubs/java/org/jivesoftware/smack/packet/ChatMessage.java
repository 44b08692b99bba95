package org.jivesoftware.smack.packet;

/**
 * Stand-in for the modified smack client library: a chat message whose body is built from one of
 * the fork's body kinds. Pictures and voice travel as tags in the body text
 * ({@code <imgurl>url</imgurl>}, {@code <audiourl>url</audiourl><totalTime>s</totalTime>}),
 * which the receiving side cuts out again.
 */
public class ChatMessage extends Message {

    public void setBody(Body body) {
        setBody(body.text());
    }

    /** One kind of chat body. */
    public abstract static class Body {
        abstract String text();
    }

    public static class TextOrEmojiBody extends Body {
        private final String text;

        public TextOrEmojiBody(String text) {
            this.text = text;
        }

        String text() {
            return text;
        }
    }

    public static class ImageBody extends Body {
        private final String thumbnail;
        private final String url;

        /** The thumbnail is written before the picture's URL when it is not empty. */
        public ImageBody(String thumbnail, String url) {
            this.thumbnail = thumbnail;
            this.url = url;
        }

        String text() {
            String thumb = thumbnail == null || thumbnail.length() == 0 ? "" : "<thumbnail>" + thumbnail + "</thumbnail>";
            return thumb + "<imgurl>" + url + "</imgurl>";
        }
    }

    public static class VoiceBody extends Body {
        private final int seconds;
        private final String url;

        public VoiceBody(int seconds, String url) {
            this.seconds = seconds;
            this.url = url;
        }

        String text() {
            return "<audiourl>" + url + "</audiourl><totalTime>" + seconds + "</totalTime>";
        }
    }
}
