/*
 * Do-nothing PacketListener2 on channel 0; PacketRouter.registerListener falls through to its
 * default branch for that value, so an instance is never stored there. ResponseBinding pairs a
 * response class with the PacketProcessor meant for it.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Packet;

/**
 * 桩
 */
public class DefaultPacketListener implements PacketListener2{

    protected HashMap<String , ResponseBinding> handlers = new HashMap<String, ResponseBinding>();

    @Override
    public void onPacket(Packet packet){

    }

    @Override
    public int getChannelType() {
        // 0 matches none of the router's slots 1 to 3.
        return 0; //default channel
    }

    public interface PacketProcessor {
        void onPacket(Packet packet);;
    }

    public class ResponseBinding {
        Class responseClass;
        PacketProcessor responseProcessor;

        public Class getResponseClass() {
            return responseClass;
        }
        public void setResponseClass(Class mResponseClass) {
            responseClass = mResponseClass;
        }
        public PacketProcessor getResponseProcessor() {
            return responseProcessor;
        }
        public void setResponseProcessor(PacketProcessor mResponseProcessor) {
            responseProcessor = mResponseProcessor;
        }


    }
}
