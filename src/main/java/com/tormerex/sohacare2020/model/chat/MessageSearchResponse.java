/*
 * One page of message search results parsed by Gson, with next and pre kept as the server returns
 * them next to list_message.
 */
package com.tormerex.sohacare2020.model.chat;

import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;

import java.util.List;

public class MessageSearchResponse {
    private int next;
    private int pre;
    private List<MessageModel> list_message;

    public int getNext() {
        return next;
    }

    public int getPre() {
        return pre;
    }

    public List<MessageModel> getList_message() {
        return list_message;
    }
}
