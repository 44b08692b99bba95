package stubserver;

import org.json.JSONObject;

/**
 * Stand-in: one trade as the stand-in wallet server (WalletServer) keeps it, seen from one side. A
 * payment between users is two of these with the same id. Amounts are in fen (cents).
 */
public class Trade {
    public final String id, type, category, created;
    /** 1 out, 2 in. */
    public final int direction;
    public final long amount;
    /** The other side: a user's userInfo, or a bank or merchant as realName. */
    public final JSONObject target;
    public Account owner;
    public int status = 1, scenes;
    public long credit;
    public String desc = "", extraMsg = "", clientPaymentId = "", businessExtra = "";

    public Trade(String id, Account owner, String type, String category, int direction, long amount,
            JSONObject target, String created) {
        this.id = id;
        this.owner = owner;
        this.type = type;
        this.category = category;
        this.direction = direction;
        this.amount = amount;
        this.target = target;
        this.created = created;
    }

    /** bean/TradeInfo's keys. */
    JSONObject json() {
        return WalletServer.obj("tradeId", id, "tradeStatus", status, "tradeCreateDate", created,
                "updateDate", created, "tradeAmount", amount / 100.0, "tradeDirection", direction,
                "tradeType", type, "mediaType", 0, "mediaUrl", "", "target", target,
                "transactionDescription", desc, "clientPaymentId", clientPaymentId, "paymentScenes", scenes,
                "extraMsg", extraMsg);
    }

    /** bean/TradeSummary's keys: an activity payment seen from its payer. */
    JSONObject summary() {
        return WalletServer.obj("tradeId", id, "participantId", owner.userId, "userInfo", owner.userInfo(),
                "tradeStatus", status, "tradeCreateDate", created, "updateDate", created,
                "tradeAmount", amount / 100.0);
    }
}
