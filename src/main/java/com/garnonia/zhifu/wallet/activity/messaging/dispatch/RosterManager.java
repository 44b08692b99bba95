/*
 * Keeps the signed-in account's contact roster and public-account list in memory, mirrors both to
 * the local database, and runs request/reply exchanges over the XMPP connection. Incoming packets
 * reach onPacket. It first hands any packet whose ID has a registered binding to that binding's
 * processor. Otherwise it merges roster pushes into the list and map, sends a follow-up info
 * query, saves the merged roster and fires the ready and changed listeners. Each outgoing query or
 * token request registers a one-shot PacketFilter keyed by the request's packet ID, plus a
 * 30-second timeout posted on a main-looper Handler. A shared filters list tells the filter and
 * the timeout whether a reply has already been handled. The instance monitor guards the roster
 * collections, and a separate lock guards the set of lookups in flight.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import android.os.Handler;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.VoipController;
import com.garnonia.zhifu.wallet.activity.net.xmpp.IqPacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PacketFilter;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PublicMaster;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PublicIQ;
import org.jivesoftware.smack.packet.RequestTokenIQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.VideoTalkIQ;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Receives packets as a DefaultPacketListener, using the inherited handlers map for replies bound
 * by packet ID. It also exposes the cached roster and public accounts to callers, with readiness
 * flags and Runnable listeners.
 */
public class RosterManager extends DefaultPacketListener {
	
	/**
	 * Delivers the single profile fetched by getRosterMemberByJid when the cache misses, or the
	 * error from that fetch.
	 */
	public static interface RosterMemberCallback{
		public void onRosterMember(UserProfile  mRosterMember);
		
		public void onError(Exception e);
	}
	
	/**
	 * Receives the phone-to-nickname map built by queryNicknamesByPhones. It receives null when no
	 * phones were given or when the query failed.
	 */
	public static interface PhoneNicknameCallback{

		public void onResult(HashMap<String, String> nicknames);
	}
	
    /**
     * Guards only gettingJids. The roster collections use the instance monitor instead, so the two
     * locks are never needed together.
     */
    private Object lock = new Object();
	/**
	 * Holds the bare user names (the text before '@') that have a lookup in flight. The stored
	 * value is always false; only the presence of a key is tested.
	 */
	private HashMap<String, Boolean> gettingJids = new HashMap<String, Boolean>();
	
	/**
	 * Each list runs its Runnables in insertion order on whatever thread raises the event. The add
	 * methods skip a callback that is already present by equals.
	 */
	private ArrayList<Runnable> membersChangedListeners = new ArrayList<Runnable> ();
	private ArrayList<Runnable> membersReadyListeners = new ArrayList<Runnable> ();
	private ArrayList<Runnable> nicknameUpdatedListeners = new ArrayList<Runnable> ();
	private ArrayList<Runnable> spareListeners = new ArrayList<Runnable> ();
	private ArrayList<Runnable> publicAccountsListeners = new ArrayList<Runnable> ();
	
	/**
	 * Becomes true after the first roster push has been merged and its follow-up query has
	 * finished, or when a push changed nothing. clearRoster resets it.
	 */
	private boolean rosterReady = false;
	/**
	 * Set only when the query for the account's own nickname returns exactly one row.
	 */
	private boolean nicknameReady = false;
	private boolean publicAccountsReady = false;
	
	/**
	 * The list keeps the roster order and is what gets saved. The map is keyed by the bare name,
	 * e.g. "alice@host/res" gives "alice". getRosterMemberByJid can also add map entries that
	 * never enter the list.
	 */
	private ArrayList<UserProfile> rosterMembers = new ArrayList<UserProfile> ();
	private HashMap<String, UserProfile> rosterMemberMap = new HashMap<String, UserProfile>();
	/**
	 * Replaced wholesale each time a GETLIST reply arrives in onPacket.
	 */
	private ArrayList<AccountInfo2> publicAccounts = new ArrayList<AccountInfo2> ();
	
	/**
	 * Result of requestDownloadToken or requestUploadToken. onError receives either a "Timeout"
	 * exception or the send failure.
	 */
	public static interface TokenCallback{
		
		public void onToken(RequestTokenIQ  token);
		
		public void onError(Exception e);
	}
	
	/**
	 * Result of queryRosterInfo. onError receives "Not connected", "Timeout", a send failure, or
	 * "RosterMemberInfo null".
	 */
	public static interface RosterQueryCallback{
		
		public void onResult(List<RosterPacket.RosterInfo>  rosterMemberInfos);
		
		public void onError(Exception e);
	}
	
	/**
	 * Created lazily on the main looper by the first request. From then on, every timeout post and
	 * removeCallbacks call goes through that one queue.
	 */
	private Handler timeoutHandler = null;
	
	/**
	 * Receives error-type IQs that no binding consumed, and every VideoTalkIQ.
	 */
	private ArrayList<IqNotifier> iqNotifiers = new ArrayList<IqNotifier> ();
	
    /**
     * Replaces the list with the database copy but adds into the existing map without clearing it,
     * so older keys survive unless overwritten. No ready flag is set here and no listener fires.
     */
    public void loadRosterFromDb(){
    	synchronized (this) {
        	rosterMembers = (ArrayList<UserProfile>)WalletDbManager.getInstance().loadRosterMembers();
        	for(UserProfile rm : rosterMembers){
        		rosterMemberMap.put(rm.getJid().split("@")[0], rm);
        	}
        	publicAccounts = (ArrayList<AccountInfo2>)WalletDbManager.getInstance().loadPublicAccounts();
		}
    	WalletLogger.logDebug("Load roster members from DB, count " + rosterMembers.size());
    	resetPrefix(null);
    	
    }
    
    /**
     * Empties the collections and drops all three flags inside one monitor block. The changed
     * listeners run only after the lock is released.
     */
    public void clearRoster(){
    	WalletLogger.logDebug("Clear Roster Members when logout.");
    	synchronized (this) {
         	rosterMembers.clear();
         	rosterMemberMap.clear();
         	publicAccounts.clear();
         	
         	rosterReady = false;
         	nicknameReady = false;
         	publicAccountsReady = false;
		}
    	notifyMembersChanged();
    }
    
	/**
	 * Handling runs in this order: the kicked-out check, then an ID-bound processor, then
	 * type-specific handling for packets no processor consumed.
	 */
	@Override
	public void onPacket(Packet packet) {
		
		XMPPError error = packet.getError();
		// A 409 error code on any packet triggers kicked-out handling. The packet still goes
		// through the rest of this method.
		if (error != null) {
			if(error.getCode() == 409){
				AppUtils.handleKickedOut();
			}
		}
		
		
		boolean processed = false;
		// Handle packet according to its ID
		String id = packet.getPacketID();
		// A binding is used once and removed even when the packet's class does not match. In that
		// case the packet falls through to the generic handling below, and no later reply with
		// that ID can reach the processor.
		if (!id.equals("ID_NOT_AVAILABLE")&&handlers.containsKey(id)) {
			DefaultPacketListener.ResponseBinding binding = handlers.get(id);			
			// If specified, respect the class requirements for response
			if ((binding.getResponseClass() != null)&&(binding.getResponseClass().isInstance(packet)&&(binding.getResponseProcessor() != null))) {
				binding.getResponseProcessor().onPacket(packet);
				processed = true;
			}		
			handlers.remove(id);
		}
		
		if(!processed){
			WalletLogger.logDebug("Iq Holder Got Msg: " + packet.getClass().toString());
			
			// Error IQs go to the notifiers and then still pass through the type checks below.
			if((packet instanceof IQ)&&
					(((IQ) packet).getType() == IQ.Type.ERROR)){
				notifyIq((IQ)packet);
			}
			
			
			if(packet instanceof RosterPacket){
				RosterPacket rosterPacket = (RosterPacket)packet;
				WalletLogger.logDebug("Got RosterPacket with type " + rosterPacket.getRpType().toString());
				// Only non-QUERYUSER roster packets, i.e. item pushes, are merged here.
				if(!rosterPacket.getRpType().equals(RosterPacket.RosterPacketType.QUERYUSER)){
					Collection<RosterPacket.Item> items = ((RosterPacket) packet).getRosterItems();
					// With no logged-in user the push is dropped before anything is merged.
					if(AppState.getInstance().getLoggedInUser() == null){
						return;
					}
					// Captured so that the asynchronous callbacks below can discard their results
					// if a different account has logged in meanwhile.
					final String currUser = AppState.getInstance().getLoggedInUser().getAccount();
					int new_count = 0, update_count = 0;
					// Collects the bare names that changed, separated by ';', e.g. "alice;bob;".
					// This string becomes the value of the follow-up info query.
					StringBuilder sb = new StringBuilder();
					WalletLogger.logDebug("Before update rostermember from iq msg, count is " + rosterMembers.size());
					synchronized (this) {
						for (RosterPacket.Item item : items) {
							UserProfile  rm  = createRosterMember(item);					
							
							// Items without a JID are skipped and are not counted.
							if(rm.getJid() != null){
								String jid = rm.getJid().split("@")[0];
								// A bare name not yet in the map is appended to both the list and
								// the map and counted as new.
								if(rosterMemberMap.get(jid) == null){
									sb.append(jid);
									sb.append(";");
								
									rosterMembers.add(rm);
									rosterMemberMap.put(jid, rm);
									new_count ++;
									continue;
								}
																
								// The list is searched by full JID equality. If the map holds the
								// bare name but no list entry has exactly this JID, for example
								// after a different resource or after a getRosterMemberByJid
								// entry, nothing is updated and the name is not queued.
								UserProfile  rmToupdate = findRosterMember(rm.getJid());
								if(rmToupdate != null){
									sb.append(jid);
									sb.append(";");
									
									// Copies the push fields onto the existing object in place.
									// The email, album URL and customer ID from earlier info
									// queries are kept.
									rmToupdate.setName(rm.getName());
									rmToupdate.setRealName(rm.getRealName());	
									rmToupdate.setSubscription(rm.getSubscription());
									rmToupdate.setPhoneNum(rm.getPhoneNum());
									rmToupdate.setGroup(rm.getGroup());
									rosterMemberMap.put(jid, rmToupdate);
									update_count ++;
								}
							}
						}
					}
					WalletLogger.logDebug("Iq Holder got Member List New Count for Query: " + new_count);
					WalletLogger.logDebug("Iq Holder got Member List Update Count: " + update_count);
					
					// Myself's nickname also comes from here
					if(!rosterReady){
						if(XmppConnectionManager.getInstance(null).getConnection() != null){
							PacketRouter.getInstance().getConnectionListener().queryRosterInfo(
									"username", XmppConnectionManager.getInstance(null).getConnection().getUser(), 
								
									new RosterQueryCallback(){

										@Override
										public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
											
											WalletLogger.logDebug("Query My Nickname List return count " + rosterMemberInfos.size());

											// Only a reply with exactly one row is applied.
											if(rosterMemberInfos.size() != 1){
												WalletLogger.logWarning("No Effective RosterQuery result.");
											}
											else{
												if(AppState.getInstance().getLoggedInUser() == null){
													WalletLogger.logWarning("No user exists, maybe logout. Ignore my nickname query info");
													return;
												}
												String curr = AppState.getInstance().getLoggedInUser().getAccount();
												// Drops the reply if the account that sent the query
												// is no longer the one logged in.
												if((curr == null) || (!curr.equals(currUser))){
													WalletLogger.logWarning("User changed from " + currUser + " to " + curr + 
													" Ignore my nickname query info");
													return;
												}
												
												RosterPacket.RosterInfo info = rosterMemberInfos.get(0);
												WalletLogger.logDebug("Query My nickname got " + info.getNickName());
												User loggedInUser = AppState.getInstance()
														.getLoggedInUser();									
												loggedInUser.setNickname(info.getNickName());
												SecureDbHelper.getInstance().saveUser(
														loggedInUser);	
												// The flag is set before the listeners run, so a
												// listener that checks isNicknameReady sees true.
												nicknameReady = true;
												notifyNicknameUpdated();
															
											}
						
										}

										@Override
										public void onError(Exception error) {
											WalletLogger.logWarning("Query my RosterMember get exception " + error.getClass().toString());
										}
									
									});
						}
						
						// Called whether or not a connection existed above;
						// requestPublicAccountList checks the connection itself.
						requestPublicAccountList();
					}
					
					// A follow-up query is sent only when this push added or updated at least one
					// member.
					if((update_count != 0) || (new_count != 0)){
						PacketRouter.getInstance().getConnectionListener().queryRosterInfo(
																						"username",
																						sb.toString(), 
							
								new RosterQueryCallback(){

									@Override
									public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
										WalletLogger.logDebug("Query Roster List return count " + rosterMemberInfos.size());

										// An empty reply stores nothing, fires no listener and
										// leaves rosterReady false.
										if(rosterMemberInfos.size() == 0){
											WalletLogger.logDebug("No Effective RosterQuery result.");
										}
										else{
											// Overlays only non-empty fields, matched by the
											// reply's user name against the bare-name keys. This
											// loop runs before the account check and outside the
											// monitor.
											for(RosterPacket.RosterInfo info : rosterMemberInfos){
												String jid = info.getUserName();
												UserProfile rm = rosterMemberMap.get(jid);
												if(rm != null){
													if((info.getNickName()!=null) && !info.getNickName().equals("")){
														rm.setName(info.getNickName());
													}
													if((info.getEmail()!=null)&& !info.getEmail().equals("")){
														rm.setEmail(info.getEmail());
													}
													if((info.getAlbumUrl()!= null)&& !info.getAlbumUrl().equals("")){
														rm.setAlbumUrl(info.getAlbumUrl());
													} 
													if((info.getMobilePhone()!=null)&& !info.getMobilePhone().equals("")){
														rm.setPhoneNum(info.getMobilePhone());
													}
													if((info.getRealName()!=null)&& !info.getRealName().equals("")){
														rm.setRealName(info.getRealName());
													}
													if((info.getCustomid()!= null)&& !info.getCustomid().equals("")){
														rm.setCustomerId(info.getCustomid());
													}
													
													WalletLogger.logDebug("Updated roster memberinfo for "+jid+" name " + rm.getName() + " realname " + rm.getRealName()
														+ " phone " + rm.getPhoneNum() + " customId " + rm.getCustomerId()
														+ " albumUrl " + rm.getAlbumUrl());
												}
											}
											
											// If the account changed after the fields were
											// applied, saving and all notifications are skipped.
											if(AppState.getInstance().getLoggedInUser() == null){
												WalletLogger.logWarning("No user exists, maybe logout. Ignore rostermember query info");
												return;
											}
											String curr = AppState.getInstance().getLoggedInUser().getAccount();
											if((curr == null) || (!curr.equals(currUser))){
												WalletLogger.logWarning("User changed from " + currUser + " to " + curr + 
												" Ignore rostermember query info");
												return;
											}

											// tmpReady holds the state from before this reply, so
											// notifyMembersReady fires only for the query that
											// first makes the roster ready. The group listener is
											// told before the database write.
											boolean tmpReady = rosterReady;
											
											if(!rosterReady){
												rosterReady = true;
												PacketRouter.getInstance().getGroupListener().tellMeRosterMemberReady();
											}
											WalletLogger.logDebug("Got Members Count " + rosterMembers.size());
								            // The stored roster is cleared and then rewritten from
								            // the full list. If saving throws, the stack trace is
								            // printed and the listeners below still run.
								            WalletDbManager.getInstance().clearRosterMembers();
								            try {
												WalletDbManager.getInstance().saveRosterMembers(rosterMembers);
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											WalletLogger.logDebug("To write to Db " + rosterMembers.size());
								            

											if(!tmpReady){
												rosterReady = true;
												notifyMembersReady();
											}
											
											// Changed listeners fire after every reply with rows
											// that passed the account check, including the first.
											notifyMembersChanged();

										}
										
									}

									@Override
									public void onError(Exception error) {
										// On query failure only the changed listeners fire;
										// rosterReady stays as it was.
										WalletLogger.logDebug("Query RosterMember info get exception " + error.getClass().toString());
										
										notifyMembersChanged();
									}
								
								});
					} else{
							WalletLogger.logDebug("No Effective RosterItem for it. but rosterMembers are ready, too");
						
							// A push with nothing new or updated marks the roster ready directly,
							// without a query.
							if(!rosterReady){
								rosterReady = true;
								notifyMembersReady();
							}									
						} 
					
				}
				
			} else if (packet instanceof PublicIQ){
				PublicIQ publicIq = (PublicIQ)packet;
				// Only GETLIST replies are handled; other PublicIQ types are ignored.
				if(publicIq.getpType()== PublicIQ.PublicIQType.GETLIST){
					Collection<PublicIQ.PublicItem> items = ((PublicIQ) packet).getPublicItems();
					if(items == null) items = new ArrayList<PublicIQ.PublicItem>(); // an empty list comes as null
					WalletLogger.logDebug("Get PublicIQ from " + publicIq.getFrom());
					if(items.size() == 0){
						WalletLogger.logDebug("No public account from server.");
					}
					
					// Clearing and each add take the lock separately, so a getPublicAccounts call
					// made in between returns a partial list.
					synchronized (this) {
						publicAccounts.clear();
					}
					
					for (PublicIQ.PublicItem item : items) {
						AccountInfo2 pa = new AccountInfo2();				
						pa.setAccId(item.getAccId());
						pa.setAccDesc(item.getAccDesc());
						pa.setAccName(item.getAccName());
						pa.setAccAlbumUrl(item.getAlbumUrl());
						synchronized (this) {
							publicAccounts.add(pa);						
						}


					}

                    resetPrefix(publicIq.getFrom());
					
					// The flag is set before the database write. Listeners are notified even if
					// saving failed.
					publicAccountsReady = true;
					WalletDbManager.getInstance().clearPublicAccounts();
					try {
						WalletDbManager.getInstance().savePublicAccounts(publicAccounts);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					notifyPublicAccountsUpdated();
				}
				
			} else if(packet instanceof VideoTalkIQ){
				// VoipController.init runs before the notifiers for every VideoTalkIQ received.
				VoipController.init();
				notifyVideoTalk((VideoTalkIQ) packet);
			}
		}

	}

	private void resetPrefix(String packetFrom) {
	}

/**
 * Linear scan comparing full JIDs; it returns the first match or null. It takes no lock itself,
 * and its caller in onPacket already holds the monitor.
 */
private UserProfile findRosterMember(String jid) {
		UserProfile rosterMember = null;
		
        for(UserProfile rm : rosterMembers){
			if((rm.getJid()!= null)&&rm.getJid().equals(jid)){
				rosterMember =  rm;
				break;
			}
		}
		return rosterMember;
	}

	@Override
	public int getChannelType() {
		return 1;
	}

    /**
     * On a hit it returns the cached profile at once; listener is not called. The full string is
     * tried first, then the bare name: "bob@host" tries "bob@host", then "bob". On a miss with a
     * listener it starts an asynchronous query and returns null, and the profile comes later
     * through the listener. On a miss without a listener it simply returns null.
     */
    public UserProfile getRosterMemberByJid(final String jid_in, final RosterMemberCallback listener){
        UserProfile rosterMember = null;

        if((jid_in != null) && !jid_in.equals("")){
            rosterMember = rosterMemberMap.get(jid_in);
            if(rosterMember == null)
            {
                rosterMember = rosterMemberMap.get(jid_in.split("@")[0]);
            }

            if((rosterMember == null) && (listener != null)){
                // Check whether we are geting jids already
                final String jid = jid_in.split("@")[0];
                // While a lookup for the same bare name is in flight, a second call returns null
                // at once, and its listener is never called.
                synchronized (lock) {
                    if(gettingJids.containsKey(jid)){
                        WalletLogger.logDebug("getRosterMemberByJid "+ jid + " Is getting, do not reenter");
                        return null;
                    } else{
                        gettingJids.put(jid, false);
                    }
                }

                // queryRosterInfo trims a "username" value to the bare name itself.
                queryRosterInfo("username", jid_in, new RosterQueryCallback(){

                    @Override
                    public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
                        // When the reply does not have exactly one row, the in-flight mark is
                        // cleared but neither listener method is called.
                        if(rosterMemberInfos.size() != 1){
                            WalletLogger.logWarning("No Effective RosterQuery result in ByJid.");
                            synchronized (lock) {
                                gettingJids.remove(jid);
                            }
                        }
                        else{
                            RosterPacket.RosterInfo info = rosterMemberInfos.get(0);
                            UserProfile mRosterMember = new UserProfile();
                            mRosterMember.setJid(info.getUserName());
                            mRosterMember.setName(info.getNickName());
                            mRosterMember.setAlbumUrl(info.getAlbumUrl());
                            mRosterMember.setRealName(info.getRealName());
                            mRosterMember.setPhoneNum(info.getMobilePhone());
                            synchronized (RosterManager.this) {
                                // Stored under jid_in exactly as passed, possibly a full JID. It
                                // is not added to rosterMembers, so it never appears in
                                // getBothRosterMembers or in the database.
                                rosterMemberMap.put(jid_in, mRosterMember);
                            }
                            synchronized (lock) {
                                gettingJids.remove(jid);
                            }
                            // Runs after both locks are released, on the thread that delivered the
                            // reply.
                            listener.onRosterMember(mRosterMember);
                        }

                    }

                    @Override
                    public void onError(Exception error) {
                        WalletLogger.logWarning("Query rostermeber by Jids get exception " + error.getClass().toString());
                        synchronized (lock) {
                            gettingJids.remove(jid);
                        }
                        listener.onError(error);

                    }

                });

            }
        }

        return rosterMember;
    }

	/**
	 * These add and remove methods take no lock. The notify methods iterate the live list, so a
	 * callback must not add or remove listeners of the list that is currently running it.
	 */
	public void addMembersChangedListener(Runnable callback){
		if(membersChangedListeners.indexOf(callback) < 0){
			membersChangedListeners.add(callback);
		}
	}
	
	public void removeMembersChangedListener(Runnable callback){
		membersChangedListeners.remove(callback);
	}
	
	public void addMembersReadyListener(Runnable callback){
		if(membersReadyListeners.indexOf(callback) < 0){
			membersReadyListeners.add(callback);
		}
	}
	
	public void removeMembersReadyListener(Runnable callback){
		membersReadyListeners.remove(callback);
	}
	
	public void addPublicAccountsListener(Runnable callback){
		if(publicAccountsListeners.indexOf(callback) < 0){
			publicAccountsListeners.add(callback);
		}
	}
	
	public void removePublicAccountsListener(Runnable callback){
		publicAccountsListeners.remove(callback);
	}
	
	public void addNicknameUpdatedListener(Runnable callback){
		if(nicknameUpdatedListeners.indexOf(callback) < 0){
			nicknameUpdatedListeners.add(callback);
		}
	}
	
	public void removeNicknameUpdatedListener(Runnable callback){
		nicknameUpdatedListeners.remove(callback);
	}
	
	/**
	 * Returns a new list holding only members whose subscription equals "both"; members with a
	 * null subscription are left out. The list is a new one but the profile objects are shared.
	 */
	public synchronized ArrayList<UserProfile> getBothRosterMembers(){
		ArrayList<UserProfile> results =  new ArrayList<UserProfile>();
		for(UserProfile rm : rosterMembers){
			if((rm.getSubscription()!= null) && rm.getSubscription().equals("both")){
				results.add(rm);
			}
		}
        return results;
	}
	
	/**
	 * A shallow copy, so callers can iterate it without holding the monitor; the account objects
	 * are shared.
	 */
	public synchronized ArrayList<AccountInfo2> getPublicAccounts(){
		ArrayList<AccountInfo2> results =  new ArrayList<AccountInfo2>();
		for(AccountInfo2 pa : publicAccounts){
				results.add(pa);
		}
        return results;
	}
	
	/**
	 * Takes no lock. It returns the first account whose ID matches, or null for a null or empty id
	 * or when nothing matches.
	 */
	public AccountInfo2 getPublicAccountById(String id){
		AccountInfo2 result = null;
		if((id != null) && !id.equals("")){
		   for(AccountInfo2 pa : publicAccounts){
			   if((pa.getAccId() != null) && pa.getAccId().equals(id))
				   return pa;
		   }
		}
		
		return result;
	}
	
	/**
	 * Runs each non-null callback in turn on the caller's thread; an exception in one callback
	 * stops the rest.
	 */
	private void notifyMembersChanged(){
		for(Runnable callback : membersChangedListeners){
			if(callback != null){
				callback.run();
			}
		}
	}
	
	private void notifyMembersReady(){
		for(Runnable callback : membersReadyListeners){
			if(callback != null){
				callback.run();
			}
		}
	}
	
	private void notifyNicknameUpdated(){
		for(Runnable callback : nicknameUpdatedListeners){
			if(callback != null){
				callback.run();
			}
		}
	}
	
    /**
     * The readiness getters read the flags without synchronization.
     */
    public boolean isRosterReady(){
    	return this.rosterReady;
    }
    
    public boolean isNicknameReady(){
    	return this.nicknameReady;
    }
    
    public boolean isPublicAccountsReady(){
    	return this.publicAccountsReady;
    }
	
	private void notifyPublicAccountsUpdated(){
		for(Runnable callback : publicAccountsListeners){
			if(callback != null){
				callback.run();
			}
		}
	}
	
	/**
	 * Builds a DOWNLOAD request item from the file type, style and resource info. The filter is
	 * registered under the new IQ's packet ID before the send, so an immediate reply can still be
	 * matched.
	 */
	public void requestDownloadToken(RequestTokenIQ.FileType fType, String resInfoByQiniu,
			final TokenCallback mIqReslistener, RequestTokenIQ.StyleType sType) {
		
		WalletLogger.logDebug("file down getResourceUrl");
		RequestTokenIQ.RequestItem item = new RequestTokenIQ.RequestItem(RequestTokenIQ.TokenType.DOWNLOAD,fType,null,sType,resInfoByQiniu);
		RequestTokenIQ  mRequestTokenIQ = new RequestTokenIQ();
		WalletLogger.logDebug("mRequestTokenIQ id"+mRequestTokenIQ.getPacketID());
		// Shared by the filter and the timeout: it is non-empty only until the reply is handled or
		// the send fails.
		final ArrayList<PacketFilter> filters = new ArrayList<PacketFilter>();
		final Runnable timeoutRunnable = new Runnable(){

			@Override
			public void run() {
				// Reports "Timeout" only if no reply has been handled. This runnable does not
				// unregister the filter.
				if(filters.size() > 0){
					
					mIqReslistener.onError(new Exception("Timeout"));
				}
			}
			
		};
		
		PacketFilter mXMPPPacketFilter = new PacketFilter(mRequestTokenIQ.getPacketID()) {
			
			@Override
			public void handlePacket(Packet packet) {
				WalletLogger.logDebug("come in getResourceUrl");
				// Unregisters itself and cancels the timeout before delivering the reply, so the
				// timeout cannot also report an error.
				if(filters.size() == 1){
					IqPacketListener.removeFilter(filters.get(0));
				}
				filters.clear();
				timeoutHandler.removeCallbacks(timeoutRunnable);

				if((packet instanceof RequestTokenIQ)){
					RequestTokenIQ  mRequestTokenIQ = (RequestTokenIQ) packet;
					// A reply without an item calls neither callback method.
					if(mRequestTokenIQ.getItem()!=null){
						WalletLogger.logDebug("mRequestTokenIQ:"+mRequestTokenIQ.toResultXML());
						WalletLogger.logDebug("Got file token: " + (mRequestTokenIQ.getItem().getToken() != null));
						mIqReslistener.onToken(mRequestTokenIQ);
					
					}
					
				}
			}
		};
		
		IqPacketListener.addFilter(mXMPPPacketFilter);	
		filters.add(mXMPPPacketFilter);
		if(timeoutHandler == null){
			timeoutHandler = new Handler(MyApp.getInstance().getMainLooper());
		}
		timeoutHandler.postDelayed(timeoutRunnable, 30 * 1000);
			
		XmppConnectionManager mXmppManager= XmppConnectionManager.getInstance(null);
		// Without a manager or connection nothing is sent, the filter stays registered, and the
		// callback hears "Timeout" after 30 seconds.
		if (mXmppManager != null) {
			XMPPConnection  mXMPPConnection = mXmppManager.getConnection();
			if (mXMPPConnection!=null) {
				try {
					mXMPPConnection.getFileToken(mRequestTokenIQ,item);
				} catch (XMPPException e1) {
					WalletLogger.logWarning(e1.getMessage());
					IqPacketListener.removeFilter(mXMPPPacketFilter);
					filters.clear();
					timeoutHandler.removeCallbacks(timeoutRunnable);
				    
					mIqReslistener.onError(e1);
				}
			}
		}

	}

	/**
	 * Follows the same filter and timeout pattern as requestDownloadToken, with an UPDOWNLOAD
	 * item, an empty style and no resource info. Every RequestTokenIQ reply is passed to onToken.
	 */
	public void requestUploadToken(RequestTokenIQ.FileType mFileType,
			final TokenCallback mIqlistener) {
		RequestTokenIQ.RequestItem item = new RequestTokenIQ.RequestItem(RequestTokenIQ.TokenType.UPDOWNLOAD,mFileType,null,"",null);
		WalletLogger.logDebug("doUpLoad getResourceKey");
		RequestTokenIQ  mRequestTokenIQ = new RequestTokenIQ();
		final ArrayList<PacketFilter> filters = new ArrayList<PacketFilter>();
		final Runnable timeoutRunnable = new Runnable(){

			@Override
			public void run() {
				if(filters.size() > 0){
					mIqlistener.onError(new Exception("Timeout"));
				}
			}
			
		};
		
		PacketFilter mXMPPPacketFilter = new PacketFilter(mRequestTokenIQ.getPacketID()) {
			
			@Override
			public void handlePacket(Packet packet) {
				WalletLogger.logDebug("doUpLoad getResourceUrl packet:"+packet.getXmlns());
				if(filters.size() == 1){
					IqPacketListener.removeFilter(filters.get(0));
				}
				filters.clear();
				timeoutHandler.removeCallbacks(timeoutRunnable);

				if((packet instanceof RequestTokenIQ)){
					RequestTokenIQ  mRequestTokenIQ = (RequestTokenIQ) packet;
					WalletLogger.logDebug("Got file token: " + (mRequestTokenIQ.getItem().getToken() != null));
					mIqlistener.onToken(mRequestTokenIQ);
				}
				
			}
		};
		
		IqPacketListener.addFilter(mXMPPPacketFilter);	
		filters.add(mXMPPPacketFilter);
		if(timeoutHandler == null){
			timeoutHandler = new Handler(MyApp.getInstance().getMainLooper());
		}
		timeoutHandler.postDelayed(timeoutRunnable, 30 * 1000);
			
		WalletLogger.logDebug("doUpLoad getmXmppManager mXMPPConnection");
		XmppConnectionManager mXmppManager= XmppConnectionManager.getInstance(null);
		if (mXmppManager != null) {
			XMPPConnection  mXMPPConnection = mXmppManager.getConnection();
			if (mXMPPConnection!=null) {
				try {
					WalletLogger.logDebug("doUpLoad getFileToken");
					mXMPPConnection.getFileToken(mRequestTokenIQ,item);
				} catch (XMPPException e1) {
					WalletLogger.logWarning(e1.getMessage());
					IqPacketListener.removeFilter(mXMPPPacketFilter);
					filters.clear();
					timeoutHandler.removeCallbacks(timeoutRunnable);

					mIqlistener.onError(e1);
					e1.printStackTrace();
				}
			}
		}

	}
    

	
	/**
	 * For the "heartid", "pay" and "username" types the value is cut at the first '@':
	 * "alice@host/res" becomes "alice". Other types, such as "mobilephone", pass the value
	 * unchanged.
	 */
	public void queryRosterInfo(String type, String value, final RosterQueryCallback mIqlistener) {
		if(type.equals("heartid") || type.equals("pay")
                || type.equals("username"))
		{
			value = value.split("@")[0];
		}

		XmppConnectionManager mXmppManager= XmppConnectionManager.getInstance(null);
		// With no connection, onError is called synchronously on the caller's thread and nothing
		// is registered.
		if (mXmppManager == null || mXmppManager.getConnection() == null) {
			mIqlistener.onError(new Exception("Not connected"));
			return;
		}
		if (mXmppManager != null) {
			XMPPConnection  mXMPPConnection = mXmppManager.getConnection();
			if (mXMPPConnection!=null) {
				
				// A Roster built on the connection sends the query; the packet's ID keys the reply
				// filter.
				Roster roster = new Roster(mXMPPConnection);   
                final RosterPacket packet = new RosterPacket();  
                final ArrayList<PacketFilter> filters = new ArrayList<PacketFilter>();
				final Runnable timeoutRunnable = new Runnable(){

					@Override
					public void run() {
						WalletLogger.logDebug("QueryFriend timeout called");
						// Unlike the token requests, this timeout also unregisters the filter, so
						// a late reply is ignored.
						if(filters.size() > 0){
                            WalletLogger.logDebug("QueryFriend no response came");
                            IqPacketListener.removeFilter(filters.get(0));
                            filters.clear();
							mIqlistener.onError(new Exception("Timeout"));
						}
					}
					
				};
                
                PacketFilter queryFilter = new PacketFilter(packet.getPacketID()) {
    				
    				@Override
    				public void handlePacket(Packet packet) {
    					if(filters.size() == 1){
    						IqPacketListener.removeFilter(filters.get(0));
    					}
    					filters.clear();
    					timeoutHandler.removeCallbacks(timeoutRunnable);

    					// The cast assumes the reply with this ID is a RosterPacket.
    					RosterPacket rosterPacket =(RosterPacket) packet;
    					List<RosterPacket.RosterInfo> rosterMemberInfos = rosterPacket.getRosterInfo();
    					if(rosterMemberInfos == null){
    						Exception exception = new Exception("RosterMemberInfo null");
    						mIqlistener.onError(exception);
    					}
    					else{
    						WalletLogger.logDebug("-----Query member size : "+rosterMemberInfos.size());
    						// Called on the thread that delivered the packet, after the filter has
    						// been removed and the timeout cancelled.
    						mIqlistener.onResult(rosterMemberInfos);
    						WalletLogger.logDebug("-----Query items size : "+(((RosterPacket) packet).getRosterItemCount()));
    						
    						WalletLogger.logDebug("-----Query member info successfully");
    					}
    					
    				}
    			};
    			
    			IqPacketListener.addFilter(queryFilter);
    			filters.add(queryFilter);
    			if(timeoutHandler == null){
    				timeoutHandler = new Handler(MyApp.getInstance().getMainLooper());
    			}
    			timeoutHandler.postDelayed(timeoutRunnable, 30 * 1000);
				try {
					roster.queryUserInfo(packet,type,value);
				} catch (XMPPException e1) {
					IqPacketListener.removeFilter(queryFilter);
					filters.clear();
					timeoutHandler.removeCallbacks(timeoutRunnable);

					mIqlistener.onError(e1);
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null or empty input gets onResult(null) synchronously. Phones are joined with ';', e.g.
	 * "p1;p2;". The result map is keyed by the phone as the server returns it; a repeated phone
	 * keeps the later nickname, and rows without a phone are skipped. A failed query also yields
	 * null, so callers cannot tell it apart from empty input.
	 */
	public void queryNicknamesByPhones(ArrayList<String> mPhones, final PhoneNicknameCallback callback){

		if((mPhones == null) || (mPhones.size() == 0)){
			callback.onResult(null);
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for(String phone: mPhones){
			sb.append(phone);
			sb.append(";");
			
		}
		
		final HashMap<String, String> results = new HashMap<String, String>();
		
		queryRosterInfo("mobilephone", sb.toString(), new RosterQueryCallback(){

			@Override
			public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
				for(RosterPacket.RosterInfo info : rosterMemberInfos){
					if((info.getMobilePhone() != null) && !info.getMobilePhone().equals("")){
						results.put(info.getMobilePhone(), info.getNickName());
					}
					WalletLogger.logDebug("Get nickname for mobile phone " + info.getMobilePhone() + " nickname " 
							+ info.getNickName());
				}

				callback.onResult(results);
			}

			@Override
			public void onError(Exception error) {
				WalletLogger.logWarning("Query MobilePhones get exception " + error.getClass().toString());
				callback.onResult(null);
			}
			
		});
		
	}
	
	
	/**
	 * The group is the toString of the item's group-name collection. Subscription and pending are
	 * set only when non-null, and email, album and customer ID stay unset until an info query
	 * fills them.
	 */
	private UserProfile  createRosterMember(RosterPacket.Item item) {
		WalletLogger.logDebug("create new RosterMember");
		UserProfile  mRosterMember = new UserProfile ();
		mRosterMember.setJid(item.getUser());
		mRosterMember.setName(item.getName());
		mRosterMember.setGroup(item.getGroupNames().toString());
		if(item.getItemType()!= null){
			mRosterMember.setSubscription(item.getItemType().toString());
		}
		if(item.getItemStatus() != null){
			mRosterMember.setPending(item.getItemStatus().toString());
		}

		return mRosterMember;
	}
    
	/**
	 * Holds the nickname to apply once the server accepts the change. changeNickname binds it to
	 * the request's ID; only a RESULT-type IQ updates the logged-in user and saves it, and other
	 * types change nothing.
	 */
	public static class NickNameUpdateHandler implements PacketProcessor{
		
		String nickName = null;
		
		public void setNickName(String nickName){
			this.nickName = nickName;
		}
		
		@Override
		public void onPacket(Packet packet) {
			if(packet instanceof IQ){
				IQ iq = (IQ) packet;
				WalletLogger.logDebug("packet change nickname : " + iq.toXML());
				if(iq.getType() == IQ.Type.RESULT){
					// Assumes a user is still logged in when the reply arrives.
					User loggedInUser = AppState.getInstance().getLoggedInUser();
					loggedInUser.setNickname(nickName);
					SecureDbHelper.getInstance().saveUser(loggedInUser);
				}
			}
			
		}
		
	}

	/**
	 * The reply comes back as a PublicIQ through onPacket, not through a filter, and no timeout is
	 * set. A send failure is only printed, so publicAccountsReady stays unchanged.
	 */
	public void requestPublicAccountList() {
		if(XmppConnectionManager.getInstance(null).getConnection() != null){
			PublicMaster pm = new PublicMaster(XmppConnectionManager.getInstance(null).getConnection());
			try {
				
				 final PublicIQ packet = new PublicIQ();
				 WalletLogger.logDebug("To get Public RetrieveRequest for " + XmppConnectionManager.getInstance(null).getConnection().getUser());
				 packet.setFrom(XmppConnectionManager.getInstance(null).getConnection().getUser());
				 pm.getList(packet, XmppConnectionManager.getInstance(null).getConnection().getUser());

			} catch (XMPPException e1) {
				e1.printStackTrace();
			}

		}
	}
	
	/**
	 * The binding is put into handlers before the send, so onPacket routes the reply to callback.
	 * The nickname is HTML-escaped inside a name element, and String.valueOf turns null into
	 * "null". With no connection or roster nothing is sent or bound; after a send failure the
	 * binding stays in handlers.
	 */
	public void changeNickname(NickNameUpdateHandler callback, String nickName) {
		
		XmppConnectionManager mXmppManager= XmppConnectionManager.getInstance(null);
        XMPPConnection  mXMPPConnection = mXmppManager != null ? mXmppManager.getConnection() : null;
		if (mXMPPConnection != null) {

			Roster roster = mXMPPConnection.getRoster();   
			 final RosterPacket packet = new RosterPacket();  
			 if(roster != null && packet != null){
				 
				String id = packet.getPacketID();

				callback.setNickName(nickName);
				
				DefaultPacketListener.ResponseBinding binding = new DefaultPacketListener.ResponseBinding();
				binding.setResponseClass(Packet.class);
				binding.setResponseProcessor(callback);
				
				handlers.put(id, binding);
				try {
					roster.changeUserInfo(packet,"<name>"+TextUtils.htmlEncode(String.valueOf(nickName))+"</name>");
				} catch (XMPPException e1) {
					e1.printStackTrace();
				}
		    }
		}
				
	}
	
	/**
	 * onIq receives unconsumed error IQs and onVideoTalk receives every VideoTalkIQ, both on the
	 * packet-delivery thread.
	 */
	public static interface IqNotifier{
		
		public void onIq(IQ packet);
		
		public void onVideoTalk(VideoTalkIQ packet);
	}
	
	/**
	 * Skips a notifier already present by equals; registration takes no lock.
	 */
	public void addIqNotifier(IqNotifier notifier){
		if(iqNotifiers.indexOf(notifier) < 0){
			iqNotifiers.add(notifier);
		}
	}
	
	/**
	 * Unlike the Runnable lists, this loop has no null check, so every registered notifier is
	 * called.
	 */
	private void notifyVideoTalk(VideoTalkIQ packet){
		for(IqNotifier notifier : iqNotifiers){
			notifier.onVideoTalk(packet);
		}
	}
	
	private void notifyIq(IQ packet){
		for(IqNotifier notifier : iqNotifiers){
			notifier.onIq(packet);
		}
	}
	
}
