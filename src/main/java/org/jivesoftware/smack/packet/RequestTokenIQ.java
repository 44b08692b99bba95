/*
 * Requests an upload or download token for file storage and carries the token the server returns.
 * On the request path, getChildElementXML wraps rItem's fields in a ReqToken element and always
 * names qiniu as provider. On the reply path, a TokenItem holding the decoded token and a prefix
 * is set, and toResultXML writes a whole iq stanza with Token and Etc children. The two paths use
 * separate fields.
 */
package org.jivesoftware.smack.packet;

import java.net.URLDecoder;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @description 申请上传下载Token，用于七牛sdk的上传下载凭证
 */
public class RequestTokenIQ extends IQ {

	public static class TokenItem{
		public String getToken() {
			return token;
		}
		public String getPrefix() {
			return prefix;
		}
		private String token;
		private String prefix;
		
		public TokenItem(String token,String prefix){
			// URLDecoder.decode(String) uses the platform default charset and turns '+' into a
			// space. A malformed percent sequence makes it throw IllegalArgumentException.
			this.token = URLDecoder.decode(token);
			this.prefix = prefix;
		}
	}
	
	private TokenItem item;
	
	public TokenItem getItem(){
		return item;
	}
	
	public void setItem(TokenItem item){
		this.item = item;
	}

	public enum BizType {
		NORMAL, PROTRAIT,
	}

	public enum StyleType {
		SMALL, // 缩小
		VSET_SMALL, // vset缩小处理
		ANDROID_HIGH, // 高
		ANDROID_LOW, // 低
		ANDROID, // 标准
		FLASH, // 闪照
		IPAD_HIGH, // 高
		IPAD_LOW, // 低
		IPAD, // 标准
		IPHONE_HIGH, // 高
		IPHONE_LOW, // 低
		IPHONE, // 标准

	}

	public enum FileType {
		OTHER, IMAGE, VOICE, VIDEO,
	}

	public enum TokenType {
		UPDOWNLOAD, DOWNLOAD,
	}

	/**
	 * Each constructor sets either the enum styleType or the free-text strType and leaves the
	 * other null, so at most one stylename element is written.
	 */
	public static class RequestItem {
		TokenType tokenType;
		FileType fileType;
		BizType bizType;
		String strType;
		String key;
		StyleType styleType;

		public RequestItem(TokenType tType, FileType fType, BizType bType, StyleType sType, String key) {
			this.tokenType = tType;
			this.fileType = fType;
			this.bizType = bType;
			this.styleType = sType;
			this.key = key;
		}

		public RequestItem(TokenType tType, FileType fType, BizType bType, String sType, String key) {
			this.tokenType = tType;
			this.fileType = fType;
			this.bizType = bType;
			this.strType = sType;
			this.key = key;
		}

		/**
		 * Enums are sent as ordinals, so reordering constants changes the wire values; DOWNLOAD,
		 * IMAGE and PROTRAIT give OpType 1, filetype 1 and biztype 1. A StyleType is sent as its
		 * lowercased name, so VSET_SMALL becomes vset_small.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			if (tokenType != null) {
				buf.append("<OpType>").append(tokenType.ordinal()).append("</OpType>");
			}
			if (fileType != null) {
				buf.append("<filetype>").append(fileType.ordinal()).append("</filetype>");
			}
			if (bizType != null) {
				buf.append("<biztype>").append(bizType.ordinal()).append("</biztype>");
			}
			if (styleType != null) {
				buf.append("<stylename>").append(styleType.name().toLowerCase()).append("</stylename>");
			}
			if (strType != null) {
				buf.append("<stylename>").append(StringUtils.escapeForXML(strType)).append("</stylename>");
			}
			if (key != null) {
				buf.append("<key>").append(StringUtils.escapeForXML(key)).append("</key>");
			}
			return buf.toString();
		}

		
	}


	
	private RequestItem rItem;

	

	public void setrItem(RequestItem rItem) {
		this.rItem = rItem;
	}



	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<ReqToken xmlns=\"paic:iq:requesttoken\">");
		if (rItem != null) {
			buf.append(rItem.toXml());
		}
		buf.append("<provider>");
		buf.append("qiniu");
		buf.append("</provider>");
		
		buf.append("</ReqToken>");	
		
		return buf.toString();
	}
	
	/**
	 * Writes the whole iq stanza instead of just a child element, falling back to type get when no
	 * type is set; ReqToken appears only when item is set.
	 */
	public String toResultXML(){
		StringBuilder buf = new StringBuilder();
        buf.append("<iq ");
    	if (getPacketID() != null) {
			buf.append("id=\"" + getPacketID() + "\" ");
		}
        if (getTo() != null) {
            buf.append("to=\"").append(StringUtils.escapeForXML(getTo())).append("\" ");
        }
        if (getFrom() != null) {
            buf.append("from=\"").append(StringUtils.escapeForXML(getFrom())).append("\" ");
        }
        if (getType() == null) {
            buf.append("type=\"get\">");
        }
        else {
            buf.append("type=\"").append(getType()).append("\">");
        }
        if(item!=null){
	        buf.append("<ReqToken xmlns=\"paic:iq:requesttoken\">");
	        buf.append("<Token>").append(StringUtils.escapeForXML(item.getToken())).append("</Token>");
	        buf.append("<Etc>").append(StringUtils.escapeForXML(item.getPrefix())).append("</Etc>");
	        buf.append("</ReqToken>");
        }
        buf.append("</iq>");
        return buf.toString();
	}
}
