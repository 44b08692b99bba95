package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in: one wallet user as the stand-in wallet server (WalletServer) keeps it in memory, with
 * its bank cards, trades, points and credit account. Amounts are in fen (cents).
 */
public class Account {
    public final String userId, phone, createTime;
    public String realName, idCardNo, loginPassword, payPassword;
    /** "C" after sign-up, "B" once a bank card is bound. */
    public String authLevel = "C";
    public String headImageUrl = "", headImageDigest = "";
    public long balance;
    public int wrongPasswords;
    public boolean locked;
    public final List<Card> cards = new ArrayList<>();
    /** Newest first. */
    public final List<Trade> trades = new ArrayList<>();
    public final Set<String> paymentIds = new HashSet<>();
    public boolean pointsBound;
    public int points;
    /** 0 none, 2 step 1 accepted, 4 step 2 accepted, 5 step 3 accepted, 7 credit open. */
    public int creditStatus;
    public long creditLine, creditRepaid;
    public String approveDate = "", validDate = "";
    public final Set<String> creditImages = new HashSet<>();

    public Account(String userId, String phone, String realName, String idCardNo, String loginPassword,
            String payPassword, String createTime) {
        this.userId = userId;
        this.phone = phone;
        this.realName = realName;
        this.idCardNo = idCardNo;
        this.loginPassword = loginPassword;
        this.payPassword = payPassword;
        this.createTime = createTime;
    }

    /** The userInfo object of the answers (bean/UserInfo's keys). */
    public JSONObject userInfo() {
        return WalletServer.obj("userId", userId, "account", userId, "accountStatus", locked ? 2 : 1,
                "accountType", 1, "phoneNum", phone, "realName", realName,
                "imageType", headImageUrl.isEmpty() ? 0 : 1, "headImageUrl", headImageUrl,
                "headImageDigest", headImageDigest, "authLevel", authLevel, "createTime", createTime);
    }

    /** A bound bank card. */
    public static class Card {
        public final String id, number, type, bankId, mark, name;

        public Card(String id, String number, String type, String bankId, String mark, String name) {
            this.id = id;
            this.number = number;
            this.type = type;
            this.bankId = bankId;
            this.mark = mark;
            this.name = name;
        }

        JSONObject json() {
            String masked = number.substring(0, 6) + "*".repeat(number.length() - 10)
                    + number.substring(number.length() - 4);
            return WalletServer.obj("bankCardId", id, "bankCardNum", masked, "bankCardType", type,
                    "bankId", bankId, "bankMark", mark, "bankName", name);
        }
    }
}
