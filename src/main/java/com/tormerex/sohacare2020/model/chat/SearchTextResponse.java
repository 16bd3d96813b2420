/*
 * One hit of the text search call; it is Serializable so Java serialization can carry it, and
 * create_time is a Long, so a missing value stays null instead of 0.
 */
package com.tormerex.sohacare2020.model.chat;

import java.io.Serializable;

public class SearchTextResponse implements Serializable {
    private String id;
    private String conversation_id;
    private Long create_time;
    private String message;

    public String getId() {
        return id;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public String getMessage() {
        return message;
    }
}
