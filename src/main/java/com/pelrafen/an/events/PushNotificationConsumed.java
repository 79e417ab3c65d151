/*
 * RxEvent carrying an int message id, set at construction and read through its getter.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

public class PushNotificationConsumed implements RxEvent {
    private int messageId;

    public PushNotificationConsumed(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
