/*
 * Builds the child element of an IQ for public-account operations, picked by pType: fetching an
 * account portrait, listing a user's accounts, keyword search, and following or unfollowing.
 * GETPORTRAIT and GETLIST write the single key field under different element names, while QUERY
 * delegates to queryItem and INTEREST to interestItem, each in its own namespace. PortraitItem and
 * the PublicItem list are only stored and read back; getChildElementXML never calls their toXml
 * methods. Fields that do not match pType are ignored when serializing, so callers must set pType
 * together with the field that case reads.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 公众号查询，获取公众号，关注公众号等操作协议包
 */
public class PublicIQ extends IQ {

	public enum PublicIQType {
		GETPORTRAIT, GETLIST, QUERY, INTEREST,
	}

	/**
	 * Defaults to GETPORTRAIT, so an IQ with only a key set asks for a portrait.
	 */
	private PublicIQType pType = PublicIQType.GETPORTRAIT;
	/**
	 * Stays null until the first addPublicItem call; until then getPublicItems returns null, not
	 * an empty list.
	 */
	private List<PublicItem> publicItems = null;

	private String key;

	/**
	 * Synchronized on this instance so two concurrent first calls cannot each create a list.
	 */
	public synchronized void addPublicItem(PublicItem item) {
		if (publicItems == null) {
			publicItems = new ArrayList<PublicIQ.PublicItem>();
		}
		publicItems.add(item);
	}
	
	/**
	 * Returns an unmodifiable copy taken while holding the list's monitor, so items added
	 * afterwards do not appear in a collection already returned.
	 */
	public Collection<PublicIQ.PublicItem> getPublicItems() {

		List<PublicIQ.PublicItem> answers;
		if (publicItems == null) {
			answers = null;
		} else {
			synchronized (publicItems) {
				answers = Collections.unmodifiableList(new ArrayList<PublicIQ.PublicItem>(publicItems));
			}
		}
		return answers;
	}

	/**
	 * GETPORTRAIT sends key as PublicAccID and GETLIST as UserID; QUERY and INTEREST ignore it.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public PublicIQType getpType() {
		return pType;
	}

	public void setpType(PublicIQType pType) {
		this.pType = pType;
	}

	public void setQueryItem(QueryItem queryItem) {
		this.queryItem = queryItem;
	}

	/**
	 * 查询关键字，返回公众号列表
	 */
	public static class QueryItem {
		/**
		 * 查询关键字
		 */
		String keyword;
		/**
		 * 偏移
		 */
		int offset;
		/**
		 * 滚动条数
		 */
		int fetchCount;

		public QueryItem(String key, int offset, int count) {
			this.keyword = key;
			this.offset = offset;
			this.fetchCount = count;
		}

		/**
		 * Offset is written when fetchCount is zero or more, and FetchCount only when it is
		 * positive. QueryItem("tea", 20, 0) gives KeyWord tea and Offset 20 with no FetchCount,
		 * while a count of -1 drops both. A null keyword becomes an empty KeyWord element.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			buf.append("<KeyWord>").append(keyword == null ? "" : StringUtils.escapeForXML(keyword)).append("</KeyWord>");
			if (fetchCount >= 0) {
				buf.append("<Offset>").append(offset).append("</Offset>");
			}
			if (fetchCount > 0) {
				buf.append("<FetchCount>").append(fetchCount).append("</FetchCount>");
			}
			return buf.toString();
		}
	}

	private QueryItem queryItem;

	private InterestItem interestItem;

	public void setInterestItem(InterestItem interestItem) {
		this.interestItem = interestItem;
	}

	/**
	 * 关注或取消关注公众号
	 */
	public static class InterestItem {
		/**
		 * 公众号账号
		 */
		String accId;
		/**
		 * 关注或取消关注
		 */
		Presence.Type action;

		public String getAccId() {
			return accId;
		}

		public void setAccId(String accId) {
			this.accId = accId;
		}

		public InterestItem(String id, Presence.Type action) {
			this.accId = id;
			this.action = action;
		}

		/**
		 * Action carries the Presence.Type constant name, such as subscribe or unsubscribe; null
		 * fields become empty elements.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			buf.append("<PublicAccID>").append(accId == null ? "" : StringUtils.escapeForXML(accId)).append("</PublicAccID>");
			buf.append("<Action>").append(action == null ? "" : action.name()).append("</Action>");
			return buf.toString();
		}
	}

	/**
	 * 获取头象信息
	 */
	public static class PortraitItem {
		/**
		 * 公众号账号
		 */
		String accId;
		/**
		 * 公众号头像相册
		 */
		String accAlbum;
		/**
		 * 公众号头像相册地址
		 */
		String accAlbumUrl;

		public PortraitItem(String id, String album, String albumUrl) {
			this.accId = id;
			this.accAlbum = album;
			this.accAlbumUrl = albumUrl;
		}

		public String getAccId() {
			return accId;
		}

		public String getAccAlbum() {
			return accAlbum;
		}

		public String getAccAlbumUrl() {
			return accAlbumUrl;
		}

		/**
		 * Writes the three fields as raw text without escaping, with null shown as an empty
		 * element.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			buf.append("<PublicAccID>").append(accId == null ? "" : accId).append("</PublicAccID>");
			buf.append("<PublicAccAlbum>").append(accAlbum == null ? "" : accAlbum).append("</PublicAccAlbum>");
			buf.append("<PublicAccAlbumUrl>").append(accAlbumUrl == null ? "" : accAlbumUrl).append("</PublicAccAlbumUrl>");
			return buf.toString();
		}
	}

	private PortraitItem portraitItem;

	public PortraitItem getPortraitItem() {
		return portraitItem;
	}

	public void setPortraitItem(PortraitItem portraitItem) {
		this.portraitItem = portraitItem;
	}

	/**
	 * 公众号列表信息
	 */
	public static class PublicItem {

		String mAccId;// 公众号账号
		String mAccName;// 公众号名称
		String mAccDesc;// 公众号说明
		String mAlbumUrl;// 公众号相册地址
		String mMenu;// 公众号菜单
		String mHeartID;
		String mVerficationType;
		String mVerficationContent;
		
		public PublicItem(String id, String name, String desc, String albumUrl, String menu, String heartID, String verficationType,
				String verficationContent) {
			this.mAccId = id;
			this.mAccName = name;
			this.mAccDesc = desc;
			this.mAlbumUrl = albumUrl;
			this.mMenu = menu;
			this.mHeartID = heartID;
			this.mVerficationType = verficationType;
			this.mVerficationContent = verficationContent;
		}

		public String getAccId() {
			return mAccId;
		}

		public String getAccName() {
			return mAccName;
		}
		
		public String getAccDesc() {
			return mAccDesc;
		}

		public String getAlbumUrl() {
			return mAlbumUrl;
		}

		public String getMenu() {
			return mMenu;
		}

		public String getHeartID() {
			return mHeartID;
		}
	
		public String getVerficationType() {
			return mVerficationType;
		}
		
		public String getVerficationContent() {
			return mVerficationContent;
		}
		
		/**
		 * Writes all eight fields in fixed order as raw text, null becoming an empty element; the
		 * element names are spelled Verification while the fields use Verfication.
		 */
		String toXml() {
			StringBuffer buf = new StringBuffer();
			buf.append("<PublicAccID>").append(mAccId == null ? "" : mAccId).append("</PublicAccID>");
			buf.append("<PublicAccName>").append(mAccName == null ? "" : mAccName).append("</PublicAccName>");
			buf.append("<PublicAccDesc>").append(mAccDesc == null ? "" : mAccDesc).append("</PublicAccDesc>");
			buf.append("<PublicAccAlbumUrl>").append(mAlbumUrl == null ? "" : mAlbumUrl).append("</PublicAccAlbumUrl>");
			buf.append("<Menu>").append(mMenu == null ? "" : mMenu).append("</Menu>");
			buf.append("<HeartID>").append(mHeartID == null ? "" : mHeartID).append("</HeartID>");

			buf.append("<VerificationType>").append(mVerficationType == null ? "" : mVerficationType).append("</VerificationType>");
			buf.append("<VerificationContent>").append(mVerficationContent == null ? "" : mVerficationContent).append("</VerificationContent>");

			return buf.toString();
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// GETPORTRAIT, GETLIST and QUERY each wrap their content in a query element with its own
		// namespace, while INTEREST uses a link element. A missing key or item leaves the wrapper
		// empty rather than omitting it.
		switch (pType) {
		case GETPORTRAIT:
			buf.append("<query xmlns=\"paic:iq:publicalbum\">");
			if (key != null) {
				buf.append("<PublicAccID>").append(StringUtils.escapeForXML(key)).append("</PublicAccID>");
			}
			buf.append("</query>");
			break;
		case GETLIST:
			buf.append("<query xmlns=\"paic:iq:publiclist\">");
			if (key != null) {
				buf.append("<UserID>").append(StringUtils.escapeForXML(key)).append("</UserID>");
			}
			buf.append("</query>");
			break;
		case QUERY:
			buf.append("<query xmlns=\"paic:iq:publicsearch\">");
			if (queryItem != null) {
				buf.append(queryItem.toXml());
			}

			buf.append("</query>");
			break;
		case INTEREST:
			buf.append("<link xmlns=\"paic:iq:publiclink\">");
			if (interestItem != null) {
				buf.append(interestItem.toXml());
			}
			buf.append("</link>");
			break;
		default:
			break;
		}
		return buf.toString();
	}
}
