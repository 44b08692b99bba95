/*
 * Loads red packet trades first from the secure database and then from the server, keeping the
 * calling context, a queried flag and the newest stored trade in static fields shared by all
 * calls. queryRedPackets resets the flag, shows local records through onRecordsRefreshed, and
 * sends a trade query (id 108); the listener saves new trades to the database, then passes the
 * records to onRecordsReceived. Error paths cast the saved context to RedPacketsActivity to hide
 * its progress bar, so the context must be that activity.
 */
package com.garnonia.zhifu.wallet.activity.request2;

import android.content.Context;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList2;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.RedPacketsActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketQuery {
	/**
	 * Set by each queryRedPackets call and read by the listener's error paths and
	 * loadLocalRedPackets.
	 */
	private static Context context;
	/**
	 * Becomes true only after a successful server reply; queryRedPackets resets it before its
	 * local load, so that load never shows the empty-list toast.
	 */
	private static boolean queried = false;
	/**
	 * First trade of the latest non-empty local load; an empty load leaves it unchanged.
	 */
	public static TradeInfo latestRedPacket;

	public static class RedPacketQueryListener implements ResultCallback {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			switch (connId) {
			case 108: {
				if (1000 == resultCode) {
					JSONArray dto;
					try {
						WalletLogger
								.logDebug("RPQuerier : " + result.toString());
						JSONObject jo = new JSONObject(result.toString());
						// A missing historyTradeInfos key or bad JSON leaves the case with no
						// callback.
						dto = (JSONArray) jo
								.get("historyTradeInfos");
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
					TradeInfoList2 mP2PTradeRecords = new TradeInfoList2(dto);
					// Saving runs before queried is set and before onRecordsReceived, so the
					// database already holds the new trades when the hook fires.
					saveNewTradeRecords(mP2PTradeRecords);
					queried = true;
					onRecordsReceived(mP2PTradeRecords);
				} else {
					// On a non-1000 code the reply's resultMsg is shown as a toast; if the reply
					// is not JSON a fixed error toast is shown instead.
					String resultMsg = "";
					try {
						JSONObject resultObject = new JSONObject(result
								.toString());
						resultMsg = resultObject.optString("resultMsg");
					} catch (JSONException e) {
						e.printStackTrace();
						((RedPacketsActivity) context).hideProgressBar();
						Toast.makeText(context, "获取数据异常", Toast.LENGTH_LONG)
								.show();
						break;
					}
					Toast.makeText(context, resultMsg, Toast.LENGTH_LONG)
							.show();
					((RedPacketsActivity) context).hideProgressBar();
				}
			}
				break;
			}
		}

		/**
		 * Walks the list backwards so removing the current entry does not shift those still to
		 * visit. A trade is saved when not yet stored and its status is not 5; of those only
		 * direction 2 stays in the list. Example: a new direction-2 trade is saved and kept, a new
		 * direction-1 trade is saved and dropped, a stored one is dropped unsaved.
		 */
		private void saveNewTradeRecords(TradeInfoList2 mP2PTradeRecords) {
			ArrayList<TradeInfo> trades = mP2PTradeRecords.getTradeInfos();
			SecureDbHelper db = SecureDbHelper.getInstance();
			TradeInfo mTradeInfo;
			TradeInfo storedTrade;
			for (int i = trades.size() - 1; i >= 0; i--) {
				mTradeInfo = trades.get(i);
				storedTrade = db.loadTrade(
						mTradeInfo.getTradeId());
				if (storedTrade == null
						&& mTradeInfo.getTradeStatus() != 5) {
					WalletLogger.logDebug("come in disposeRPTradeInfo ");
					db.saveTrade(trades.get(i));
					WalletLogger.logDebug("come in disposeRPTradeInfo : "
							+ trades.get(i).getTradeRecordId());
					if (mTradeInfo.getTradeDirection() != 2) {
						trades.remove(mTradeInfo);
						continue;
					}
					continue;
				}
				trades.remove(mTradeInfo);
			}
		}

		public void onRecordsReceived(TradeInfoList2 mP2PTradeRecords) {
		}

		public void onRecordsRefreshed(TradeInfoList2 mP2PTradeRecords) {
		}
	}

	/**
	 * Requests page 1 of up to 49 trades of tradeType 88 with id 108, sending the device id as
	 * both clientId and sessionId; the local load runs first, before the request is sent.
	 */
	public static void queryRedPackets(Context ctx,
			RedPacketQueryListener listener) {
		context = ctx;
		queried = false;
		loadLocalRedPackets(listener);
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap
				.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("operationType",
				"op_query_trade");
		requestMap.put("tradeType", "88");
		requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
		requestMap.put("pageIndex", 1 + "");
		requestMap.put("pageSize", "49");
		AppConfig.getInstance().sendRequest(ctx, listener,
				108, requestMap);
	}

	public static void loadLocalRedPackets(RedPacketQueryListener listener) {
		// Reads up to 100 stored trades via queryTrades(2, 0, 100) and logs each one's direction,
		// payment scenes and read flag.
		List<TradeInfo> trades = SecureDbHelper.getInstance()
				.queryTrades(2, 0, 100);
		WalletLogger.logDebug("queryRedPacketsInfo native size : "
				+ trades.size());
		for (TradeInfo ti : trades) {
			WalletLogger.logDebug("queryRedPacketsInfo Direction : "
					+ ti.getTradeDirection() + ",PaymentSence : "
					+ ti.getPaymentScenes() + ",isReaded : " + ti.isReaded());
		}
		if (trades.size() > 0) {
			latestRedPacket = trades.get(0);
			// The cast requires queryTrades to return an ArrayList.
			listener.onRecordsRefreshed(new TradeInfoList2((ArrayList<TradeInfo>) trades));
		} else if (queried) {
			((RedPacketsActivity) context).hideProgressBar();
			// Reached only when the local result is empty and a server query has already
			// succeeded; an empty result otherwise does nothing.
			Toast.makeText(context, "你还没有收到红包", Toast.LENGTH_LONG).show();
		}
	}
}
