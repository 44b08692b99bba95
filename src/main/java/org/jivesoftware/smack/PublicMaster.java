/*
 * Sends requests to the server's public-service component by filling a caller-supplied PublicIQ
 * with a request type, a payload, the sender and the address "publicservice." plus the service
 * name. Each method runs necessaryCheck first and sends through the shared Connection. Account
 * keys without '@' are qualified: getPortrait and interestPublic add the public-service prefix to
 * the domain, while getList does not.
 */
package org.jivesoftware.smack;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PublicIQ;

public class PublicMaster {
	private static final String PUBLIC_SERVICE = "publicservice.";
	private Connection connection;
	
	public PublicMaster(Connection connection) {
		super();
		this.connection = connection;
	}
	
	/**
	 * A null packet or a lost connection throws XMPPException before the packet is changed.
	 */
	private void necessaryCheck(Packet packet) throws XMPPException  {
		if(packet == null)
			throw new XMPPException("packet is null");

		if (!connection.isConnected()) {
			throw new XMPPException("Not connected to server.");
		}
	}
	
	@Deprecated
	public void getPortrait(PublicIQ packet, String key) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
				
		packet.setpType(PublicIQ.PublicIQType.GETPORTRAIT);
		
		String newKey = key;
		if(!newKey.contains("@"))
			newKey = new StringBuilder(newKey).append("@").append(PUBLIC_SERVICE).append(connection.getServiceName()).toString();
		
		packet.setKey(newKey);
		/*添加from，to*/
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setTo(new StringBuilder(PUBLIC_SERVICE).append(connection.getServiceName()).toString());
		connection.sendPacket(packet);
	}
	
	public void getList(PublicIQ packet, String key) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		packet.setpType(PublicIQ.PublicIQType.GETLIST);
		
		String newKey = key;
		if(!newKey.contains("@"))
			newKey = new StringBuilder(newKey).append("@").append(connection.getServiceName()).toString();
		
		packet.setKey(newKey);
		/*添加from，to*/
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setTo(new StringBuilder(PUBLIC_SERVICE).append(connection.getServiceName()).toString());
		connection.sendPacket(packet);
	}
	
	public void queryPublic(PublicIQ packet, PublicIQ.QueryItem queryItem) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		packet.setpType(PublicIQ.PublicIQType.QUERY);
		// The query item is attached as given, with no JID qualification.
		packet.setQueryItem(queryItem);
		/*添加from，to*/
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setTo(new StringBuilder(PUBLIC_SERVICE).append(connection.getServiceName()).toString());
		connection.sendPacket(packet);
	}
	
	public void interestPublic(PublicIQ packet, PublicIQ.InterestItem interestItem) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		packet.setpType(PublicIQ.PublicIQType.INTEREST);
		String accId = interestItem.getAccId();
		if(!accId.contains("@")) {
			accId = new StringBuilder(accId).append("@").append(PUBLIC_SERVICE).append(connection.getServiceName()).toString();
			interestItem.setAccId(accId);
		}
		// Subscribing is sent as a SET; the other methods here leave the packet's type unchanged.
		packet.setType(IQ.Type.SET);
		packet.setInterestItem(interestItem);
		/*添加from，to*/
		// set from is current logined user
		packet.setFrom(connection.getUser());
		packet.setTo(new StringBuilder(PUBLIC_SERVICE).append(connection.getServiceName()).toString());
		connection.sendPacket(packet);
	}
}
