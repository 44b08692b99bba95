/*
 * Shows the user's red packets as cards in a horizontal ViewPager, loaded through RedPacketQuery
 * from an AsyncTask whose listener builds one RedPacketPresenter per TradeInfo and hands their
 * views to MyPagerAdapter. The first result set builds the adapter, while later results are put in
 * front of the existing presenter list and a new adapter is made over that same list. After each
 * build a negative page margin makes neighbouring cards overlap, and the current card is marked
 * selected and opaque while its neighbours are dimmed. The send and beg buttons each open a
 * session in BegSessionManager and pass its key to FriendsActivity under "OpKey". initListeners
 * uses the buttons and pager assigned in initData, so initData must run first.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList2;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request2.RedPacketQuery;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;

import java.util.ArrayList;
import java.util.List;

public class RedPacketsActivity extends GeneralStructuralActivity {

	private Button sendButton;
	private Button begButton;
	private ViewPager redPacketPager;
	private ProgressBar progressBar;

	@Override
	public void initView() {
		// Registers this activity with the shared AppState, once through each add method.
		AppState.getInstance().addBRpaActivity(this);
		AppState.getInstance().addSRpaActivity(this);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_redpackets);
		progressBar = (ProgressBar) findViewById(R.id.rp_loding_pb);
		( (TextView) findViewById( R.id.headtitleplus_titleText ) ).setText(
				R.string.title_my_redpacks );
		// The header back area finishes the activity through onKeyboardHidden.
		findViewById( R.id.headtitleplus_backParentLayout ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyboardHidden();
					}
				});

		redPacketPager = (ViewPager) findViewById(R.id.viewpager_redpackets);
		sendButton = (Button) findViewById(R.id.send_redpacket_redpackets);
		begButton = (Button) findViewById(R.id.beg_redpacket_redpackets);

			// onPreExecute shows the progress bar, doInBackground starts the query, and the
			// listener callbacks build or update the pager.
			new AsyncTask<Void,Void,Void>(){
				List<TradeInfo> tradeInfos;

				@Override
				protected void onPreExecute() {
					progressBar.setVisibility(View.VISIBLE);
				}

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				protected Void doInBackground(Void... params) {
					RedPacketQuery.queryRedPackets(
							RedPacketsActivity.this,
							new RedPacketQuery.RedPacketQueryListener() {

								@Override
								public void onRecordsReceived( TradeInfoList2 mP2PTradeRecords ) {
									hideProgressBar();
									// With no adapter yet this is the first load, so it is handled
									// the same way as a full refresh.
									if( redPacketPager.getAdapter() == null ) {
										onRecordsRefreshed(mP2PTradeRecords);
									}else {
										tradeInfos = mP2PTradeRecords
												.getTradeInfos();
										if ( tradeInfos != null && tradeInfos.size() > 0 ) {
											// This is the live list held by the current adapter,
											// so the insertions below change it in place before a
											// new adapter is built over it.
											final List<RedPacketPresenter> mRedPackets = ((MyPagerAdapter) redPacketPager
													.getAdapter())
													.getRedPackets();
											// newer records go to the front
											for ( TradeInfo info : tradeInfos ) {
												final RedPacketPresenter redpacket = new RedPacketPresenter(
														info, new RedPacketView(
														RedPacketsActivity.this),
														RedPacketsActivity.this, false, null);
												// Inserting each record at index 0 reverses the
												// batch, so records [A, B] added to [C] give [B, A,
												// C].
												mRedPackets.add(0, redpacket);
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													redPacketPager
															.setAdapter(new MyPagerAdapter(
																	mRedPackets));
													// Example: pager 1080 px wide with a 720 px card
													// gives space 360, so the margin is 360 * -1 / 4 =
													// -90 and the neighbouring cards overlap the current
													// one by 90 px.
													int space = redPacketPager
															.getWidth()
															- mRedPackets.get( 0 )
															.getView().getWidth();
													redPacketPager
															.setPageMargin(space
																	* -1 / 4);
													System.out
															.println(redPacketPager
																	.getWidth()
																	+ "-"
																	+ mRedPackets
																	.get(0)
																	.getView()
																	.getWidth());
													System.out.println(space
															* -1 / 4);
													// A limit equal to the page count keeps every page
													// instantiated on both sides, so a child view exists
													// for each card.
													redPacketPager
															.setOffscreenPageLimit(mRedPackets
																	.size());

													// setAlpha only exists from API 11, so dimming is
													// skipped on older devices while the selected state
													// below is still applied.
													if (isHoneycombOrLater()
															&& redPacketPager
															.getChildCount() > 0) {
														redPacketPager.getChildAt( 0 )
																.setAlpha(1.0f);
														if (redPacketPager
																.getChildCount() > 1)
															redPacketPager.getChildAt( 1 )
																	.setAlpha(0.3f);
													}

													if (redPacketPager
															.getChildCount() > 0) {
														redPacketPager.getChildAt( 0 )
																.setSelected(true);
														if (redPacketPager
																.getChildCount() > 1)
															redPacketPager.getChildAt( 1 )
																	.setSelected(false);
													}
												}
											});
										}
									}
								}

								@Override
								public void onRecordsRefreshed(
										TradeInfoList2 mP2PTradeRecords) {
									WalletLogger
											.logDebug("RED PACKETS NUM"
													+ ( mP2PTradeRecords.getTradeInfos() == null ? 0
													: mP2PTradeRecords.getTradeInfos().size() ));
									tradeInfos = mP2PTradeRecords
											.getTradeInfos();
									// A null or empty list shows the no-red-packet layout and
									// hides the pager instead of building an adapter.
									if ( tradeInfos == null || tradeInfos.size() == 0 ) {
										findViewById( R.id.layout_no_redpack )
												.setVisibility( View.VISIBLE );
										redPacketPager
												.setVisibility( View.GONE );
									} else {
										final List<RedPacketPresenter> mRedPackets = new ArrayList<RedPacketPresenter>();
										for ( TradeInfo info : tradeInfos ) {
											new RedPacketPresenter(info,new RedPacketView(RedPacketsActivity.this),RedPacketsActivity.this,false,null);
											final RedPacketPresenter redpacket = new RedPacketPresenter(info, new RedPacketView(RedPacketsActivity.this), RedPacketsActivity.this, false, null);
											mRedPackets.add( redpacket );
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Hides the progress bar here as well, since this
												// path can be reached directly from
												// onRecordsReceived.
												progressBar.setVisibility(View.GONE);
												findViewById( R.id.layout_no_redpack ).setVisibility( View.GONE );
												redPacketPager.setVisibility( View.VISIBLE );
												redPacketPager.setAdapter(new MyPagerAdapter(mRedPackets));
												int space = redPacketPager.getWidth()
														- mRedPackets.get( 0 )
														.getView().getWidth();
												// Same overlap as the incremental path: a quarter of
												// the width left over beside the first card, made
												// negative.
												redPacketPager.setPageMargin(space	* -1 / 4);
												System.out.println(redPacketPager.getWidth() + "-"+ mRedPackets.get(0).getView().getWidth());
												System.out.println(space * -1 / 4);
												redPacketPager.setOffscreenPageLimit(mRedPackets.size());
												if (isHoneycombOrLater() && redPacketPager.getChildCount() > 0) {
													redPacketPager.getChildAt( 0 ).setAlpha(1.0f);
													if (redPacketPager.getChildCount() > 1)
														redPacketPager.getChildAt( 1 ).setAlpha(0.3f);
												}
												if (redPacketPager.getChildCount() > 0) {
													redPacketPager.getChildAt( 0 ) .setSelected(true);
													if (redPacketPager.getChildCount() > 1)
														redPacketPager.getChildAt( 1 ).setSelected(false);
												}
											}
										});
									}
								}
							});
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Passes control to onLoadFinished, an empty hook, since all result handling
					// happens in the query listener.
					onLoadFinished(result);
				}

				protected void onLoadFinished(Void result) {
				}
			}.execute();
	}

	/**
	 * runOnUiThread lets this be called from any thread; the isShown check leaves an already
	 * hidden bar untouched.
	 */
	public void hideProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null
						&& progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The key returned for the new send session is what FriendsActivity receives under
				// "OpKey".
				String key = BegSessionManager.startSendSession(false );
				Intent i = new Intent(RedPacketsActivity.this,
						FriendsActivity.class);
				i.putExtra("OpKey", key);
				startActivity(i);
			}
		});
		begButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as sending, but it opens a beg session instead.
				String key = BegSessionManager.startBegSession();
				Intent i = new Intent(RedPacketsActivity.this,
						FriendsActivity.class);
				i.putExtra("OpKey", key);
				startActivity(i);
			}
		});

		// Keeps only the chosen card opaque and selected: position 0 updates only child 1, the
		// last position only the one before it, and any middle position both neighbours.
		redPacketPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			@SuppressLint("NewApi")
			public void onPageSelected(int position) {
				if (isHoneycombOrLater()) {
					redPacketPager.getChildAt( position ).setAlpha( 1.0f );
					if (position == 0) {
						redPacketPager.getChildAt( position + 1 ).setAlpha( 0.3f );
					} else if (position == redPacketPager.getChildCount() - 1) {
						redPacketPager.getChildAt( position - 1 ).setAlpha( 0.3f );
					} else {
						redPacketPager.getChildAt( position + 1 ).setAlpha( 0.3f );
						redPacketPager.getChildAt( position - 1 ).setAlpha( 0.3f );
					}
				}

				redPacketPager.getChildAt( position ).setSelected( true );
				if (position == 0) {
					redPacketPager.getChildAt( position + 1 ).setSelected( false );
				} else if (position == redPacketPager.getChildCount() - 1) {
					redPacketPager.getChildAt( position - 1 ).setSelected( false );
				} else {
					redPacketPager.getChildAt( position + 1 ).setSelected( false );
					redPacketPager.getChildAt( position - 1 ).setSelected( false );
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onMessage(int message) {

	}

	@Override
	public void onKeyboardHidden() {
		// Back navigation from the header ends up here and simply closes the screen.
		finish();
	}

	public static boolean isHoneycombOrLater() {
		// Can use static final constants like HONEYCOMB, declared in later
		// versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Pages are the presenters' own views, so each page's key object is that view itself.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private final List<RedPacketPresenter> mRedPackets;


		protected MyPagerAdapter( List<RedPacketPresenter> childViews) {
			mRedPackets = childViews;
		}


		@Override
		public int getCount() {
			WalletLogger.logDebug("mRedPackets.size() : "+mRedPackets.size());
			// The count follows the shared list, which may have grown through getRedPackets.
			return mRedPackets.size();
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays owned by its presenter, so instantiateItem can add it to the
			// container again later.
			container.removeView((View) object);
		}


		@Override
		public int getItemPosition(Object object) {

			// The default reports every item as unchanged, so new records reach the screen by
			// setting a new adapter rather than through change notifications.
			return super.getItemPosition(object);
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the presenter's existing view rather than inflating a new one for each page.
			View v = mRedPackets.get(position).getView();
			container.addView(v);
			return v;
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the very view it added.
			return view == object;
		}

		/**
		 * Hands out the adapter's own list, not a copy, so callers that change it change the pages
		 * this adapter reports.
		 */
		public List<RedPacketPresenter> getRedPackets() {
			return mRedPackets;
		}
	}
}
