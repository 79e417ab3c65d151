// Stand-in for Firebase Cloud Messaging (needs the Play services app and Google's servers): only what this app calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A push message as a test or a run builds it: sender, message id, data map and an optional
 * notification part.
 */
public final class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        from = builder.from;
        messageId = builder.messageId != null ? builder.messageId : UUID.randomUUID().toString();
        data = Collections.unmodifiableMap(new HashMap<>(builder.data));
        notification = builder.notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static final class Builder {
        private final String from;
        private String messageId;
        private final Map<String, String> data = new HashMap<>();
        private Notification notification;

        /** @param from the sender the message comes from */
        public Builder(String from) {
            this.from = from;
        }

        /** Without one, build() gives the message a random id. */
        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            notification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
