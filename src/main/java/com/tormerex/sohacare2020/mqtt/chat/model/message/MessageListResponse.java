/*
 * Body of a messages push, holding its list of messages in data.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.message;

import java.util.List;

public class MessageListResponse {
    public List<MessageModel> data;
}
