/*
 * Conversation data parsed by Gson from the conversations call and carried inside new message
 * pushes; it is Serializable so Java serialization can carry it.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.conversation;

import java.io.Serializable;

public class ConversationModel implements Serializable {
    public String id = "";
    /** "GM" or "GAME_GROUP". */
    public String type;
    public String app_id_chat;
    public String name;
    public String game_name;
    public String message_pin = "";
    /** -1 = blocked. */
    public int status;
    public int chat_notification;
    public int total_unread;
    public String last_message;

    /**
     * Field-by-field copy in which a null id or message_pin becomes an empty string, restoring the
     * defaults of the field initializers that a Gson null can overwrite; changing the copy leaves
     * the source untouched.
     */
    public static ConversationModel clone(ConversationModel source) {
        ConversationModel model = new ConversationModel();
        model.id = source.id == null ? "" : source.id;
        model.type = source.type;
        model.app_id_chat = source.app_id_chat;
        model.name = source.name;
        model.game_name = source.game_name;
        model.message_pin = source.message_pin == null ? "" : source.message_pin;
        model.status = source.status;
        model.chat_notification = source.chat_notification;
        model.total_unread = source.total_unread;
        model.last_message = source.last_message;
        return model;
    }
}
