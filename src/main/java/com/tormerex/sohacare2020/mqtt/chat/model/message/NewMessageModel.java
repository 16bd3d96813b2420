/*
 * A new message push: the message fields plus its conversation.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.message;

import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;

public class NewMessageModel extends MessageModel {
    public ConversationModel conversation;
}
