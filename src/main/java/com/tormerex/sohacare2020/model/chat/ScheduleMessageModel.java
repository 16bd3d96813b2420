/*
 * A scheduled message, filled by Gson from the schedule list call or copied from a sync push.
 */
package com.tormerex.sohacare2020.model.chat;

import com.tormerex.sohacare2020.mqtt.chat.model.conversation.SyncMessageModel;

public class ScheduleMessageModel {
    public String id;
    public String conversationId;
    public String userId;
    public String message;
    public String type;
    /** Seconds. */
    public long time;

    /**
     * Copies every field one to one, so a created_schedule_message push can join fetched schedules
     * in one list, with time still in seconds.
     */
    public static ScheduleMessageModel mapFromSync(SyncMessageModel sync) {
        ScheduleMessageModel model = new ScheduleMessageModel();
        model.id = sync.id;
        model.conversationId = sync.conversationId;
        model.userId = sync.userId;
        model.message = sync.message;
        model.type = sync.type;
        model.time = sync.time;
        return model;
    }
}
