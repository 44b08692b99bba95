/*
 * nowPage holds the selected tab, numbered 1 to 4 in TAB_IDS order. bindTabs reapplies both the
 * touch listener and the selection to every tab. Because bindTabs returns early while the view is
 * absent, setPageJumper and changeSelect may be called before onCreateView, which applies them
 * later. The unread listener is added in onCreateView and removed in onDestroyView, so the pair
 * follows the view's lifetime.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.chatrecord.HomeNotifier;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

/**
 * The home screen's bottom bar: four tabs (1 home, 2 contacts, 3 personal, 4 settings) whose
 * touches go to HomeActivity's page jumper. The selected tab is marked, and the home tab shows how
 * many messages of the recent sessions are unread: counted again whenever a recent session
 * changes (as the conversation list hears it) and when home comes back.
 */
public class Navigationbar extends Fragment {
	/**
	 * The position is the page number minus one: index 0 is page 1, index 3 is page 4.
	 */
	private static final int[] TAB_IDS = { R.id.navigationbar_home, R.id.navigationbar_linkman,
			R.id.navigationbar_personal, R.id.navigationbar_settings };
	private View root;
	private View.OnTouchListener pageJumper;
	/**
	 * Page 1 (home) is selected until changeSelect says otherwise.
	 */
	private int nowPage = 1;
	private final HomeNotifier.HomeUiListener unreadListener = new HomeNotifier.HomeUiListener() {
		@Override
		public void onRecordChanged(RecentSession session) {
			// The badge is a view, so the recount is posted to the UI thread; it is skipped while
			// the fragment is detached.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshUnreadBadge();
					}
				});
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.navigationbar, container, false);
		bindTabs();
		refreshUnreadBadge();
		// Registered after root is set, so a notification arriving at once can already update the
		// badge.
		PacketRouter.getInstance().getChatMessageListener().addHomeUiListener(unreadListener);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUnreadBadge();
	}

	@Override
	public void onDestroyView() {
		// Matches the addHomeUiListener call in onCreateView.
		PacketRouter.getInstance().getChatMessageListener().removeHomeUiListener(unreadListener);
		super.onDestroyView();
	}

	public void setPageJumper(HomeActivity.NavigationTouchListener pageJumper) {
		this.pageJumper = pageJumper;
		// If the view is not built yet, this only stores the listener; onCreateView binds it.
		bindTabs();
	}

	public void changeSelect(int page) {
		nowPage = page;
		bindTabs();
	}

	public int getCurrentPage() {
		return nowPage;
	}

	public void refreshUnreadBadge() {
		// Nothing to update before the view exists or while the database manager is unavailable.
		if (root == null || WalletDbManager.getInstance() == null) {
			return;
		}
		int count = 0;
		// The badge shows the sum over all sessions. For example, sessions with 2, 0 and 3 new
		// messages give 5.
		for (RecentSession session : WalletDbManager.getInstance().loadRecentSessions()) {
			count += session.getNewArrivedCount();
		}
		TextView badge = (TextView) root.findViewById(R.id.navigationbar_home_badge);
		badge.setText(String.valueOf(count));
		// A zero total hides the badge rather than showing "0".
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void bindTabs() {
		if (root == null) {
			return;
		}
		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = root.findViewById(TAB_IDS[i]);
			tab.setOnTouchListener(pageJumper);
			// For example, nowPage 3 selects only index 2, the personal tab.
			tab.setSelected(i + 1 == nowPage);
		}
	}
}
