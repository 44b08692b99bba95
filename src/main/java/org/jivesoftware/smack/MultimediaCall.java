/*
 * Builds audio and video call signalling by filling a caller-supplied VideoTalkIQ in place and
 * handing it to the shared Connection. Each call method runs necessaryCheck, turns the target id
 * into a JID, sets the sender to the logged-in user if it is empty, sets the action and sends.
 * agreeCall and hangUp address the server's service name and carry the peer inside an item, while
 * the other call methods address the peer directly. The video heartbeat on the packet writer is
 * started and stopped here for XMPPConnection only.
 */
package org.jivesoftware.smack;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.VideoTalkIQ;

public class MultimediaCall {
	private Connection connection;
	
	public MultimediaCall(Connection connection) {
		super();
		this.connection = connection;
	}
	
	/**
	 * A null packet or a lost connection throws XMPPException before the packet is modified.
	 */
	private void necessaryCheck(Packet packet) throws XMPPException  {
		if(packet == null)
			throw new XMPPException("packet is null");

		if (!connection.isConnected()) {
			throw new XMPPException("Not connected to server.");
		}
	}
	
	private String addSuffixToJid(String id) throws XMPPException {
		if( TextUtils.isEmpty(id))
			throw new XMPPException("The target jid can not be null");
		else if(!id.contains("@"))
			return id + "@" + connection.getServiceName();
		 else
			return id;
	}
	
	private String removeSuffixOfJid(String id) throws XMPPException {
		if( TextUtils.isEmpty(id) )
			throw new XMPPException("The target jid can not be null");
		else if(id.contains("@"))
			return id.substring(0, id.indexOf("@"));
		else
			return id;
	}
	
	public void requestCall(VideoTalkIQ packet, String targetId, int callType) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		String interTargetId = addSuffixToJid(targetId);
		
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		packet.setTo(interTargetId);
		packet.setActionType(VideoTalkIQ.ActionType.ask);
		// Only 0 selects audio; any other callType, such as 1, requests video.
		packet.setAskItem(new VideoTalkIQ.AskItem(callType == 0 ? "audio" : "video"));
		
		connection.sendPacket(packet);
	}
	
	public void denyCall(VideoTalkIQ packet, String targetId, int errorCode) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		String interTargetId = addSuffixToJid(targetId);

		// set from is current logined user 
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		packet.setType(IQ.Type.SET);
		packet.setTo(interTargetId);
		// An errorCode of 0 sends a plain deny; any nonzero code sends intalkingdeny.
		packet.setActionType(errorCode == 0? VideoTalkIQ.ActionType.deny : VideoTalkIQ.ActionType.intalkingdeny);
		
		connection.sendPacket(packet);
	}
	
	public void agreeCall(VideoTalkIQ packet, String targetId) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		String interTargetId = addSuffixToJid(targetId);
		
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setType(IQ.Type.SET);
		// The agree goes to the service name, and the peer's JID travels inside the AgreeItem.
		packet.setTo(connection.getServiceName());
		packet.setActionType(VideoTalkIQ.ActionType.agree);
		packet.setAgreeItem(new VideoTalkIQ.AgreeItem(interTargetId));
		
		connection.sendPacket(packet);
	}
	
	public void sendReady(VideoTalkIQ packet, String targetId) throws XMPPException 
	{
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		String interTargetId = addSuffixToJid(targetId);
		
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setType(IQ.Type.SET);
		packet.setTo(interTargetId);
		packet.setActionType(VideoTalkIQ.ActionType.ready);
		connection.sendPacket(packet);
	}
	
	public void hangUp(VideoTalkIQ packet, String targetId, String session) throws XMPPException 
	{		
		// 1. param & network check
		necessaryCheck(packet);
		
		// 2. opt jid
		String interTargetId = TextUtils.isEmpty(session) ? removeSuffixOfJid(targetId) : addSuffixToJid(targetId);
		
		// set from is current logined user
		if( TextUtils.isEmpty(packet.getFrom()) )
		{
			packet.setFrom(connection.getUser());
		}
		
		packet.setType(IQ.Type.SET);
		packet.setTo(connection.getServiceName());
		packet.setActionType(VideoTalkIQ.ActionType.bye);
		packet.setByeItem(new VideoTalkIQ.ByeItem(session, interTargetId));
		connection.sendPacket(packet);

		// Runs after the bye is sent, and is skipped for Connection types other than
		// XMPPConnection.
		if (connection instanceof XMPPConnection) {
			((XMPPConnection) connection).packetWriter.stopVideoHeartBeatProcess();
		}
	}
	
	/**
	 * Checks connectivity only, and does nothing for a Connection that is not an XMPPConnection.
	 */
	public void startVideoHeartBeatProcess(String sid) throws Exception {

		if (!connection.isConnected()) {
			throw new XMPPException("Not connected to server.");
		}
		if (connection instanceof XMPPConnection) {
			((XMPPConnection) connection).packetWriter
					.startVideoHeartBeatProcess(sid);
		}
	}
}
