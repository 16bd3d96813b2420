package com.tormerex.sohacare2020.mqtt.notification;

public class NotificationModel {
    public String type;
    /** A number (Double) for "chat_private" and "ticket", text or an object for the others. */
    public Object data;
    /** The whole payload as received. */
    public transient String jsonData;
}
