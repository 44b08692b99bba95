package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import org.jivesoftware.smack.packet.Packet;

/**
 * PacketListener for Smack, registered by its channel type.
 */
public interface PacketListener2 {
    void onPacket(Packet packet);

    /**
     * PacketRouter routes by this value: 1, 2 or 3 picks a slot, and anything else is ignored.
     */
    int getChannelType();
}
