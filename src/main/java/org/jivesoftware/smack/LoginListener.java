/*
 * Callback contract that receives the login packet once a login succeeds.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.LoginPacket;

public interface LoginListener {
	public void loginSuccessful(LoginPacket loginPacket);
}
