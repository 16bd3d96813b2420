/*
 * One chat message as Gson parses it from pushes and list replies; is_gm is an int rather than a
 * boolean, and NewMessageModel adds the conversation.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.message;

import java.io.Serializable;

public class MessageModel implements Serializable {
    public String id;
    public String conversation_id;
    public String user_id;
    public int is_gm;
    public String message;
    /** "text", "photo" or "video". */
    public String type;
    public String avatar;
    public String thumb;
    /** Milliseconds. */
    public long create_time;
}
