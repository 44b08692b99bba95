/*
 * Gives PaymentInfo a Serializable subtype with a fixed serialVersionUID, adding no members.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class SerializableBean extends PaymentInfo implements Serializable {

    private static final long serialVersionUID = -3999285147846697695L;

}
