package stubserver;

/**
 * Stand-in: what the stand-in XMPP server asks of the stand-in wallet server, which issues the IM
 * login tokens and keeps the uploaded files.
 */
public interface ImBackend {

    /** True when the wallet server issued this IM token to this customer id and it still holds. */
    boolean checkImToken(String customId, String token);

    /** A token that the file store takes for one upload under this key. */
    String uploadToken(String key);

    /** Where the file store serves the file kept under this key. */
    String downloadUrl(String key);

    /**
     * What the wallet server knows of the customer with this customer id or, failing that, this
     * mobile phone: keys customId, mobilePhone, nickName, realName, albumUrl, email (a missing key
     * is unknown); null when it knows no such customer. The XMPP server adds such customers to
     * its user directory, so they can be found before their first IM login.
     */
    default java.util.Map<String, String> findCustomer(String customIdOrPhone) {
        return null;
    }

    /** How the XMPP server tells a user (customId) of a wallet event about a peer: the event's JSON. */
    interface Notifier {
        void notify(String customId, String peerCustomId, String json);

        /** How the XMPP server tells every member of a group (its jid) of a wallet event in it. */
        default void notifyGroup(String groupJid, int contentType, String json) {
        }
    }

    /** The XMPP server hands the wallet server its notifier when it is made. */
    default void setNotifier(Notifier notifier) {
    }
}
