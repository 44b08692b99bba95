/*
 * Converts between Smack Message packets and the app's ChatRecord, and prepares stored records for
 * display. msgToChatRecord fills a record from a received packet: bare sender and nickname,
 * unwrapped body, creation time, chat and content type, and the MTP payload when the packet is
 * marked public "10003". chatRecordToMsg goes the other way for sending and chooses a typed
 * ChatMessage body when it can. The two list methods reverse the input order and pass each record
 * through one TimestampDisposer, so whether a record gets a time label depends on the records
 * handled before it.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.Message;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountParser;

public class MessageConverter {
  
  

	public static void msgToChatRecord(Message msg, ChatRecord cr) {
  	  WalletLogger.logDebug("msg to chat record");
		// Every converted record is flagged as group chat here, whatever the packet type.
		cr.groupChat = true;
		// From "room@conf/Ann", the bare "room@conf" becomes msgFrom and "Ann" the nickname;
		// spaces are removed first, and a from without a slash sets no nickname.
		String from = msg.getFrom().replace(" ", "");
		String[] fromInfo = from.split("/");
		cr.setMsgFrom(fromInfo[0]);
		if(fromInfo.length>=2){
			cr.setNickname(fromInfo[1]);
		}
		cr.setMsgId(msg.getPacketID());
		cr.setThread(msg.getThread());
		cr.setMsgTo(stripResource(msg.getTo()));
		cr.setState(0);
		String body = msg.getBody();
		if ( body == null ) {
			body = "";
		}
		// Strips one outer body wrapper, so "<body>hi</body>" becomes "hi"; a null body becomes
		// empty.
		if ( body.startsWith("<body>") ) {
			body = body.substring("<body>".length());
		}
		
		if ( body.endsWith("</body>") ) {
			body = body.substring(0,body.length() - "</body>".length()); 
		}
		cr.setMsgBody(body);
		// Packets without a createCST property are dated with the current time in milliseconds.
		if(msg.getProperty("createCST")==null){
		  cr.setCreateCST(String.valueOf(System.currentTimeMillis()));
		}else{
	    cr.setCreateCST(msg.getProperty("createCST").toString());
		}
    // Packets that are neither chat nor groupchat stop here, with content handling, member JID and
    // MTP flag left as they were.
    if ( msg.getType() == Message.Type.chat ) {
      cr.setChatType(ChatRecord.CHATTYPE_SINGLE);  
    } else if ( msg.getType() == Message.Type.groupchat ) {
      cr.setChatType(1);
    } else {
      WalletLogger.logDebug("Error get message type " + msg.getType().toString());
      return;
    }

		// contentType is read as an integer property; when it is absent, the record's existing
		// content type drives the switch below.
		if ( msg.getProperty("contentType") != null ) {
			cr.setContentType(Integer.parseInt(msg.getProperty("contentType").toString()));
		} 
		WalletLogger.logInfo("MessageToChatRecord contentType :"+cr.getContentType());
		switch ( cr.getContentType() ) {
		// Images and audio keep only the URL extracted by MsgHolder; audio also stores its total
		// time, which must parse as an integer.
		case 1:
			cr.setMsgBody(MsgHolder.extractImgUrl(body));
			break;
		case 2:
			cr.setMsgBody(MsgHolder.extractAudioUrl(body));
			cr.setTotalTime(Integer.valueOf(MsgHolder.extractTotalTime(body)));
			break;
		// The body was already unwrapped once above, so this removes a second nested wrapper:
		// "<body><body>x</body></body>" ends as "x".
		case 0:
            if ( body.startsWith("<body>") ) {
                body = body.substring("<body>".length());
            }
            
            if ( body.endsWith("</body>") ) {
               body = body.substring(0,body.length() - "</body>".length()); 
            }
            cr.setMsgBody(body);
            break;
		// Incoming types 7 and 9 are remapped to 31, whose XML is parsed into public-account data,
		// and 32, whose HTML the home preview renders as text.
		case 7:
        	cr.setContentType(31);	
            cr.setPublicAccountData(PublicAccountParser.parseXml(cr.getMsgBody())); 
			break;
		case 9:
			cr.setContentType(32);	
			break;
		default:
            if ( body.startsWith("<body>") ) {
                body = body.substring("<body>".length());
            }
            
            if ( body.endsWith("</body>") ) {
               body = body.substring(0,body.length() - "</body>".length()); 
            }
            cr.setMsgBody(body);
            break;
		}
		
		WalletLogger.logInfo("MessageToChatRecord msgBody :"+cr.getMsgBody());
		
		// The msgFrom property carries the group member's JID; its resource part is dropped.
		if ( msg.getProperty("msgFrom") != null ) {
			cr.setGroupMemberJid(stripResource((String)msg.getProperty("msgFrom")));
		}   
        WalletLogger.logDebug("public "+msg.getProperty("public"));   
		// Packets with public "10003" carry an MTP payload. msgType 100 is the marker
		// convertRecordsForDisplay checks, and actionuser replaces the sender unless it starts
		// with "10003".
		if(msg.getProperty("public")!=null && msg.getProperty("public").equals("10003")){
			if(msg.getProperty("actionuser")!=null &&  !((String)msg.getProperty("actionuser")).startsWith("10003")){
				cr.setMsgFrom((String)msg.getProperty("actionuser"));
			}
			cr.setMtpFlag(true);
			cr.setMsgType(100);
			decodeMtpBody(cr);
		}else{
			cr.setMtpFlag(false);
		}
	}
	
	/**
	 * Fills an outgoing packet from a record. The packet ID is copied only when the record has a
	 * non-empty one; ChatMessage packets get an image, voice or text/emoji body by content type,
	 * and other packets a plain body.
	 */
	public static void chatRecordToMsg(ChatRecord cr, Message msg) {
		if ( cr.getMsgId() != null && !cr.getMsgId().equals("") ) {
			msg.setPacketID(cr.getMsgId());
		}
        if ( msg instanceof ChatMessage ) {
            switch ( cr.getContentType() ) {
            case 0:
                ((ChatMessage)msg).setBody(new ChatMessage.TextOrEmojiBody(cr.getMsgBody()));
                break;
            case 1:
                ((ChatMessage)msg).setBody(new ChatMessage.ImageBody("",cr.getMsgBody()));
                break;
            case 2:
                ((ChatMessage)msg).setBody(new ChatMessage.VoiceBody(cr.getTotalTime(),cr.getMsgBody())); 
                break;
            default:
                ((ChatMessage)msg).setBody(new ChatMessage.TextOrEmojiBody(cr.getMsgBody()));
                break;
            }
        } else {
            msg.setBody(cr.getMsgBody()); 
        }

		
		msg.setFrom(cr.getMsgFrom());
		msg.setTo(cr.getMsgTo());
		msg.setThread(cr.getThread());
		// Chat types other than single and 1 leave the packet type unchanged.
		if ( cr.getChatType() == ChatRecord.CHATTYPE_SINGLE) {
		  msg.setType(Message.Type.chat);
		} else if ( cr.getChatType() == 1) {
            msg.setType(Message.Type.groupchat);
        }
        // contentType and createCST are always set, the same properties msgToChatRecord reads; a
        // missing creation time becomes now.
        msg.setProperty("contentType", cr.getContentType());
		if(cr.getCreateCST()!=null){
        msg.setProperty("createCST",cr.getCreateCST());
      }else{
        msg.setProperty("createCST",String.valueOf(System.currentTimeMillis()));  
      }

		// MTP records (msgType 100) are sent with public set to 0.
		if(cr.getMsgType() == 100){
			msg.setProperty("public", 0);
		}

	}
	
    /**
     * Returns a new list in the reverse order of the input. Content type 31 records get their
     * public-account data rebuilt from the XML body, and each record passes through one shared
     * TimestampDisposer.
     */
    public static ArrayList<ChatRecord> disposeTimestamps(ArrayList<ChatRecord> chatRecords) {
        TimestampDisposer timestampDisposer = new TimestampDisposer();
        ChatRecord mChatRecord;
        ArrayList<ChatRecord> sortRecords = new ArrayList<ChatRecord>();
        for(int i = chatRecords.size()-1;i>=0;i--){
          mChatRecord = chatRecords.get(i);
          WalletLogger.logDebug("mChatRecord.getContentType() : "+mChatRecord.getContentType());
          if ( mChatRecord.getContentType() == 31 ) {
              mChatRecord.setPublicAccountData(PublicAccountParser.parseXml(mChatRecord.getMsgBody()));
          }
          mChatRecord = timestampDisposer.disposeTimestamp(mChatRecord);
          sortRecords.add(mChatRecord);
        }
        return sortRecords;
    }

   	/*
	 * adjust msgs in reverse order:
	 *  1 set mtp flag, 2 disposer timestamp
	 */
     
	public static ArrayList<ChatRecord> convertRecordsForDisplay(ArrayList<ChatRecord> chatRecords) {
                MsgHolder mMsgHolder = PacketRouter.getInstance().getChatMessageListener();
		TimestampDisposer timestampDisposer = new TimestampDisposer();
		ChatRecord mChatRecord;
        ArrayList<ChatRecord> sortRecords = new ArrayList<ChatRecord>();
        for(int i = chatRecords.size()-1;i>=0;i--){
            mChatRecord = chatRecords.get(i);
			// Records with local status 5 are hidden, deselected and cached in the chat listener
			// under their recipient.
			if(mChatRecord.getLocalStatus() == 5){
				mChatRecord.selected = false;
				mChatRecord.visible = false;
				mMsgHolder.cacheRecord(mChatRecord, mChatRecord.getMsgTo());
			}
                        // msgType 100, as set by msgToChatRecord, decides the MTP flag, and MTP
                        // bodies are decoded into an MtpStructure.
                        if(mChatRecord.getMsgType() == 100){
			    mChatRecord.setMtpFlag(true);
                            mChatRecord = decodeMtpBody(mChatRecord);
                        }else{
                            mChatRecord.setMtpFlag(false);
                        }
            		mChatRecord = timestampDisposer.disposeTimestamp(mChatRecord);
			sortRecords.add(mChatRecord);
		}
		return sortRecords;
	}
	
    /**
     * Decodes the Base64 body as UTF-8 JSON and attaches the parsed MtpStructure to the same
     * record, which it returns; the body itself stays encoded.
     */
    private static ChatRecord decodeMtpBody(ChatRecord mChatRecord) {
        String jsonStr = "";
        try {
            jsonStr = new String(android.util.Base64.decode(mChatRecord.getMsgBody(), android.util.Base64.DEFAULT),"UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        WalletLogger.logDebug("jsonStr"+jsonStr);
        mChatRecord.setMtpStructure( new ChatRecord.MtpStructure(jsonStr,mChatRecord));
        return mChatRecord;
    }

	/**
	 * Drops a resource suffix: "user@host/phone" gives "user@host". Null and empty strings,
	 * strings without a slash and strings beginning with "/" come back unchanged.
	 */
	private static String stripResource(String s) {
		if ( s != null && !s.equals("")) {
			int index = s.indexOf("/");
			if ( index >= 1) {
				s = s.substring(0, index);
			}
		}
		return s;
	}
}
