package com.tormerex.sohacare2020.mqtt.chat.model.conversation;

/** An edit, delete or schedule event: action "edited_message", "deleted_message", "created_schedule_message", "deleted_schedule_message". */
public class SyncMessageResponse {
    public String action;
    public SyncMessageModel data;
}
