/*
 * Payload of a sync push, holding the fields that ScheduleMessageModel.mapFromSync copies.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.conversation;

public class SyncMessageModel {
    public String id;
    public String conversationId;
    public String userId;
    public String message;
    public String type;
    /** Seconds, for schedules. */
    public long time;
}
