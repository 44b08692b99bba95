package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 登录协议包
 */
public class LoginPacket extends IQ {

	/**
	 * 客户号
	 */
	private String customid;
	/**
	 * 电话号码
	 */
	private String phone;
	/**
	 * 输入时间
	 */
	private String datetime;
	private String rn;
	/**
	 * Written as token in a get or set request, but as accesstoken in a result.
	 */
	private String token;

	/**
	 * 用户jid
	 */
	private String jid;

	/**
	 * 登录结果码
	 */
	private String code;

	/**
	 * 登录结果描述
	 */
	private String message;

	/**
	 * source sys
	 */
	private String sourcesys = "";

	/**
	 * RESOURCE iOS, android
	 */
	private String resource = "android";

	/**
	 * 客户端版本号
	 */
	private String version = "";

	/**
	 * Appended raw, without escaping, so it must already be a well-formed XML fragment.
	 */
	public void setExtention(String extention) {
		this.extention = extention;
	}

	/**
	 * 扩展字段
	 */
	private String extention;

	/**
	 * @return the customid
	 */
	public String getCustomid() {
		return customid;
	}

	/**
	 * @param customid
	 *            the customid to set
	 */
	public void setCustomid(String customid) {
		this.customid = customid;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the datetime
	 */
	public String getDatetime() {
		return datetime;
	}

	/**
	 * @param datetime
	 *            the datetime to set
	 */
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	/**
	 * @return the rn
	 */
	public String getRn() {
		return rn;
	}

	/**
	 * @param rn
	 *            the rn to set
	 */
	public void setRn(String rn) {
		this.rn = rn;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the jid
	 */
	public String getJid() {
		return jid;
	}

	/**
	 * @param jid
	 *            the jid to set
	 */
	public void setJid(String jid) {
		this.jid = jid;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the sourcesys
	 */
	public String getSourcesys() {
		return sourcesys;
	}

	/**
	 * @param sourcesys
	 *            the sourcesys to set
	 */
	public void setSourcesys(String sourcesys) {
		this.sourcesys = sourcesys;
	}

	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @param resource
	 *            the resource to set
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public Type getType() {

		return super.getType();
	}

	@Override
	public void setType(Type type) {

		super.setType(type);
	}

	@Override
	public String getChildElementXML() {

		// The query is built for every IQ type; for a type other than result, get or set, it holds
		// only resource.
		return "<query xmlns=\"paic:iq:login\">" + toOwnXML() + "</query>";
	}

	public String toOwnXML() {
		StringBuilder buf = new StringBuilder();
		// Result fields; each is written only when non-null.
		if (getType() == IQ.Type.RESULT) {
			if (jid != null) {
				buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
			}
			if (code != null) {
				buf.append("<code>").append(StringUtils.escapeForXML(code)).append("</code>");
			}
			if (message != null) {
				buf.append("<message>").append(StringUtils.escapeForXML(message)).append("</message>");
			}
			if (token != null) {
				buf.append("<accesstoken>").append(StringUtils.escapeForXML(token)).append("</accesstoken>");
			}

		} else if (getType() == IQ.Type.SET || getType() == IQ.Type.GET) {
			// Request fields, written in this order and skipped when null; extention comes after
			// rn.
			if (customid != null) {
				buf.append("<customid>").append(StringUtils.escapeForXML(customid)).append("</customid>");
			}
			if (phone != null) {
				buf.append("<phone>").append(StringUtils.escapeForXML(phone)).append("</phone>");
			}
			if (datetime != null) {
				buf.append("<datetime>").append(StringUtils.escapeForXML(datetime)).append("</datetime>");
			}
			if (token != null) {
				buf.append("<token>").append(StringUtils.escapeForXML(token)).append("</token>");
			}
			if (rn != null) {
				buf.append("<rn>").append(StringUtils.escapeForXML(rn)).append("</rn>");
			}
			if (extention != null) {
				buf.append(extention);
			}
			// sourcesys and version are always written, as empty elements when never set.
			buf.append("<sourcesys>").append(StringUtils.escapeForXML(sourcesys)).append("</sourcesys>");
			buf.append("<version>").append(StringUtils.escapeForXML(version)).append("</version>");

		}
		// Written for every type, defaulting to android.
		buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
		return buf.toString();
	}
}
